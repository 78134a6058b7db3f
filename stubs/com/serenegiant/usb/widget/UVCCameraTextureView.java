/*
 * Stand-in for the UVC camera library's camera view (a device library that no registry serves):
 * a TextureView that reports its surface to the Callback. The host here gives a TextureView no
 * surface by itself, so once the view has a size and no surface, it makes a SurfaceTexture and
 * sets it. Its transform maps preview pixels to view pixels (the platform stretches the buffer to
 * the view first, which setTransform takes back out): AutoFit fits the preview, keeping its aspect
 * ratio, into the auto-fit share of the view's width; RealSize shows one preview pixel per view
 * pixel; both centred. setFirstFrameCallback runs its callback once, on the next preview frame.
 */
package com.serenegiant.usb.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface,
        TextureView.SurfaceTextureListener {

    private final Matrix mTransform = new Matrix();
    private Callback mCallback;
    private Surface mSurface;
    private Runnable mFirstFrameCallback;
    private float mAutoFitWidthRatio = 1f;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean hasSurface() {
        return mSurface != null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && getSurfaceTexture() == null) {
            SurfaceTexture texture = new SurfaceTexture(false);
            setSurfaceTexture(texture);
            onSurfaceTextureAvailable(texture, w, h);
        } else if (mSurface != null && mCallback != null) {
            mCallback.onSurfaceChanged(this, mSurface, w, h);
        }
        setTransform(mTransform);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mCallback != null) mCallback.onSurfaceCreated(this, mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (mCallback != null) mCallback.onSurfaceChanged(this, mSurface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mCallback != null) mCallback.onSurfaceDestroy(this, mSurface);
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void onPreviewStarted(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        setTransform(mTransform);
    }

    @Override
    public void onFrame() {
        Runnable r = mFirstFrameCallback;
        mFirstFrameCallback = null;
        if (r != null) r.run();
    }

    public void setFirstFrameCallback(Runnable callback) {
        mFirstFrameCallback = callback;
    }

    public void setAutoFitWidthRatio(float ratio) {
        mAutoFitWidthRatio = ratio;
    }

    public void AutoFit() {
        if (mPreviewWidth <= 0 || mPreviewHeight <= 0) {
            centre(1f);
            return;
        }
        centre(Math.min(getWidth() * mAutoFitWidthRatio / mPreviewWidth, getHeight() / (float) mPreviewHeight));
    }

    public void RealSize() {
        centre(1f);
    }

    private void centre(float scale) {
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((getWidth() - mPreviewWidth * scale) / 2f, (getHeight() - mPreviewHeight * scale) / 2f);
        setTransform(m);
    }

    @Override
    public void setTransform(Matrix transform) {
        mTransform.set(transform);
        Matrix shown = new Matrix(transform);
        if (mPreviewWidth > 0 && mPreviewHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            shown.preScale(mPreviewWidth / (float) getWidth(), mPreviewHeight / (float) getHeight());
        }
        super.setTransform(shown);
    }

    @Override
    public Matrix getTransform(Matrix transform) {
        if (transform == null) transform = new Matrix();
        transform.set(mTransform);
        return transform;
    }
}
