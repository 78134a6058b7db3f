/*
 * Drives one picture pane of a comparison screen. It loads a photo file into a PictureView as a
 * downsampled, EXIF-rotated RGB_565 bitmap, and lets the user pan, pinch-zoom, rotate, fit the
 * picture or show it at real size by editing the view's image matrix. The zoom factor, rotation
 * and move offsets are kept alongside the matrix, so the Pen tied to the openGLView can be zoomed,
 * moved and rotated about matching centres. Setting a URL starts a posted load that waits until
 * the view is laid out, then resets zoom, offsets and rotation. The selection state and the
 * presence of a picture together decide whether the border is shown.
 */
package com.dalvetor.usbcamera.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.utils.BitmapLoader;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.view.openGLView;
import com.dalvetor.usbcamera.widget.PictureView;

public class CmpTeachItemBean {
    /**
     * Bounds for mZoomFactor: setZoomFactor rejects values outside them and addZoomFactor clamps
     * to them. MAX also sets pinch sensitivity in onMultiDownDrag.
     */
    private static final float MAX_ZOOM_FACTOR = 3.0f;
    private static final float MIN_ZOOM_FACTOR = 0.1f;
    private static final String TAG = "CmpTeachItemBean";

    private Context mContext;
    private View mParentView;
    private PictureView mPictureView;
    private openGLView mDrawView;
    private TextView mTipView;
    private View mSelBorderView;

    private String mPictureUrl = null;
    private Bitmap mCurrentBitmap = null;
    private float mDesity = 1.0f;
    /**
     * Screen bounds of mParentView, cached by updateParentViewRect; mBottom == 0 means they have
     * not been filled yet.
     */
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private float mZoomFactor = 1.0f;//缩放因子
    private int mDownX = 0;//拖动图片的手指按下的坐标
    private int mDownY = 0;//拖动图片的手指按下的坐标
    /**
     * Offsets used as the zoom pivot and pen centre; here only setMoveX/setMoveY change them, and
     * resetPictureView moves the pen back by them before zeroing.
     */
    private int mMoveX = 0;
    private int mMoveY = 0;
    /**
     * Finger distance at the last applied pinch step, and the distance that counts as one unit of
     * zoom factor.
     */
    private float fingerZoomSpacingBase = 0;
    private float fingerZoomSpacingUnit = 0;
    private boolean mIsSelect = false;
    private int mPictureRotationDegrees = 0;//当前图片顺时针旋转了多少度，对360取余
    private Pen mPen;

    public CmpTeachItemBean(Context context, View parentView) {
        mContext = context;
        mParentView = parentView;
        mPictureView = parentView.findViewById(R.id.item_picture_view);
        mDrawView = parentView.findViewById(R.id.item_draw_view);
        mTipView = parentView.findViewById(R.id.item_tip_view);
        mSelBorderView = parentView.findViewById(R.id.item_sel_border);

        mDesity = mContext.getResources().getDisplayMetrics().density;//屏幕密度
    }

    /**
     * A null URL clears the picture and shows the tip. Otherwise loading starts and the tip is
     * hidden at once, before the bitmap arrives. The border is refreshed in both cases because it
     * depends on the URL.
     */
    public void setPictureUrlAndPen(String pictureUrl, Pen pen) {
        mPictureUrl = pictureUrl;
        mPen = pen;
        mDrawView.setPen(pen);

        try {
            if (mPictureUrl == null) {
                mPictureView.setImageDrawable(null);
                // The drawable is cleared before recycling so the view never draws a recycled
                // bitmap.
                recycleCurrentBitmap();
                mPictureRotationDegrees = 0;
                mTipView.setVisibility(View.VISIBLE);
            }
            else {
                loadCompareImageAsync(mPictureUrl);
                mTipView.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
            Log.e(TAG, "setPictureUrlAndPen failed", e);
            try {
                FileLogger.getInstance(mContext).log(TAG, "setPictureUrlAndPen failed: " + mPictureUrl + " : " + e);
            } catch (Throwable ignored) {}
        }
        updateSelectBorder();
    }

    private void updateSelectBorder() {
        if (mSelBorderView == null) {
            return;
        }
        try {
            boolean show = mIsSelect && (mPictureUrl != null);
            mSelBorderView.setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Throwable e) {
            Log.w(TAG, "update select border failed", e);
        }
    }

    private void recycleCurrentBitmap() {
        if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
            mCurrentBitmap.recycle();
            mCurrentBitmap = null;
        }
    }

    private void loadCompareImageAsync(final String pictureUrl) {
        // Only the path part of the URI is used, so both file URIs and plain absolute paths decode
        // from the file system.
        final String path = Uri.parse(pictureUrl).getPath();
        if (path == null) {
            mPictureView.setImageDrawable(null);
            recycleCurrentBitmap();
            return;
        }

        mPictureView.post(new Runnable() {
            @Override
            public void run() {
                // A URL replaced or cleared before this runs is not loaded.
                if (!pictureUrl.equals(mPictureUrl)) {
                    return;
                }
                try {
                    int targetW = mPictureView.getWidth();
                    int targetH = mPictureView.getHeight();
                    // Width or height is zero before layout. The retry posts again and checks that
                    // mPictureUrl still equals this URL, so a picture replaced in the meantime is
                    // not loaded.
                    if (targetW <= 0 || targetH <= 0) {
                        // 控件尚未布局，稍后重试
                        mPictureView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mPictureUrl != null && mPictureUrl.equals(pictureUrl)) {
                                    loadCompareImageAsync(pictureUrl);
                                }
                            }
                        });
                        return;
                    }

                    // The target is twice the view size, clamped to 800..1600 per side, to leave
                    // room for zooming in. For example, a 500x300 view gives 1000x800, and a
                    // 1000x900 view gives 1600x1600.
                    targetW = Math.min(Math.max(targetW * 2, 800), 1600);
                    targetH = Math.min(Math.max(targetH * 2, 800), 1600);

                    Bitmap scaledBitmap = decodeSampledBitmap(path, targetW, targetH);
                    if (scaledBitmap != null) {
                        // The new bitmap is set before the old one is recycled, so the view never
                        // holds a recycled bitmap.
                        mPictureView.setImageBitmap(scaledBitmap);
                        recycleCurrentBitmap();
                        mCurrentBitmap = scaledBitmap;

                        Runtime runtime = Runtime.getRuntime();
                        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
                        Log.d(TAG, "loadCompareImage: path=" + path
                                + " bitmap=" + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight()
                                + " usedMem=" + usedMB + "MB");

                        // Each new picture resets zoom, offsets and rotation, and the pen is reset
                        // along with them.
                        resetPictureView();
                    }
                    else {
                        // A failed decode or an OOM leaves the pane empty.
                        mPictureView.setImageDrawable(null);
                        recycleCurrentBitmap();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "loadCompareImageAsync failed", e);
                    try {
                        FileLogger.getInstance(mContext).log(TAG, "loadCompareImage failed: " + path + " : " + e);
                    } catch (Throwable ignored) {}
                }
            }
        });
    }

    /**
     * Decodes in two passes. The bounds-only decode fills outWidth/outHeight without allocating
     * pixels, then the real decode uses the computed power-of-two sample size. Only
     * OutOfMemoryError is caught here; other errors reach the caller's catch.
     */
    private Bitmap decodeSampledBitmap(String path, int targetW, int targetH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, targetW, targetH);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                int rotation = BitmapLoader.readExifRotation(path);
                bitmap = BitmapLoader.rotateBitmap(bitmap, rotation);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeSampledBitmap OOM: " + path, e);
            return null;
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the target.
     * For a 6400x4800 image with a 1600x1600 target, the halves are 3200x2400: at 1 both are at
     * least 1600, so it becomes 2; at 2 the height gives 1200, so it stops at 2 and decodes
     * 3200x2400. For 4000x3000 the half height is 1500, so the result stays 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public Pen getPen() {
        return mPen;
    }

    public int getPictureRotationDegrees() {
        return mPictureRotationDegrees;
    }

    public int getMoveX() {
        return mMoveX;
    }

    public void setMoveX(int x) {
        mMoveX = x;
    }

    public int getMoveY() {
        return mMoveY;
    }

    public void setMoveY(int y) {
        mMoveY = y;
    }

    /**
     * The bounds come from the cache filled on the first call that saw mBottom at 0.
     */
    public Rect getOnScreenRect() {
        updateParentViewRect();
        return new Rect(mLeft, mTop, mRight, mBottom);
    }

    /**
     * Computed fresh on every call, in window coordinates rather than screen coordinates.
     */
    public Rect getInWindowRect() {
        int[] windowPos = new int[2];
        mParentView.getLocationInWindow(windowPos);
        return new Rect(windowPos[0], windowPos[1],
                windowPos[0] + mParentView.getWidth(), windowPos[1] + mParentView.getHeight());
    }

    /**
     * Edges are inclusive; x and y must be screen coordinates to match the cached rect.
     */
    public boolean isPointIn(int x, int y) {
        updateParentViewRect();
        return x >= mLeft && x <= mRight && y >= mTop && y <= mBottom;
    }
 
    public void setSelect(boolean select) {
        mIsSelect = select;
        updateSelectBorder();
    }

    public boolean isSelect() {
        return mIsSelect;
    }

    public boolean isSamePictureUrl(String pictureUrl) {
        if (pictureUrl == null) {
            return false;
        }
        return pictureUrl.equals(mPictureUrl);
    }

    public void onDownDrag(int x, int y) {
        mDownX = x;
        mDownY = y;
    } 

    /**
     * Ignores moves within drag_min_space on both axes. Once that is exceeded, it translates the
     * matrix by the full delta and rebases the down point, so the next move is measured from here.
     */
    public void onMoveDrag(int x, int y) {
        if (mPictureUrl == null) {
            return;
        }

        int drag_min_space = (int) mContext.getResources().getDimension(R.dimen.drag_min_space);
        int moveSpaceX = x - mDownX;
        int moveSpaceY = y - mDownY;
        if (Math.abs(moveSpaceX) > drag_min_space
                || Math.abs(moveSpaceY) > drag_min_space) {
            Matrix matrix = mPictureView.getImageMatrix();
            matrix.postTranslate(moveSpaceX, moveSpaceY);
            mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
            mPictureView.setImageMatrix(matrix);//显示图片
            mPictureView.invalidate();
            mDownX = x;
            mDownY = y;
        }
    }

    /**
     * 多指按下时，记录两指之间的距离作为基准 fingerZoomSpacingBase，
     * 同时计算出一个单位 fingerZoomSpacingUnit，后边MOVE的时候，
     * 手指之间距离的变化按这个单位换算成缩放因子的增量
     * @param event
     */
    public void onMultiDownDrag(MotionEvent event) {
        fingerZoomSpacingBase = getSpacing(event);
        fingerZoomSpacingUnit = fingerZoomSpacingBase / MAX_ZOOM_FACTOR;
    }

    /**
     * 手指拖动过程中，手指移动时之间的距离基础上，计算出缩放因子，根据缩放因子缩放图片
     * @param event
     */
    public void onMultiMoveDrag(MotionEvent event) {
        if (mPictureUrl == null) {
            return;
        }

        float oldZoomFactor = mZoomFactor;

        float fingerZoomSpacingCur = getSpacing(event);//手指放大时的距离
        float moveSpacing = fingerZoomSpacingCur - fingerZoomSpacingBase;
        // With fingers 300 px apart at the start, the unit is 100 px, so spreading them to 350 px
        // adds 0.5 to the zoom factor.
        float moveZoomFactor = moveSpacing / fingerZoomSpacingUnit;
        if (!addZoomFactor(mZoomFactor, moveZoomFactor)) {
            return;
        }
        // The base is updated only when the factor changed, so each step measures the distance
        // since the last applied step.
        fingerZoomSpacingBase = fingerZoomSpacingCur;
        pictureViewMove(oldZoomFactor);
    }

    public void addZoom(float offset) {
        if (mPictureUrl == null) {
            return;
        }
        float oldZoomFactor = mZoomFactor;
        if (!addZoomFactor(mZoomFactor, offset)) {
            return;
        }
        pictureViewMove(oldZoomFactor);
    }

    public void pictureViewRotationDegrees(int degrees) {
        if (mPictureUrl == null) {
            return;
        }

        Matrix matrix = mPictureView.getImageMatrix();

        // Rotation adds up modulo 360. Java's % keeps the sign, so repeated -90 steps give -90,
        // -180, -270, 0.
        mPictureRotationDegrees += degrees;
        mPictureRotationDegrees = mPictureRotationDegrees % 360;

        int pictureViewWidth = mPictureView.getWidth();
        int pictureViewHeight = mPictureView.getHeight();
        // The image rotates about the view centre, and the pen gets the same degrees about the
        // draw view's centre.
        matrix.postRotate(degrees, pictureViewWidth/2 , pictureViewHeight/2);
        mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
        mPictureView.setImageMatrix(matrix);//显示图片
        mPictureView.invalidate();

        if (mPen != null) {
            int drawViewWidth = mDrawView.getWidth();
            int drawViewHeight = mDrawView.getHeight();
            mPen.RotateAllTrackDegrees(degrees, drawViewWidth/2, drawViewHeight/2);
        }
    }

    public void pictureViewRealSize() {
        applyScaleKeepRotation(1.0f);
    }

    /**
     * Picks the smaller of the width and height ratios so the whole bitmap fits: a 1600x1200
     * bitmap in an 800x800 view gives min(0.5, 0.667) = 0.5. If any size is zero, scale 1 is used.
     */
    public void pictureViewAutoFit() {
        int rawWidth = getRealBitmapWidth();
        int rawHeight = getRealBitmapHeight();
        int viewWidth = mPictureView.getWidth();
        int viewHeight = mPictureView.getHeight();
        float scale = 1.0f;
        if (rawWidth > 0 && rawHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            float scaleW = (float) viewWidth / rawWidth;
            float scaleH = (float) viewHeight / rawHeight;
            scale = scaleW <= scaleH ? scaleW : scaleH;
        }
        applyScaleKeepRotation(scale);
    }

    private int getRealBitmapWidth() {
        Drawable drawable = mPictureView.getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    private int getRealBitmapHeight() {
        Drawable drawable = mPictureView.getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }

    // 用“重新居中 + 缩放 + 叠加当前旋转”的方式重建目标变换，保留旋转。
    private void applyScaleKeepRotation(float scale) {
        int pictureViewWidth = mPictureView.getWidth();
        int pictureViewHeight = mPictureView.getHeight();
        int centerX = pictureViewWidth / 2;
        int centerY = pictureViewHeight / 2;
        int rawWidth = getRealBitmapWidth();
        int rawHeight = getRealBitmapHeight();
        // The translation first centres the bitmap at scale 1; scale and rotation then pivot on
        // the view centre, so the picture stays centred. The matrix is built from scratch, which
        // drops any earlier panning.
        float dx = centerX - (float) rawWidth / 2;
        float dy = centerY - (float) rawHeight / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(dx, dy);
        matrix.postScale(scale, scale, centerX, centerY);
        if (mPictureRotationDegrees != 0) {
            matrix.postRotate(mPictureRotationDegrees, centerX, centerY);
        }
        mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
        mPictureView.setImageMatrix(matrix);
        mPictureView.invalidate();
        setZoomFactor(scale);
    }

    public float getZoomFactor() {
        return mZoomFactor;
    }

    private void resetPictureView() {
        if (mPictureUrl == null) {
            return;
        }

        // FIT_CENTER lets the view lay out the bitmap itself. The stored factor is set to the fit
        // ratio, so later pinch steps scale relative to it.
        mPictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int rawWidth = getRealBitmapWidth();//获取图片的宽
        int rawHeight = getRealBitmapHeight();
        int viewWidth = mPictureView.getWidth();//获取控件的宽
        int viewHeight = mPictureView.getHeight();
        float scaleW = (float)viewWidth/rawWidth;
        float scaleH = (float)viewHeight/rawHeight;
        if (scaleW > scaleH) {
            setZoomFactor(scaleH);
        } else {
            setZoomFactor(scaleW);
        }

        // The pen is shifted back by the stored offsets before they are zeroed, then zoomed and
        // un-rotated about the plain draw view centre.
        movePenX(-mMoveX);
        movePenY(-mMoveY);

        mMoveX = 0;
        mMoveY = 0;
        mPictureRotationDegrees = 0;
        zoomPen();
        resetPenRotation();
    }

    private void pictureViewMove(float scale) {
        Matrix matrix = mPictureView.getImageMatrix();
        // The matrix is scaled by the ratio of the new factor to the old one, so steps compose:
        // 1.0→1.5 scales by 1.5, then 1.5→2.0 by 1.333. The pivot is the view centre plus the move
        // offsets.
        float zoom = mZoomFactor/scale;
        int pictureViewWidth = mPictureView.getWidth();
        int pictureViewHeight = mPictureView.getHeight();
        matrix.postScale(zoom, zoom, pictureViewWidth/2 + mMoveX, pictureViewHeight/2 + mMoveY);

        mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
        mPictureView.setImageMatrix(matrix);//显示图片
        mPictureView.invalidate();
    }

    private int getPictureWidth(PictureView pictureView) {
        int rawWidth = pictureView.getDrawable().getIntrinsicWidth();
        return (int) (rawWidth * mDesity);
    }

    private int getPictureHeight(PictureView pictureView) {
        int rawHeight = pictureView.getDrawable().getIntrinsicHeight();
        return (int) (rawHeight * mDesity);
    }

    /**
     * Like addZoomFactor, this clamps out-of-range values to the bounds, so a fit ratio outside
     * them still replaces the previous picture's factor.
     */
    private boolean setZoomFactor(float factor) {
        if (factor < MIN_ZOOM_FACTOR) {
            factor = MIN_ZOOM_FACTOR;
        }
        if (factor > MAX_ZOOM_FACTOR) {
            factor = MAX_ZOOM_FACTOR;
        }
        mZoomFactor = factor;
        return true;
    }

    /**
     * Returns false only when the factor is already at a bound and the offset pushes past it, so
     * callers skip redrawing. Otherwise the sum is clamped: 2.8 + 0.5 becomes 3.0. The exact
     * equality test works because clamping stores exactly these constants.
     */
    private boolean addZoomFactor(float rawFactor, float offset) {
        if ((rawFactor == MIN_ZOOM_FACTOR && offset < 0)
                || (rawFactor == MAX_ZOOM_FACTOR && offset > 0)) {
            return false;
        }
        rawFactor += offset;
        if (rawFactor < MIN_ZOOM_FACTOR) {
            rawFactor = MIN_ZOOM_FACTOR;
        }
        if (rawFactor > MAX_ZOOM_FACTOR) {
            rawFactor = MAX_ZOOM_FACTOR;
        }
        mZoomFactor = rawFactor;
        return true;
    }

    private void movePenX(int moveX) {
        if (mPen == null) {
            return;
        }
        mPen.MoveAllTrackX(moveX);
    }

    private void movePenY(int moveY) {
        if (mPen == null) {
            return;
        }
        mPen.MoveAllTrackY(moveY);
    }

    private void clearPen() {
        mPen.Clear();
    }

    private void zoomPen() {
        if (mPen == null) {
            return;
        }
        int drawViewWidth = mDrawView.getWidth();
        int drawViewHeight = mDrawView.getHeight();
        // The centre includes the move offsets, matching the pivot pictureViewMove uses for the
        // image.
        int cx = mMoveX + drawViewWidth/2;
        int cy = mMoveY + drawViewHeight/2;
        mPen.ZoomAllTrack(cx, cy, mZoomFactor);
    }

    private void resetPenRotation() {
        if (mPen == null) {
            return;
        }

        int drawViewWidth = mDrawView.getWidth();
        int drawViewHeight = mDrawView.getHeight();
        int cx = mMoveX + drawViewWidth/2;
        int cy = mMoveY + drawViewHeight/2;
        mPen.resetAllTrackRotation(cx, cy);
    }

    private float getSpacing(MotionEvent event) {
        // The distance between the first two pointers, so the event must carry at least two.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void updateParentViewRect() {
        // Computed only while mBottom is still 0; later calls reuse the stored bounds.
        if (mBottom == 0) {
            int[] screenPos = new int[2];
            mParentView.getLocationOnScreen(screenPos);
            mLeft = screenPos[0];
            mTop = screenPos[1];
            mRight = screenPos[0] + mParentView.getWidth();
            mBottom = screenPos[1] + mParentView.getHeight();
        }
    }
}
