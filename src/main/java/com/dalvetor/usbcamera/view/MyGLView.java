/*
 * Renders a Pen's strokes onto a GL canvas: each frame it locks the pen, draws every track as
 * connected segments in that track's color and width, then unlocks it.
 */
package com.dalvetor.usbcamera.view;

import android.content.Context;
import android.util.AttributeSet;

import com.chillingvan.canvasgl.ICanvasGL;
import com.chillingvan.canvasgl.glcanvas.GLPaint;
import com.chillingvan.canvasgl.glview.GLView;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.draw.PenTrack;

public class MyGLView extends GLView {
    public MyGLView(Context context) {
        super(context);
    }

    public MyGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Pen mPen = null;

    @Override
    protected void onGLDraw(ICanvasGL iCanvasGL) {
        // Nothing is drawn until setPen supplies a pen.
        if (mPen == null)
            return;

        GLPaint paint = new GLPaint();

        mPen.Lock();
        for (int i=0; i<mPen.GetTrackCount(); i++) {
            PenTrack uTrack = mPen.GetTrack(i);
            paint.setColor(uTrack.PenColor);
            paint.setLineWidth(uTrack.PenWidth);

            float[] xs = new float[uTrack.Count];
            float[] ys = new float[uTrack.Count];
            for (int j=0; j<uTrack.Count; j++) {
                xs[j] = uTrack.Points[j].x;
                ys[j] = uTrack.Points[j].y;
            }

            // Consecutive points are joined, so a track of 4 points gives 3 segments and a
            // single-point track draws nothing.
            for (int j = 0; j < uTrack.Count-1; j++) {
                iCanvasGL.drawLine(uTrack.Points[j].x, uTrack.Points[j].y, uTrack.Points[j+1].x, uTrack.Points[j+1].y, paint);
            }
        }
        mPen.Unlock();
    }

    /**
     * A null pen makes onGLDraw skip drawing.
     */
    public void setPen(Pen pen) {
        this.mPen = pen;
    }
}
