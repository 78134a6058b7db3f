/*
 * Runs the main USB camera screen: a live camera preview, a single-picture view and a
 * compare-teaching mode that shows photo thumbnails, each chosen by mOperView and by which view is
 * visible. The button handlers hide the tool panels, switch views and then start or stop the
 * preview through mCameraHelper. Zoom, rotation and pen offsets are kept in fields and read by the
 * auto-fit and real-size paths. Preview restarts are posted to mCameraView's queue so they run
 * after the layout changes. Each posted restart checks the mode and mIsSwitchingResolution again
 * before it calls startPreview.
 */
package com.dalvetor.usbcamera.view;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.bean.CmpTeachItemBean;
import com.dalvetor.usbcamera.bean.PhotoItemBean;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.PhotoDir;
import com.dalvetor.usbcamera.widget.PictureView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives list item clicks, touch events, camera dialog callbacks and camera view callbacks, so
 * one instance acts as the listener for all of them.
 */
public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

    private UVCCameraHelper mCameraHelper;
    private CameraViewInterface mUVCCameraView;
    // 图片的缩放因子
    private float mPictureZoomFactor = 1.0f;
    /**
     * Bounds for mPictureZoomFactor, applied in applyPictureViewScale; a requested scale outside
     * 0.3 to 3.0 is clamped only in the stored factor.
     */
    private float MAX_PICTURE_ZOOM_FACTOR = 3.0f;
    private float MIN_PICTURE_ZOOM_FACTOR = 0.3f;
    /**
     * Pen offsets added up by earlier moves; the auto-fit and real-size handlers move the pen by
     * their negatives and then reset them to zero.
     */
    private int mMoveX = 0;
    private int mMoveY = 0;
    /**
     * Degrees added after the scale in cameraViewAutoFit and cameraViewRealSize, and around the
     * screen centre in applyPictureViewScale.
     */
    private int mCameraRotationDegrees = 0;
    private int mPictureRotationDegrees = 0;
    /**
     * Holds the last matrix built by applyPictureViewScale; the view is given its own copy, so
     * later changes to this field don't reach the view.
     */
    private Matrix mPictureMatrix = new Matrix();
    /**
     * Multiplier from intrinsic drawable size to the sizes that getPictureWidth and
     * getPictureHeight return; it starts at 1.0, so those sizes match the intrinsic ones until it
     * is changed.
     */
    private float mDesity = 1.0f;
    /**
     * Holds the open About popup so dismissAboutPopup can close it; it is null when no popup is
     * open.
     */
    private PopupWindow mAboutPopup = null;
    // true = 正在切换分辨率 / rebuilding preview for resolution
    private boolean mIsSwitchingResolution = false;
    /**
     * Photos picked for compare teaching; it is cleared on entry and cleared again through
     * clearCmpTeachPhotoList on exit.
     */
    private List<PhotoItemBean> mCmpTeachPhotolist = new ArrayList<PhotoItemBean>();
    private int mOperView = 0;   // 0：摄像头画面  1：比对教学画面
    /**
     * Flag for a pending preview resume; it is cleared together with mResumePreviewRunnable when
     * compare teaching starts.
     */
    private boolean mNeedResumePreview = false;

    @BindView(R.id.camera_view) public UVCCameraTextureView mCameraView;
    @BindView(R.id.picture_view) public PictureView mPictureView;
    @BindView(R.id.ly_cmp_2_view) public LinearLayout mCmpTeach2ThumbLayout;
    @BindView(R.id.ly_cmp_4_view) public LinearLayout mCmpTeach4ThumbLayout;
    @BindView(R.id.ib_small_btn) public ImageButton mSmallBtn;
    @BindView(R.id.rl_photo_list_panel) public RelativeLayout mPhotoListPanelLayout;
    @BindView(R.id.rl_btn_expand) public RelativeLayout mBtnExpandLayout;
    @BindView(R.id.rl_btn_hide) public RelativeLayout mBtnHideLayout;
    @BindView(R.id.rl_btn_cmp_teach) public RelativeLayout mBtnCmpTeachLayout;
    @BindView(R.id.rl_btn_cmp_teach_exit) public RelativeLayout mBtnCmpTeachExitLayout;
    @BindView(R.id.rl_btn_about) public RelativeLayout mBtnAboutLayout;
    @BindView(R.id.ly_cmp_teach_root_view) public FrameLayout mCmpTeachRootLayout;

    private RecycleAdapter adapter;
    private CmpTeachItemBean mOperCmpTeachItem;

    /**
     * Does nothing unless the camera is open. After AutoFit it reads MSCALE_X from the view
     * transform before adding the rotation, so the reported zoom is the pure fit scale.
     */
    private void cameraViewAutoFit() {
        if (!isCameraOpened())
            return;
        mCameraView.AutoFit();
        Matrix matrix = new Matrix();
        mCameraView.getTransform(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        setZoomFactor(scaleX);


        int width = mCameraView.getWidth();
        int height = mCameraView.getHeight();
        // 1. 绕视图中心旋转矩阵
        matrix.postRotate(mCameraRotationDegrees, width / 2, height / 2);
        // 2. 将矩阵应用到摄像头视图
        mCameraView.setTransform(matrix);
    }

    /**
     * Picks the smaller of the two fit ratios so the whole picture stays inside the view. A
     * 1000x500 bitmap in an 800x600 view gives 0.8 and 1.2, so 0.8 is used. If there is no
     * drawable or any size is zero, the scale stays 1.0.
     */
    private void pictureViewAutoFit() {
        int bitmapWidth = getRealBitmapWidth(mPictureView);
        int bitmapHeight = getRealBitmapHeight(mPictureView);
        int viewWidth = mPictureView.getWidth();
        int viewHeight = mPictureView.getHeight();

        float scaleX = 1.0f, scaleY = 1.0f;
        if (bitmapWidth > 0 && bitmapHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            scaleX = (float) viewWidth / (float) bitmapWidth;
            scaleY = (float) viewHeight / (float) bitmapHeight;
            if (scaleX <= scaleY)
                scaleY = scaleX;
            else
                scaleX = scaleY;
        }
        // Fit the whole picture into the view with a single scale.
        applyPictureViewScale(scaleX);
    }

    /**
     * Returns the drawable's intrinsic width, or 0 for a null view or null drawable. Callers use 0
     * as "unknown size".
     */
    private int getRealBitmapWidth(ImageView imageView) {
        Drawable drawable = (imageView == null) ? null : imageView.getDrawable();
        return (drawable == null) ? 0 : drawable.getIntrinsicWidth();
    }

    private int getRealBitmapHeight(ImageView imageView) {
        Drawable drawable = (imageView == null) ? null : imageView.getDrawable();
        return (drawable == null) ? 0 : drawable.getIntrinsicHeight();
    }

    /**
     * In compare mode (mOperView 1) the fit goes to the selected compare item and shows that
     * item's zoom. Otherwise the camera is fitted if it is visible, else the picture. Then the pen
     * is moved back by the stored offsets, for example mMoveX 30 gives movePenX(-30), and the
     * offsets are set to zero.
     */
    public void onBtnAutoFitClick(View view) {
        hideAllToolPanel();

        if (1 == mOperView) {
            if (null != mOperCmpTeachItem) {
                mOperCmpTeachItem.pictureViewAutoFit();
                showZoomFactor(mOperCmpTeachItem.getZoomFactor());
            }
        } else {
            if (mCameraView.getVisibility() == View.VISIBLE)
                cameraViewAutoFit();
            else if (mPictureView.getVisibility() == View.VISIBLE)
                pictureViewAutoFit();
            movePenX(-mMoveX);
            movePenY(-mMoveY);
            mMoveX = mMoveY = 0;
            zoomPen();
            showZoomFactor();
        }
    }

    /**
     * Scales the intrinsic width by mDesity and truncates; 401 at 1.5 gives 601.
     */
    private int getPictureWidth(PictureView picView) {
        Drawable d = picView.getDrawable();
        if (d == null)
            return 0;
        return (int) (d.getIntrinsicWidth() * mDesity);
    }

    private int getPictureHeight(PictureView picView) {
        Drawable d = picView.getDrawable();
        if (d == null)
            return 0;
        return (int) (d.getIntrinsicHeight() * mDesity);
    }

    /**
     * Same steps as cameraViewAutoFit, but RealSize sets the base transform. The rotation is again
     * added after the scale is read.
     */
    private void cameraViewRealSize() {
        if (!isCameraOpened())
            return;
        mCameraView.RealSize();
        Matrix matrix = new Matrix();
        mCameraView.getTransform(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        setZoomFactor(scaleX);

        int width = mCameraView.getWidth();
        int height = mCameraView.getHeight();
        // 1. 绕视图中心旋转矩阵
        matrix.postRotate(mCameraRotationDegrees, width / 2, height / 2);
        // 2. 将矩阵应用到摄像头视图
        mCameraView.setTransform(matrix);
    }

    /**
     * Real size is scale 1.0 about the screen centre, and it keeps the current picture rotation.
     */
    private void pictureViewRealSize() {
        applyPictureViewScale(1.0f);
    }

    /**
     * Integer halves of the display metrics; these are screen coordinates, not coordinates of the
     * view.
     */
    private int getScreenCenterX() {
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    private int getScreenCenterY() {
        return getResources().getDisplayMetrics().heightPixels / 2;
    }

    /**
     * First moves the bitmap so its centre is on the screen centre, then scales and rotates about
     * that point. With a 1920x1080 screen and a 1000x500 bitmap the translation is (460, 290). For
     * example, 0.2 is applied to the matrix while the stored mPictureZoomFactor becomes 0.3.
     */
    private void applyPictureViewScale(float scale) {
        int cx = getScreenCenterX();
        int cy = getScreenCenterY();

        int bitmapWidth = getRealBitmapWidth(mPictureView);
        int bitmapHeight = getRealBitmapHeight(mPictureView);

        Matrix matrix = new Matrix();
        matrix.postTranslate(cx - bitmapWidth / 2.0f, cy - bitmapHeight / 2.0f);
        // Scaling after the translation, with the same pivot, keeps the bitmap centre fixed on the
        // screen centre.
        matrix.postScale(scale, scale, cx, cy);
        if (mPictureRotationDegrees != 0) {
            matrix.postRotate(mPictureRotationDegrees, cx, cy);
        }

        mPictureMatrix.set(matrix);
        // A new Matrix is passed, so mPictureMatrix and the view's matrix are separate objects.
        mPictureView.setImageMatrix(new Matrix(matrix));
        mPictureView.invalidate();

        // Keep picture zoom factor bounded.
        mPictureZoomFactor = Math.max(MIN_PICTURE_ZOOM_FACTOR, Math.min(MAX_PICTURE_ZOOM_FACTOR, scale));
    }

    /**
     * Works like onBtnAutoFitClick, and in the non-compare branch it also resets the pen rotation.
     * The compare branch touches neither the pen nor its offsets.
     */
    public void onBtnRealSizeClick(View view) {
        hideAllToolPanel();
        if (1 == mOperView) {
            if (null != mOperCmpTeachItem) {
                mOperCmpTeachItem.pictureViewRealSize();
                showZoomFactor(mOperCmpTeachItem.getZoomFactor());
            }
        } else {
            if (mCameraView.getVisibility() == View.VISIBLE)
                cameraViewRealSize();
            else if (mPictureView.getVisibility() == View.VISIBLE)
                pictureViewRealSize();
            movePenX(-mMoveX);
            movePenY(-mMoveY);
            mMoveX = mMoveY = 0;
            zoomPen();
            showZoomFactor();
            resetPenRotation();
        }
    }

    public void onBtnAboutClick(View view) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.about, null);
        // The constructor's final true argument already makes the popup focusable; setFocusable is
        // called again below with the same value.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);

        //设置点击窗口外边窗口消失
        popupWindow.setOutsideTouchable(true);
        // 设置此参数获得焦点，否则无法点击
        popupWindow.setFocusable(true);

        // 根据xml布局给控件赋值
        TextView version = contentView.findViewById(R.id.tv_about_version);
        String buildTime = "V2.6.54";
        version.setText(buildTime);

        // 窗口消失事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        // 使窗口其余部分半透明
        {
            // The window is dimmed before the popup is shown, and only the dismiss listener above
            // brings the alpha back.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.5f;
            getWindow().setAttributes(lp);
        }
        /* 一、显示POP窗口 */
        popupWindow.showAtLocation(mBtnAboutLayout, Gravity.CENTER, 0, 0);
        mAboutPopup = popupWindow;
    }

    /**
     * Catches Throwable so a failing dismiss is only logged. mAboutPopup is cleared only when
     * dismiss returns normally.
     */
    private void dismissAboutPopup() {
        try {
            if (mAboutPopup != null) {
                mAboutPopup.dismiss();
                mAboutPopup = null;
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "dismiss about popup failed", t);
        }
    }

    /**
     * Opens the system document picker for any openable type. It uses startActivity, so no picked
     * document comes back to this activity.
     */
    public void onBtnPicFolderClick(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // 打开照片保存目录
        File folder = PhotoDir.resolve(this);
        // When PhotoDir.resolve returns null, the code falls back to a vsky/photo folder under the
        // public Pictures directory.
        if (folder == null) {
            // fallback to the public pictures directory
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "vsky/photo");
        }

        String path = folder.getPath();
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(path));

        startActivity(intent);
    }

    /**
     * Shows the photo list panel and swaps the expand button for the hide button; onBtnHideClick
     * reverses the same three views.
     */
    public void onBtnExpandClick(View view) {
        hideAllToolPanel();

        mBtnExpandLayout.setVisibility(View.INVISIBLE);
        mBtnHideLayout.setVisibility(View.VISIBLE);

        mPhotoListPanelLayout.setVisibility(View.VISIBLE);
    }

    public void onBtnHideClick(View view) {
        hideAllToolPanel();

        mBtnHideLayout.setVisibility(View.INVISIBLE);
        mBtnExpandLayout.setVisibility(View.VISIBLE);

        mPhotoListPanelLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets whichever single view is visible, switches to mode 1, sets the adapter to compare
     * mode, shows the two-thumbnail layout and disables the freeze, photo and resolution controls.
     * The preview is stopped last, after the UI has switched.
     */
    public void onBtnCmpTeachClick(View view) {
        Log.d("USBCameraActivity", "onBtnCmpTeachClick()===in===");

        // 进入比对教学前，关闭所有 Loading Ring
        hideAllLoadingRing();

        // The reset must run while the view is still visible, because these checks read visibility
        // and the views are hidden a few lines below.
        if (mCameraView.getVisibility() == View.VISIBLE)
            cameraViewReset();
        else if (mPictureView.getVisibility() == View.VISIBLE)
            pictureViewReset();

        mOperView = 1;
        setListSelect(false);
        mCmpTeachPhotolist.clear();
        adapter.setIsCmpTeach(true);

        mCameraView.setVisibility(View.INVISIBLE);
        mPictureView.setVisibility(View.INVISIBLE);
        mCmpTeach2ThumbLayout.setVisibility(View.VISIBLE);
        mCmpTeach4ThumbLayout.setVisibility(View.INVISIBLE);
        mCmpTeachRootLayout.setVisibility(View.VISIBLE);

        setBtnRotateEnable();
        // 禁用“冻结/拍照”按钮
        setBtnFrozenDisable();
        setBtnPhotoDisable();
        // 比较教学期间禁用分辨率控件
        setResolutionControlsEnabled(false);

        hideAllToolPanel();
        mBtnExpandLayout.setVisibility(View.INVISIBLE);
        mBtnHideLayout.setVisibility(View.VISIBLE);
        mBtnCmpTeachLayout.setVisibility(View.INVISIBLE);
        mBtnCmpTeachExitLayout.setVisibility(View.VISIBLE);

        mPhotoListPanelLayout.setVisibility(View.VISIBLE);
        note("Enter compare teaching");
        // 进入比较教学：清除主视图的图片
        clearMainPhotoView();
        // 停止摄像头预览
        stopCameraPreviewForCompare();
    }

    /**
     * The pending resume is cancelled first, so a queued mResumePreviewRunnable cannot restart the
     * preview after compare mode has begun. stopPreview runs only if the camera is open and
     * previewing, and a failure is only logged.
     */
    private void stopCameraPreviewForCompare() {
        // 取消任何待恢复的重试任务
        mNeedResumePreview = false;
        mHandler.removeCallbacks(mResumePreviewRunnable);
        if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
            if (mCameraHelper.isPreviewing()) {
                Log.d("USBCameraActivity", "stopCameraPreviewForCompare()===in===");
                FileLogger.getInstance(this).log("USBCameraActivity", "stop preview for compare teaching");
                try {
                    mCameraHelper.stopPreview();
                } catch (Exception e) {
                    Log.e("USBCameraActivity", "stop preview for compare failed", e);
                }
            }
        }
    }

    /**
     * Restores the camera pen, then posts the restart to the view's queue. It does nothing when
     * mCameraHelper is null or the camera is not open.
     */
    private void startCameraPreviewAfterCompare() {
        Log.d("USBCameraActivity", "startCameraPreviewAfterCompare()===in===");
        restoreCameraPen();
        FileLogger.getInstance(this).log("USBCameraActivity", "start preview after compare teaching");
        if (mCameraHelper != null && isCameraOpened()) {
            mCameraView.post(new Runnable() {
                @Override
                public void run() {
                    // The mode is checked again when the posted task runs, because the user may
                    // have gone back into compare or picture mode or started a resolution switch
                    // after the post.
                    if (mUVCCameraView == null || mCameraHelper == null)
                        return;
                    // 如果又进入比对教学或拍照预览模式，放弃恢复
                    if (isCompareTeachMode() || isPicturePreviewMode()) {
                        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "skip start preview after compare: back in picture/compare mode");
                        return;
                    }
                    // 分辨率切换中，放弃恢复
                    if (mIsSwitchingResolution) {
                        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "skip start preview after compare: resolution switching");
                        return;
                    }
                    // startPreview is called only when a surface texture exists and the preview is
                    // not already running. With no texture the task only logs and does not start
                    // the preview.
                    if (mUVCCameraView.getSurfaceTexture() != null) {
                        if (!mCameraHelper.isPreviewing()) {
                            try {
                                mCameraHelper.startPreview(mUVCCameraView);
                                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "preview restarted after compare");
                            } catch (Exception e) {
                                Log.e("USBCameraActivity", "start preview after compare failed", e);
                            }
                        }
                    } else {
                        if (!mCameraHelper.isPreviewing()) {
                            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "preview surface not ready, wait for callback");
                        }
                    }
                }
            });
        }
    }

    // Stop camera preview because a picture preview will occupy the main view.
    private void stopCameraPreviewForPicture() {
		// 先禁用拍照按钮
        setBtnPhotoDisable();
        if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
            if (mCameraHelper.isPreviewing()) {
                Log.d("USBCameraActivity", "stopCameraPreviewForPicture()===in===");
                FileLogger.getInstance(this).log("USBCameraActivity", "stop preview for picture preview");
                try {
                    mCameraHelper.stopPreview();
                } catch (Exception e) {
                    Log.e("USBCameraActivity", "stop preview for picture failed", e);
                }
            }
        }
    }

    // Start camera preview after picture preview closed.
    private void startCameraPreviewAfterPicture() {
        // The photo button is turned on before the camera check, so it is enabled even if the
        // camera is closed.
        Log.d("USBCameraActivity", "startCameraPreviewAfterPicture()===in===");
        restoreCameraPen();
        // 在预览恢复时才使拍照按钮可用
		setBtnPhotoEnable();
        if (mCameraHelper != null && isCameraOpened()) {
            FileLogger.getInstance(this).log("USBCameraActivity", "start preview after picture preview");
            mCameraView.post(new Runnable() {
                @Override
                public void run() {
                    if (mUVCCameraView == null || mCameraHelper == null)
                        return;
                    // 如果当前在分辨率切换流程中，忽略本次回调
                    if (mIsSwitchingResolution) {
                        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "skip start preview after picture: resolution switching in progress");
                        return;
                    }
                    // Prefer using the view's surface readiness check
                    boolean hasSurf = false;
                    // If hasSurface throws, hasSurf stays false and the surface is treated as not
                    // ready.
                    try {
                        hasSurf = mUVCCameraView.hasSurface();
                    } catch (Throwable ignored) {
                    }
                    // Throwable is caught here, so any start failure is written to both logcat and
                    // the file log, and the task returns without retrying.
                    if (hasSurf && !mCameraHelper.isPreviewing()) {
                        try {
                            mCameraHelper.startPreview(mUVCCameraView);
                            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "preview restarted after picture");
                        } catch (Throwable t) {
                            Log.e("USBCameraActivity", "start preview after picture failed", t);
                            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "start preview after picture failed: " + t.getMessage());
                        }
                    } else {
                        // Surface not ready or already previewing: rely on surface callback to start
                        if (!mCameraHelper.isPreviewing()) {
                            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "preview surface not ready(picture), wait for callback");
                        }
                    }
                }
            });
        }
    }

    /**
     * mOperView goes back to 0 and the camera view becomes visible before
     * startCameraPreviewAfterCompare posts its task. That posted task then sees the restored state
     * when it checks the mode.
     */
    public void onBtnCmpTeachExitClick(View view) {
        Log.d("USBCameraActivity", "onBtnCmpTeachExitClick()===in===");

        mOperView = 0;
        setListSelect(false);
        clearCmpTeachPhotoList();
        adapter.setIsCmpTeach(false);

        mCameraView.setVisibility(View.VISIBLE);
        mPictureView.setVisibility(View.INVISIBLE);
        mCmpTeachRootLayout.setVisibility(View.INVISIBLE);

        setEnlargeBtnVisible(false);
        mSmallBtn.setVisibility(View.INVISIBLE);

        // Runs after the camera view is made visible, so the camera transform is reset before the
        // preview restarts.
        cameraViewReset();

        note("Exit compare teaching");
        startCameraPreviewAfterCompare();

        setBtnRotateEnable();
        setBtnFrozenEnable();
        setBtnPhotoEnable();
        // 复位：恢复分辨率控件
        setResolutionControlsEnabled(true);

        hideAllToolPanel();
        mBtnHideLayout.setVisibility(View.INVISIBLE);
        mBtnExpandLayout.setVisibility(View.VISIBLE);
        mBtnCmpTeachExitLayout.setVisibility(View.INVISIBLE);
        mBtnCmpTeachLayout.setVisibility(View.VISIBLE);

        mPhotoListPanelLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Only closes the tool panels; it saves nothing.
     */
    public void onBtnSaveClick(View view) {
        hideAllToolPanel();
    }

}
