/*
 * Drives a USB camera screen: rotating the live preview or a still picture along with drawn pen
 * tracks, freezing and unfreezing the preview, capturing photos with one fallback retry, and
 * holding some buttons disabled during a launch warmup. procRotate chooses the target from
 * mOperView and view visibility, and each rotation then turns mActivePen about the same centre
 * shifted by mMoveX and mMoveY. Freeze and capture paths toggle button gates and post delayed work
 * on mHandler. Storage probes run on worker threads and reach the UI thread only by posting to
 * mHandler. Zoom helpers keep the camera and picture factors clamped to their bounds.
 */
package com.dalvetor.usbcamera.view;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.bean.CmpTeachItemBean;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.PhotoDir;
import com.dalvetor.usbcamera.widget.PictureView;
import java.io.File;

public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

    private Context mContext = null;

    @BindView(R.id.camera_view)
    public UVCCameraTextureView mCameraView;
    /**
     * Preview surface handle; it must be non-null with a surface texture before a freeze, and it
     * is passed to the helper's frozen and unfrozen calls.
     */
    private CameraViewInterface mUVCCameraView;

    @BindView(R.id.picture_view)
    public PictureView mPictureView;

    @BindView(R.id.rl_eraser_panel)
    public RelativeLayout mEraserPanelLayout;

    @BindView(R.id.draw_view)
    public openGLView mDrawView;

    @BindView(R.id.tv_msg_frozen)
    public TextView mMsgFrozen;
    @BindView(R.id.tv_msg_unfrozen)
    public TextView mMsgUnFrozen;

    /** 拍照取景「冻结 / 解冻」按钮 */
    @BindView(R.id.rl_btn_frozen)
    public RelativeLayout mBtnFrozenLayout;
    @BindView(R.id.tv_frozen)
    public TextView mBtnFrozenTitle;
    /**
     * Owns the camera session: isPreviewing, frozen, unfrozen and capturePicture all go through
     * it.
     */
    private UVCCameraHelper mCameraHelper;

    /**
     * Live preview zoom, kept between MIN_ZOOM_FACTOR and MAX_ZOOM_FACTOR by the setters below;
     * the picture view keeps a separate factor.
     */
    private float mZoomFactor = 1.0f;
    private float mPictureZoomFactor = 1.0f;

    /**
     * The clamps below assign these bounds exactly, so a clamped factor compares equal to them in
     * the early-return checks.
     */
    private float MAX_ZOOM_FACTOR = 3.0f;
    private float MIN_ZOOM_FACTOR = 0.3f;
    private float MAX_PICTURE_ZOOM_FACTOR = 3.0f;
    private float MIN_PICTURE_ZOOM_FACTOR = 0.3f;

    /**
     * Offset added to the view centre to form every rotation pivot, shared by camera, picture and
     * pen rotations so they all turn about the same point.
     */
    private int mMoveX = 0;
    private int mMoveY = 0;

    /**
     * Accumulated rotation reduced modulo 360; the camera value is also passed to capturePicture,
     * so saved photos use it.
     */
    private int mCameraRotationDegrees = 0;
    private int mPictureRotationDegrees = 0;

    private String mPhotoPath;

    /**
     * True while the preview is frozen; it is toggled before the SDK call and flipped back if that
     * call throws.
     */
    private boolean bVideoFrozen = false;
    /**
     * Set before each capture; the null-result callback clears it before the single fallback
     * retry, so a second failure does not retry again.
     */
    private boolean mPhotoRetryPending = false;
    /**
     * Used as the file extension of generated photo names.
     */
    private String currentPhotoFormat = "jpg";
    /**
     * Must be set before any rotation, because the pen rotation helpers dereference it without a
     * null check.
     */
    private Pen mActivePen = null;  // 当前操作笔

    /**
     * Gates read by procRotate, onBtnFrozenClick and onBtnPhotoClick; a false value makes that
     * handler return without acting.
     */
    private boolean isRotateBtnClickable = true;
    private boolean isFrozenBtnClickable = true;
    private boolean isClickable = true;

    /**
     * 拍照按钮保护兜底：3 秒后无条件恢复，防止异常导致永久禁用
     */
    private static final long PHOTO_BTN_TIMEOUT_MS = 3000;
    /**
     * Posted on mHandler with PHOTO_BTN_TIMEOUT_MS each time a capture starts, after removing any
     * earlier post, so only one recovery is pending and the button comes back even if no capture
     * callback arrives.
     */
    private final Runnable mPhotoBtnRecoverRunnable =
            new Runnable() {
                @Override
                public void run() {
                    setBtnPhotoEnable();
                }
            };

    /**
     * When equal to 1, rotations go to mOperCmpTeachItem instead of the camera or picture view.
     */
    private int mOperView = 0; //CMPTeach

    private CmpTeachItemBean mOperCmpTeachItem;

    @BindView(R.id.rl_btn_note_save)
    public RelativeLayout mBtnNoteSaveLayout;
    @BindView(R.id.tv_note_save)
    public TextView mBtnNoteSaveTitle;

    @BindView(R.id.rl_btn_record)
    public RelativeLayout mBtnRecordLayout;
    @BindView(R.id.tv_record)
    public TextView mBtnRecordTitle;

    /**
     * Hides tool panels other than the one numbered 2, then toggles the eraser panel; any state
     * other than VISIBLE, GONE included, counts as hidden and becomes VISIBLE.
     */
    public void onBtnEraserSelClick(View view) {

        hideAllToolPanelExcept(2);

        if(mEraserPanelLayout.getVisibility()== View.VISIBLE){
            mEraserPanelLayout.setVisibility(View.INVISIBLE);
        }else{
            mEraserPanelLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rotates every track of mActivePen by DegreesDiff around the draw view centre shifted by
     * mMoveX and mMoveY, matching the pivot of the camera or picture rotation.
     */
    public void penRotationDegrees(Matrix matrix,int DegreesDiff){
        int width = mDrawView.getWidth();
        int height = mDrawView.getHeight();

        // Integer division, so an odd width of 1081 gives a centre of 540.
        int Pivotx  = width / 2 + mMoveX;
        int Pivoty  = height / 2 + mMoveY;

        mActivePen.RotateAllTrackDegrees(DegreesDiff,Pivotx,Pivoty);
    }
    public void penRotation90(Matrix matrix){
        penRotationDegrees(matrix,90);
    }

    /**
     * Undoes all accumulated pen track rotation about the same shifted centre that rotation uses.
     */
    public void resetPenRotation(){

        int width = mDrawView.getWidth();
        int height = mDrawView.getHeight();

        int Pivotx  = width / 2 + mMoveX;
        int Pivoty  = height / 2 + mMoveY;

        mActivePen.resetAllTrackRotation(Pivotx,Pivoty);
    }

    /**
     * Rotates the preview texture by degrees on top of its current transform, stores the new
     * total, then rotates the pen tracks by the same step; returns early when the camera is
     * closed.
     */
    private void cameraViewRotationDegrees(int degrees){

        if(!isCameraOpened()){
            return;
        }

        Matrix matrix = new Matrix();
        mCameraView.getTransform(matrix);

        // Example: a total of 270 plus 90 gives 360, reduced to 0; a step of -90 from 0 stays -90,
        // because Java's remainder keeps the dividend's sign.
        mCameraRotationDegrees +=degrees;
        mCameraRotationDegrees %= 360;

        // The saved value is the new total, while only the step is posted onto the matrix below.
        saveCameraRotation(mCameraRotationDegrees);

        int width = mCameraView.getWidth();
        int height = mCameraView.getHeight();
        // postRotate composes with the existing transform, so only the step is applied; the float
        // centre keeps half pixels.
        matrix.postRotate(degrees, width / 2f + mMoveX, height / 2f + mMoveY);
        mCameraView.setTransform(matrix);
        mCameraView.invalidate();

        penRotationDegrees(matrix,degrees);
    }

    private void cameraViewRotation90(){
        cameraViewRotationDegrees(90);
    }

    /**
     * Same sequence as the camera variant but on the picture view's image matrix, and it runs
     * whether or not the camera is opened.
     */
    private void pictureViewRotationDegrees(int degrees){
        // The matrix returned here is rotated in place and then set back on the view.
        Matrix matrix = mPictureView.getImageMatrix();

        mPictureRotationDegrees +=degrees;
        mPictureRotationDegrees %= 360;

        int width = mPictureView.getWidth();
        int height = mPictureView.getHeight();

        matrix.postRotate(degrees,width / 2 + mMoveX,height / 2 + mMoveY);
        // ImageView applies a custom image matrix only with ScaleType.MATRIX, so the scale type is
        // switched before the matrix is set.
        mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
        mPictureView.setImageMatrix(matrix);
        mPictureView.invalidate();

        penRotationDegrees(matrix,degrees);
    }

    private void pictureViewRotation90(){
        pictureViewRotationDegrees(90);
    }

    /**
     * Entry point for rotation by DegreeDiff degrees: mOperView 1 targets the teach item;
     * otherwise a visible camera view wins over a visible picture view, and with neither visible
     * nothing rotates.
     */
    public void procRotate(int DegreeDiff){

        // Panels are hidden even when the rotate gate then blocks the rotation.
        hideAllToolPanel();

        if(!isRotateBtnClickable){
            return;
        }

        // In this mode a null item makes the call a no-op, and this branch does not rotate the pen
        // tracks.
        if(1 == mOperView) { //CMPTeach
            if(null != mOperCmpTeachItem){
                mOperCmpTeachItem.pictureViewRotationDegrees(DegreeDiff);
            }
        }else if (mCameraView.getVisibility() == View.VISIBLE){
            cameraViewRotationDegrees(DegreeDiff);
        }else if (mPictureView.getVisibility() == View.VISIBLE){
            pictureViewRotationDegrees(DegreeDiff);
        }
    }

    public void onBtnRotateClick(View view) {
        procRotate(90);
    }

    /**
     * Toggles the frozen state of the live preview once the camera is open, the gate is set, the
     * surface texture exists and preview is running; the first two failures return silently, the
     * last two show a short message.
     */
    public void onBtnFrozenClick(View view) {
        hideAllToolPanel();

        if (!isCameraOpened()) {
            return;
        }

        if (!isFrozenBtnClickable) {
            return;
        }

        if (mUVCCameraView == null || mUVCCameraView.getSurfaceTexture() == null) {
            showShortMsg("预览未就绪，请稍后再试");
            return;
        }
        if (!mCameraHelper.isPreviewing()) {
            showShortMsg("预览未启动，请稍后再试");
            return;
        }

        // The flag flips first so the catch block can restore it by flipping it again.
        bVideoFrozen = !bVideoFrozen;

        try {
            if (bVideoFrozen) {
                mCameraHelper.frozen(mUVCCameraView);

                mMsgUnFrozen.setVisibility(View.INVISIBLE);
                mMsgFrozen.setVisibility(View.VISIBLE);

                // 1 秒后交给 mHandler 处理提示（arg1: 0 冻结，1 解冻）
                Message msgHide = new Message();
                msgHide.what = 20;
                msgHide.arg1 = 0;
                mHandler.sendMessageDelayed(msgHide, 1000);

                mBtnFrozenTitle.setText(mContext.getResources().getString(R.string.unfrozen));
                mBtnFrozenLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_unfrozen));

                // The frozen button is disabled after either transition; within this method only
                // the failure path calls setBtnFrozenEnable.
                mBtnFrozenLayout.setEnabled(false);
                // Photo capture stays blocked while frozen and is re-enabled on unfreeze.
                setBtnPhotoDisable();
            } else {
                mCameraHelper.unfrozen(mUVCCameraView);

                mMsgFrozen.setVisibility(View.INVISIBLE);
                mMsgUnFrozen.setVisibility(View.VISIBLE);

                Message msgHide = new Message();
                msgHide.what = 20;
                msgHide.arg1 = 1;
                mHandler.sendMessageDelayed(msgHide, 1000);

                mBtnFrozenTitle.setText(mContext.getResources().getString(R.string.frozen));
                mBtnFrozenLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_frozen));

                mBtnFrozenLayout.setEnabled(false);
                setBtnPhotoEnable();
            }
        } catch (Exception e) {
            Log.e("USBCameraActivity", "frozen/unfrozen failed", e);
            FileLogger.getInstance(this).log("USBCameraActivity",
                    "Frozen operation failed: " + e.getMessage());
            // Restores the flag to its value before the click and re-enables the frozen button so
            // the user can try again.
            bVideoFrozen = !bVideoFrozen;
            setBtnFrozenEnable();
            showShortMsg("冻结/解冻失败，请重试");
        }
    }

    /**
     * 重置冻结状态
     */
    private void resetFreezeState() {
        // The flag is cleared even if the SDK call below fails, since that failure is only logged.
        bVideoFrozen = false;

        try {
            // 相机已打开时向 SDK 发送 unfrozen，确保状态一致
            if (mCameraHelper != null && mUVCCameraView != null && mCameraHelper.isCameraOpened()) {
                // Sent only while the camera is open; otherwise only the flag and the UI are
                // reset.
                mCameraHelper.unfrozen(mUVCCameraView);
            }
        } catch (Exception e) {
            Log.e("USBCameraActivity", "reset freeze state failed", e);
        }

        // 更新 UI
        if (mMsgFrozen != null) {
            // Each view is null-checked on its own; both the frozen and unfrozen messages end
            // hidden rather than either one showing.
            mMsgFrozen.setVisibility(View.INVISIBLE);
        }
        if (mMsgUnFrozen != null) {
            mMsgUnFrozen.setVisibility(View.INVISIBLE);
        }
        if (mBtnFrozenTitle != null) {
            mBtnFrozenTitle.setText(mContext.getResources().getString(R.string.frozen));
        }
        if (mBtnFrozenLayout != null) {
            mBtnFrozenLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_frozen));
            mBtnFrozenLayout.setEnabled(true);
        }
        // Re-opens the frozen gate and the photo button together, so a later freeze starts from
        // the normal unfrozen state.
        isFrozenBtnClickable = true;
        setBtnPhotoEnable();
    }

    /**
     * 在后台线程探测照片目录可写性。
     */
    public void checkAppDirs() {
        // The outer catch only covers creating or starting the thread; failures inside the probe
        // are logged by the worker.
        try {
            // The worker captures the application context, so it does not reference the activity
            // instance.
            final Context app = getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        java.io.File dir = PhotoDir.refresh(app);
                        FileLogger.getInstance(app).log("USBCameraActivity",
                                "photo dir ready: " + dir + " (primary=" + PhotoDir.isPrimaryUsable() + ")");
                    } catch (Throwable t) {
                        FileLogger.getInstance(app).log("USBCameraActivity",
                                "photo dir probe failed: " + t);
                    }
                }
            }, "PhotoDirProbe").start();
        } catch (Throwable e) {
            Log.e("USBCameraActivity", "checkAppDirs failed", e);
        }
    }

    /**
     * One-shot guard so the warmup runs at most once per activity instance.
     */
    private boolean mLaunchWarmupStarted = false;
    /**
     * While true, the record and note-save enable helpers ignore enable requests.
     */
    private boolean mLaunchWarmupActive = false;

    /**
     * 启动 10 秒禁用窗口：
     * - 禁用「取景拍照」「笔记保存」「录制」按钮
     * - 后台异步准备存储目录
     * - 10 秒后执行 mLaunchWarmupDoneRunnable
     */
    private void startLaunchWarmup() {
        // Repeated calls return here, so the delayed done runnable is posted only once.
        if (mLaunchWarmupStarted) {
            return;
        }
        mLaunchWarmupStarted = true;
        mLaunchWarmupActive = true;

        // 1) 立即禁用三类按钮
        setBtnPhotoDisable();
        // Disabled before storage preparation starts, so the buttons stay off for the whole window
        // even if the probe finishes quickly.
        setRecordButtonEnabled(false);
        setNoteSaveButtonEnabled(false);
        FileLogger.getInstance(this).log("USBCameraActivity",
                "launch warmup: buttons disabled 10s, preparing storage dirs");

        // 2) 后台创建存储目录（避免阻塞 UI 线程）
        prepareStorageDirs(0);

        // 3) 启动统一恢复回调
        mHandler.removeCallbacks(mLaunchWarmupDoneRunnable);
        // Removing first guarantees a single pending done callback on mHandler.
        mHandler.postDelayed(mLaunchWarmupDoneRunnable, 10000L);
    }

    /**
     * 后台准备存储目录。未就绪时 3 秒后重试，最多重试 3 次。
     */
    private void prepareStorageDirs(final int attempt) {
        // Runs one storage probe on a new thread; attempt counts earlier tries and starts at 0.
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false if refresh or isReady throws, which sends the run into the retry
                // branch.
                boolean ready = false;
                try {
                    PhotoDir.refresh(app);
                    ready = PhotoDir.isReady();
                } catch (Throwable t) {
                    Log.w("USBCameraActivity", "prepare storage dirs failed", t);
                }
                // Example: attempts 0, 1 and 2 each schedule a retry 3 s later and attempt 3 only
                // logs, so there are at most four probes and three retries.
                if (ready) {
                    FileLogger.getInstance(app).log("USBCameraActivity",
                            "storage dirs prepared: " + PhotoDir.resolve(app)
                                    + " (primary=" + PhotoDir.isPrimaryUsable() + ")");
                    // 顺带做一次写入预热
                    try {
                        // Prewarm errors are swallowed; readiness already counts as success.
                        PhotoDir.prewarmWrite(PhotoDir.resolve(app));
                        FileLogger.getInstance(app).log("USBCameraActivity",
                                "storage dirs prewarmed");
                    } catch (Throwable t) {
                        // 预热失败不影响主流程
                    }
                } else if (attempt < 3) {
                    FileLogger.getInstance(app).log("USBCameraActivity",
                            "storage dirs not ready, retry #" + (attempt + 1));
                    // The retry is posted through mHandler from the worker thread, and the new
                    // attempt then starts another thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prepareStorageDirs(attempt + 1);
                        }
                    }, 3000);
                } else {
                    FileLogger.getInstance(app).log("USBCameraActivity",
                            "storage dirs prepare failed after retries, fallback on first save");
                }
            }
        }, "StorageDirWarmup").start();
    }

    /**
     * Greys out the record button when disabling; an enable request is ignored while the warmup is
     * active, and missing views make the call a no-op.
     */
    private void setRecordButtonEnabled(boolean enabled) {
        if (mBtnRecordLayout == null || mBtnRecordTitle == null) return;
        if (enabled) {
            if (mLaunchWarmupActive) return; // warmup 期间不恢复
            mBtnRecordLayout.setEnabled(true);
            mBtnRecordLayout.setAlpha(1.0f);
            mBtnRecordTitle.setTextColor(getResources().getColor(R.color.BLACK));
        } else {
            mBtnRecordLayout.setEnabled(false);
            mBtnRecordLayout.setAlpha(0.5f);
            mBtnRecordTitle.setTextColor(getResources().getColor(R.color.GRAY));
        }
    }

    private void setNoteSaveButtonEnabled(boolean enabled) {
        if (mBtnNoteSaveLayout == null || mBtnNoteSaveTitle == null) return;
        if (enabled) {
            if (mLaunchWarmupActive) return; // warmup 期间不恢复
            mBtnNoteSaveLayout.setEnabled(true);
            mBtnNoteSaveLayout.setAlpha(1.0f);
            mBtnNoteSaveLayout.setBackground(getResources().getDrawable(R.drawable.tb_note_save));
            mBtnNoteSaveTitle.setTextColor(getResources().getColor(R.color.BLACK));
        } else {
            mBtnNoteSaveLayout.setEnabled(false);
            // Unlike the record button, a disabled note-save button keeps full alpha and shows the
            // gray background drawable instead.
            mBtnNoteSaveLayout.setAlpha(1f);
            mBtnNoteSaveLayout.setBackground(getResources().getDrawable(R.drawable.tb_note_save_gray));
            mBtnNoteSaveTitle.setTextColor(getResources().getColor(R.color.GRAY));
        }
    }

    /**
     * Starts a capture: checks the gates, disables the button with a timed recovery, resolves a
     * writable directory, builds a timestamped path and asks the helper to capture with the
     * current camera rotation; the callback handles success or one retry in the fallback
     * directory.
     */
    public void onBtnPhotoClick(View view) {
        hideAllToolPanel();

        // Returns only when the camera is closed while its view is showing; with the picture view
        // showing, the capture proceeds even with the camera closed.
        if (!isCameraOpened() && (mCameraView.getVisibility() == View.VISIBLE)) {
            return;
        }

        if (!isClickable) {
            return;
        }

        // 立即禁用，防止快速连点
        setBtnPhotoDisable();
        // Recovery is armed before any work, so the button comes back within 3 s after any early
        // exit or missing callback.
        mHandler.removeCallbacks(mPhotoBtnRecoverRunnable);
        mHandler.postDelayed(mPhotoBtnRecoverRunnable, PHOTO_BTN_TIMEOUT_MS);

        // A null directory re-enables the button at once instead of waiting for the timeout.
        File photoDir = PhotoDir.ensureForCapture(this);
        if (photoDir == null) {
            FileLogger.getInstance(this).log("USBCameraActivity",
                    "Take photo failed: no writable photo dir");
            showShortMsg("存储目录不可用，请重试");
            setBtnPhotoEnable();
            return;
        }

        // Name is the current millisecond count followed by a dot and the format, e.g. a timestamp
        // then .jpg.
        String fileName = System.currentTimeMillis() + "." + currentPhotoFormat;
        String photoPath = photoDir.getPath() + "/" + fileName;
        // Marks this capture as eligible for one fallback retry.
        mPhotoRetryPending = true;

        FileLogger.getInstance(this).log("USBCameraActivity",
                "Take photo: " + photoPath + " (primary=" + PhotoDir.isPrimaryUsable() + ")");
        note("Take photo");

        try {
            mCameraHelper.capturePicture(photoPath, mCameraRotationDegrees, new AbstractUVCCameraHandler.OnCaptureListener() {
                @Override
                public void onCaptureResult(String path) {
                    // A null path means the capture failed; a retry happens only if this capture
                    // has not retried yet and the primary directory is usable.
                    if (path == null) {
                        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity",
                                "Take photo failed: capture returned null");
                        note("Take photo failed");
                        if (mPhotoRetryPending && PhotoDir.isPrimaryUsable()) {
                            // Cleared before retrying so the retry's own failure cannot start
                            // another retry.
                            mPhotoRetryPending = false;
                            File fallbackDir = PhotoDir.forceFallback(USBCameraActivity.this);
                            if (fallbackDir != null) {
                                String retryPath = fallbackDir.getPath() + "/" + System.currentTimeMillis() + "." + currentPhotoFormat;
                                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity",
                                        "Take photo retry with fallback dir: " + retryPath);
                                try {
                                    // The retry's callback shows a message on failure and reports
                                    // success through onPhotoCaptured; the return after this call
                                    // skips the failure message below.
                                    mCameraHelper.capturePicture(retryPath, mCameraRotationDegrees, new AbstractUVCCameraHandler.OnCaptureListener() {
                                        @Override
                                        public void onCaptureResult(String retryPathResult) {
                                            if (retryPathResult == null) {
                                                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity",
                                                        "Take photo failed again with fallback dir");
                                                showShortMsg("拍照失败，请重试");
                                            } else {
                                                onPhotoCaptured(retryPathResult);
                                            }
                                        }
                                    });
                                    // capturePicture 是异步回调，这里不要恢复按钮，等回调的结果
                                    return;
                                } catch (Exception retryEx) {
                                    Log.w("USBCameraActivity", "capture retry failed", retryEx);
                                }
                            }
                        }
                        // Reached when no retry was started or starting it threw; the message is
                        // posted to mHandler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showShortMsg("拍照失败，请重试");
                            }
                        });
                    } else {
                        // The success path stores the path here and again inside onPhotoCaptured.
                        mPhotoPath = path;
                        onPhotoCaptured(path);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("USBCameraActivity", "capturePicture failed", e);
            FileLogger.getInstance(this).log("USBCameraActivity",
                    "Take photo failed: " + e.getMessage());
            // 同步抛异常时不会有回调，重新挂上 3 秒超时兜底恢复按钮
            mHandler.removeCallbacks(mPhotoBtnRecoverRunnable);
            // A synchronous throw means no callback will come, so the button is left to the
            // re-armed 3 s recovery instead of being enabled here.
            mHandler.postDelayed(mPhotoBtnRecoverRunnable, PHOTO_BTN_TIMEOUT_MS);
            showShortMsg("拍照失败，请重试");
        }
    }

    /**
     * Shared success handler for the first capture and the fallback retry: records the path, logs
     * it and sends message 10 to mHandler.
     */
    private void onPhotoCaptured(String path) {
        mPhotoPath = path;
        FileLogger.getInstance(this).log("USBCameraActivity",
                "Photo saved: " + path);
        note("Photo saved");
        logPerf("Photo saved");
        mHandler.sendEmptyMessage(10);
    }

    /**
     * Accepts only factors in the inclusive range 0.3 to 3.0 and returns false without change
     * otherwise, e.g. 3.5 is rejected rather than clamped.
     */
    public boolean setZoomFactor(float factor){

        if( (factor < MIN_ZOOM_FACTOR) || (factor > MAX_ZOOM_FACTOR) ){
            return false;
        }

        mZoomFactor = factor;

        return true;
    }

    /**
     * Sets the live zoom to base times ratio, clamped to the bounds, and returns false only when
     * base already sits on a bound and ratio pushes outward. Example: 2.5 times 1.5 is 3.75,
     * stored as 3.0; 3.0 with ratio 1.2 is rejected.
     */
    public boolean mulZoomFactor(float base,float ratio){

        // Exact float equality matches when base is a previously clamped value, since the clamp
        // stores the bound itself.
        if( (base == MIN_ZOOM_FACTOR) && (ratio < 1) ){
            return false;
        }
        if( (base == MAX_ZOOM_FACTOR) && (ratio > 1) ){
            return false;
        }

        // base is a local copy; mZoomFactor changes only at the assignment below.
        base *= ratio;
        base = base < MIN_ZOOM_FACTOR ? MIN_ZOOM_FACTOR : base;
        base = base > MAX_ZOOM_FACTOR ? MAX_ZOOM_FACTOR : base;

        mZoomFactor = base;

        return true;
    }

    /**
     * Additive counterpart: 0.5 plus -0.4 gives 0.1, clamped to 0.3; with base at 0.3 any negative
     * dist returns false.
     */
    public boolean addZoomFactor(float base,float dist){

        if( (base == MIN_ZOOM_FACTOR) && (dist < 0) ){
            return false;
        }
        if( (base == MAX_ZOOM_FACTOR) && (dist > 0) ){
            return false;
        }

        base += dist;
        base = base < MIN_ZOOM_FACTOR ? MIN_ZOOM_FACTOR : base;
        base = base > MAX_ZOOM_FACTOR ? MAX_ZOOM_FACTOR : base;

        mZoomFactor = base;

        return true;
    }

    /**
     * Picture-view counterpart of setZoomFactor with its own bounds, rejecting out-of-range values
     * rather than clamping them.
     */
    public boolean setPictureZoomFactor(float factor){

        if( (factor < MIN_PICTURE_ZOOM_FACTOR) || (factor > MAX_PICTURE_ZOOM_FACTOR) ){
            return false;
        }

        mPictureZoomFactor = factor;

        return true;
    }
    /**
     * Works on the stored picture factor rather than a passed base, multiplying and clamping in
     * place; e.g. 0.4 times 0.5 gives 0.2, stored as 0.3.
     */
    public boolean mulPictureZoomFactor(float ratio){

        if( (mPictureZoomFactor == MIN_PICTURE_ZOOM_FACTOR) && (ratio < 1) ){
            return false;
        }
        if( (mPictureZoomFactor == MAX_PICTURE_ZOOM_FACTOR) && (ratio > 1) ){
            return false;
        }

        mPictureZoomFactor *= ratio;
        mPictureZoomFactor = mPictureZoomFactor < MIN_PICTURE_ZOOM_FACTOR ? MIN_PICTURE_ZOOM_FACTOR : mPictureZoomFactor;
        mPictureZoomFactor = mPictureZoomFactor > MAX_PICTURE_ZOOM_FACTOR ? MAX_PICTURE_ZOOM_FACTOR : mPictureZoomFactor;

        return true;
    }
    /**
     * In-place additive change of the picture factor: from 2.8, a dist of 0.5 clamps to 3.0, and
     * any further positive dist then returns false.
     */
    public boolean addPictureZoomFactor(float dist){

        if( (mPictureZoomFactor == MIN_PICTURE_ZOOM_FACTOR) && (dist < 0) ){
            return false;
        }
        if( (mPictureZoomFactor == MAX_PICTURE_ZOOM_FACTOR) && (dist > 0) ){
            return false;
        }

        mPictureZoomFactor += dist;
        mPictureZoomFactor = mPictureZoomFactor < MIN_PICTURE_ZOOM_FACTOR ? MIN_PICTURE_ZOOM_FACTOR : mPictureZoomFactor;
        mPictureZoomFactor = mPictureZoomFactor > MAX_PICTURE_ZOOM_FACTOR ? MAX_PICTURE_ZOOM_FACTOR : mPictureZoomFactor;

        return true;
    }
}
