/*
 * Runs the USB camera screen: it reacts to USB attach, connect, disconnect and detach events, asks
 * for camera permission, and configures the camera through a chain of handler messages. The chain
 * is resolution UI, then resolution, then device init, and each step retries every 100 ms until it
 * returns true. Shared flags such as isRequest, mIsSwitchingResolution and mConnectedDevName tie
 * these paths together, so a fake detach, a resolution switch or a repeated attach does not tear
 * the camera down or ask for permission twice. Runnables on mHandler handle delayed work:
 * confirming USB loss, resuming preview after screen or foreground changes, retrying permission,
 * timing out the loading ring, periodic logging and ending the launch warmup.
 */
package com.dalvetor.usbcamera.view;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.utils.AppExitState;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.LogcatHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * USB 摄像头页面
 */
public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback{


    @BindView(R.id.camera_view)
    public UVCCameraTextureView mCameraView;
    @BindView(R.id.rl_btn_frozen)
    public RelativeLayout mBtnFrozenLayout;
    @BindView(R.id.tv_msg_frozen)
    public TextView mMsgFrozen;
    @BindView(R.id.tv_msg_unfrozen)
    public TextView mMsgUnFrozen;
    @BindView(R.id.tv_msg_zoom_factor)
    public TextView mMsgZoomFactor;
    @BindView(R.id.tv_log)
    public TextView mLogText;


    private UVCCameraHelper mCameraHelper;
    private CameraViewInterface mUVCCameraView;
    /**
     * Gates permission requests in onAttachDev so that only the first matching attach asks. A
     * confirmed detach and the permission watchdog clear it so that a later request can happen.
     */
    private boolean isRequest = false;//是否请求打开摄像头
    /**
     * Not fixed despite the name: each successful connect sets it to 90 or 0 by product ID, before
     * initCameraRotation runs.
     */
    private int DEFAULT_ROTATION_DEGREE = 0;//默认旋转0度
    private List<PhotoItemBean> list = new ArrayList<>();
    private RecycleAdapter adapter;
    private String mPhotoPath;
    private Context mContext;
    private String mConnectedDevName;
    /**
     * While true, onAttachDev delays its permission request by 1500 ms and mUsbGoneConfirmRunnable
     * skips cleanup, so a reconnect caused by a resolution change is not treated as unplugging.
     */
    private boolean mIsSwitchingResolution = false;
    private final Runnable mResolutionSwitchGuardRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the resolution-switch window; wherever it is posted, it is the only shown code
            // that clears the flag.
            mIsSwitchingResolution = false;
        }
    };

    // 延迟恢复拍照按钮
    private final Runnable mPhotoBtnRecoverRunnable = new Runnable() {
        @Override
        public void run() {
            setBtnPhotoEnable();
        }
    };

    //  标志位
    private boolean mIsNoteSaving = false;         // 正在保存笔迹图片（防连点）
    private boolean mIsSelectingImage = false;     // 正在选择图片（防重复触发）
    private List<CmpTeachItemBean> mCmpTeach2ItemList = new ArrayList<>();//对比教学-双窗口
    private List<CmpTeachItemBean> mCmpTeach4ItemList = new ArrayList<>();//对比教学-四窗口
    private List<PhotoItemBean> mCmpTeachPhotolist = new ArrayList<>();//对比教学-纸笔状态模式：hasPhoto=true,photoPath有值;hasPhoto=false：photoPath=""
    private List<Pen> mCmpTeachPenList = new ArrayList<>();//对比教学-Pen
    private int mOperView = 0; //  0：列表 1：2窗口操作页 2：4窗口操作页
    private int mCmpTeachEnlargeEnterRotation = 0;  //进放大入页时的呈现角度

    private AlertDialog mSaveDialog = null;
    private String mRecFilePath = null;
    // 录屏控制
    private boolean mCanDispSaveDialog = false;
    // 是否正在录屏
    private boolean mIsRecording = false;
    // 是否正在请求录屏（防快速连点）
    private boolean mIsRequestingRecord = false;

    // 是否已开始启动预热
    private boolean mLaunchWarmupStarted = false;
    // 标记当前是否处于启动预热窗口（期间录屏/拍照/保存笔记按钮禁用，结束后恢复）
    private boolean mLaunchWarmupActive = false;

    /**
     * Receives recording results. An error action resets the recording UI and reports the error.
     * Any other action is taken as completion and arms the save dialog.
     */
    private BroadcastReceiver mRecUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (data == null) {
                return;
            }
            // 错误路径：录屏失败 → 重置 UI
            if ("HTD_USB_CAMERA_RECORDING_ERROR".equals(data.getAction())) {
                String errMsg = data.getStringExtra("error_msg");
                Log.e("USBCameraActivity", "recording error: " + errMsg);
                FileLogger.getInstance(USBCameraActivity.this)
                    .log("USBCameraActivity", "Screen recording error: " + errMsg);
                resetRecordingUI();
                showShortMsgOnThread(TextUtils.isEmpty(errMsg) ? "录屏失败" : errMsg);
                return;
            }
            // Reached for every action except the error one, so the path may be null if the extra
            // is absent, yet mCanDispSaveDialog is still set.
            mRecFilePath = data.getStringExtra("HTD_USB_CAMERA_EXTRA_REC_PATH");
            Log.d("USBCameraActivity", "mRecFilePath:" + mRecFilePath);
            // 录屏完成，允许弹出保存对话框
            mCanDispSaveDialog = true;
        }
    };

    private volatile int mLastUvcKeyValue = 0;

    /**
     * Message codes: 0 starts setup, 1 schedules a disconnect check, 2 to 4 form the setup chain,
     * 5 refits the view, 10 and 11 finish a photo, 20 and 21 hide overlays, 30 shows log text.
     * Every case runs inside one try block, so a failing case is logged and never thrown out of
     * handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // 统一外层 try/catch，任何 handler case 异常都不向上传播
                switch (msg.what) {
                    case 0:// 开始初始化流程
                        // Setup always enters the chain at step 2. Each step posts the next only
                        // on success, so the order is spinner, then resolution, then device.
                        sendEmptyMessage(2);
                        break;
                    case 1:// 断开相机
                        // 延迟确认后再进入断开逻辑
                        mHandler.removeCallbacks(mUsbGoneConfirmRunnable);
                        // Removing first restarts the 700 ms wait instead of stacking checks. Two
                        // disconnect messages 300 ms apart therefore give one check, 700 ms after
                        // the second.
                        mHandler.postDelayed(mUsbGoneConfirmRunnable, 700);
                        break;
                    case 2:// 更新拍照分辨率
                        // No retry count: step 2 repeats every 100 ms for as long as
                        // updateResolutionSpinner returns false, and step 3 is not reached until
                        // it succeeds.
                        if(!updateResolutionSpinner()) { //分辨率UI设置失败
                            sendEmptyMessageDelayed(2, 100);
                        } else { //UI设置成功
                            sendEmptyMessage(3);
                        }
                        break;
                    case 3:// 设置拍照分辨率
                        if(!setResolution()) { //分辨率设置失败
                            sendEmptyMessageDelayed(3, 100);
                        } else { //设置成功
                            sendEmptyMessage(4);
                        }
                        break;
                    case 4:// 初始化设备
                        // Last step of the chain; on success nothing further is posted.
                        if(!initDevice()) {//初始化失败
                            sendEmptyMessageDelayed(4, 100);
                        }
                        break;
                    case 5:// 创建新图片后进行刷新显示
                        onBtnAutoFitClick(null);
                        break;
                    case 10:
                        // Caps the list at 10 photos. With 10 items, a new capture shows the limit
                        // message and is not added.
                        if (list.size() >= 10) {
                            showShortMsg(mContext.getResources().getString(R.string.photo_list_exceed_max));
                            break;
                        }
                        // 校验拍照照片是否有效：小于8K算拍照异常或失败
                        File captureFile = new File(mPhotoPath);
                        // A photo counts as valid only if the file exists and is at least 8 * 1024
                        // = 8192 bytes. A 5000-byte file is rejected, and a missing file is logged
                        // with size -1.
                        if (!(captureFile.exists() && captureFile.length() >= 8 * 1024)) {
                            FileLogger.getInstance(USBCameraActivity.this)
                                    .log("USBCameraActivity",
                                            "Take photo invalid: " + mPhotoPath
                                                    + " size=" + (captureFile.exists() ? captureFile.length() : -1));
                            showShortMsg("拍照失败，请重试");
                            break;
                        }
                        showShortMsg("已保存到系统相册：" + captureFile.getName());
                        // 拍照成功后再创建数据
                        PhotoItemBean bean = new PhotoItemBean(list.size() + 1, false, mPhotoPath);
                        // The item number is one past the current size, so with 3 photos the new
                        // bean gets 4. Nothing is created for a rejected capture.
                        adapter.addData(bean);
                        // 切换展示方式
                        onBtnExpandClick(null);
                        // Asks for the media scan only after the item is added, so the scan runs
                        // only for accepted photos.
                        mHandler.sendEmptyMessage(11);
                        break;
                    case 11: // 刷新相册
                        // Registers the new file with MediaScannerConnection so it appears in the
                        // system gallery; the completion callback does nothing.
                        MediaScannerConnection.scanFile(mContext, new String[]{mPhotoPath},
                                null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                });
                        break;
                    case 20:
                        // arg1 chooses which hint to hide: 0 the frozen one, 1 the unfrozen one.
                        // Both paths re-enable the frozen button, and other values change nothing.
                        switch (msg.arg1) {
                            case 0://快拍按钮点击启用
                                mMsgFrozen.setVisibility(View.INVISIBLE);
                                mBtnFrozenLayout.setEnabled(true);
                                break;
                            case 1://非快拍按钮点击启用
                                mMsgUnFrozen.setVisibility(View.INVISIBLE);
                                mBtnFrozenLayout.setEnabled(true);
                                break;
                        }
                        break;
                    case 21:
                        // Only arg1 0 hides the zoom factor text; other values are ignored.
                        switch (msg.arg1) {
                            case 0:
                                mMsgZoomFactor.setVisibility(View.INVISIBLE);
                                break;
                        }
                        break;
                    case 30:
                        mLogText.setText(LogcatHelper.getLogText());
                        break;
                    default:
                        break;
                }
            } catch (Throwable theEx) {
                // Logs to both logcat and the file log with the message code so the failing case
                // can be identified.
                Log.e("USBCameraActivity", "handle message failed, what=" + msg.what, theEx);
                // Nested so that a failure in the file logger itself cannot leave the handler.
                try {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log("USBCameraActivity", "handle message failed, what=" + msg.what + " : " + theEx.getMessage());
                } catch (Exception ignored) {
                }
            }
        }
    };

    /**
     * USB callbacks: attach asks for permission, connect starts setup, disconnect and detach each
     * go through a delayed presence check before cleanup.
     */
    private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {

        @Override
        public void onAttachDev(UsbDevice device) {
            Log.d("USBCameraActivity", "onAttachDev():====in===");
            FileLogger.getInstance(USBCameraActivity.this)
                    .log("USBCameraActivity", "USB attached: " + device.getDeviceName()
                            + " PID=0x" + Integer.toHexString(device.getProductId()));
            // request open permission

            if (device == null) {
                return;
            }

            // 只处理 PID=0x1112 的摄像头
            if (device.getProductId() != 0x1112) {
                return;
            }

            // Only the first attach of a device with product ID 0x1112 asks for permission; later
            // attaches are ignored until isRequest is cleared.
            if (isRequest == false) {
                isRequest = true;
                if (mCameraHelper != null) {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log("USBCameraActivity", "request USB permission on attach");
                    // During a resolution switch the request is delayed 1500 ms, leaving time for
                    // the switch to settle.
                    if (mIsSwitchingResolution) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestCameraPermission();
                            }
                        }, 1500);
                    } else {
                        requestCameraPermission();
                    }
                }
            }
        }

        @Override
        public void onDettachDev(UsbDevice device) {
            Log.d("USBCameraActivity", "onDettachDev():====in===");
            FileLogger.getInstance(USBCameraActivity.this)
                    .log("USBCameraActivity", "USB detached: " + device.getDeviceName());
            // close camera
            // 延迟确认设备确实已移除，忽略假性 detach
            if (isRequest && null != device && mConnectedDevName != null) {
                // Detach events for any device other than the connected one are ignored. compareTo
                // is nonzero whenever the names differ.
                if (0 != mConnectedDevName.compareTo(device.getDeviceName())) {
                    return;
                }

                // Waits 800 ms, then checks whether the device is still listed. A detach that is
                // quickly followed by the device still being present is logged as fake and
                // ignored.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isUsbDeviceStillPresent(mConnectedDevName)) {
                                FileLogger.getInstance(USBCameraActivity.this)
                                        .log("USBCameraActivity", "ignore fake USB detach: " + device.getDeviceName());
                                return;
                            }
                            // Cleared before cleanup so that the next attach can request
                            // permission again.
                            isRequest = false;
                            handleUsbGone("detach confirmed: " + device.getDeviceName());
                        } catch (Throwable t) {
                            Log.w("USBCameraActivity", "handle usb detach failed", t);
                        }
                    }
                }, 800);
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            try {
                Log.d("USBCameraActivity", "onConnectDev():====in===");
                // connect 回调任何异常都不向上传播
                if (!isConnected) {
                    // A failed connect is only logged and shown; it does not clear isRequest or
                    // start any retry.
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log("USBCameraActivity", "USB connect failed: " + device.getDeviceName());
                    showShortMsgOnThread("fail to connect,please check resolution params");
                } else {
                    showShortMsgOnThread("connecting");
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log("USBCameraActivity", "USB connected: " + device.getDeviceName()
                                    + " PID=0x" + Integer.toHexString(device.getProductId()));
                    // Remembered so that the detach and usb-gone checks can compare against this
                    // device name.
                    mConnectedDevName = device.getDeviceName();
                    // A successful connect ends the permission watchdog: the count goes back to 0
                    // and any pending retry is cancelled.
                    mPermissionRetryCount = 0; // 重置重试计数器
                    mHandler.removeCallbacks(mPermissionWatchdogRunnable); // 连接成功，取消重试
                    //根据PID设置默认旋转角度
                    if (4370 == device.getProductId()) {
                        // 4370 is 0x1112, the same product ID onAttachDev accepts, so that camera
                        // gets 90 degrees and any other device gets 0.
                        DEFAULT_ROTATION_DEGREE = 90;
                    } else {
                        DEFAULT_ROTATION_DEGREE = 0;
                    }
                    // Rotation must be set before message 0, so that the setup chain runs with the
                    // right angle.
                    initCameraRotation();
                    mHandler.sendEmptyMessage(0);
                }
            } catch (Throwable t) {
                Log.w("USBCameraActivity", "onConnectDev failed", t);
                FileLogger.getInstance(USBCameraActivity.this)
                        .log("USBCameraActivity", "USB connect callback failed: " + t);
            }
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
            Log.d("USBCameraActivity", "onDisConnectDev():====in===");
            FileLogger.getInstance(USBCameraActivity.this)
                    .log("USBCameraActivity", "USB disconnected: " + device.getDeviceName());
            // Cleanup is not done here; message 1 runs it only after the 700 ms confirmation.
            mHandler.sendEmptyMessage(1);
        }
    };

    // 当前显示加载环的原因
    private final Set<String> mLoadingReasons = new HashSet<>();
    private ObjectAnimator mLoadingRingAnimator = null;
    // 加载环超时后强制隐藏
    private final Runnable mLoadingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Used if reading the reason set throws, so the timeout log is still written.
            String pending = "(unreadable)";
            try {
                pending = mLoadingReasons.isEmpty() ? "(none)" : mLoadingReasons.toString();
            } catch (Throwable ignored) {
            }
            FileLogger.getInstance(USBCameraActivity.this)
                    .log("USBCameraActivity", "loading ring timeout after 15s, force hide, pending=" + pending
                            + ", cameraOpened=" + isCameraOpened()
                            + ", previewing=" + (mCameraHelper != null && mCameraHelper.isPreviewing()));
            logNativeDiag("loading-timeout");
            // Clears every pending reason before hiding, so no stale reason remains in the set
            // afterward.
            mLoadingReasons.clear();
            hideLoadingRingNow();
        }
    };

    /**
     * Set when preview must be restarted; cleared once preview starts again or when a
     * compare-teach or picture-preview mode makes resuming pointless.
     */
    private boolean mNeedResumePreview = false;
    private boolean mIsForeground = false;
    private String mResumePreviewTag = "";

    // 收到首帧后隐藏加载环
    private final Runnable mWatchFirstFrameTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The view may not be bound yet; the task then does nothing.
                if (mCameraView == null) {
                    return;
                }
                // Hides every loading ring on the first frame, whatever reasons were pending.
                mCameraView.setFirstFrameCallback(new Runnable() {
                    @Override
                    public void run() {
                        hideAllLoadingRing();
                    }
                });
            } catch (Throwable t) {
                Log.w("USBCameraActivity", "set first frame callback failed", t);
            }
        }
    };

    // 确认 USB 设备确实已断开后再清理
    private final Runnable mUsbGoneConfirmRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A disconnect during a resolution switch is expected, so cleanup is skipped and
                // no new check is scheduled.
                if (mIsSwitchingResolution) {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log("USBCameraActivity", "skip usb-gone cleanup: resolution switching");
                    return;
                }
                String devName = mConnectedDevName;
                // A null or empty name cannot be checked, so cleanup goes ahead. A name that is
                // still present means the disconnect was transient.
                if (devName != null && devName.length() > 0 && isUsbDeviceStillPresent(devName)) {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log("USBCameraActivity", "skip usb-gone cleanup: device still present");
                    return;
                }
                // Reached only when not switching and the device is gone or unknown.
                handleUsbGone("confirmed after 700ms");
            } catch (Throwable t) {
                Log.w("USBCameraActivity", "usb gone confirm failed", t);
            }
        }
    };

    /**
     * Counts reposts while the camera stays closed. It is reset only when preview is already
     * running.
     */
    private int mResumePreviewAttempt = 0;
    private long mBackgroundAtMs = 0L;

    // 恢复预览：相机未打开时重试，最多 4 次
    private final Runnable mResumePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Does nothing in the background or before the helper and view exist, and does not
                // repost.
                if (!mIsForeground || mCameraHelper == null || mUVCCameraView == null) {
                    return;
                }
                // In these modes live preview should not run, so the pending resume is dropped.
                if (isCompareTeachMode() || isPicturePreviewMode()) {
                    mNeedResumePreview = false;
                    return;
                }
                if (mCameraHelper.isPreviewing()) {
                    mResumePreviewAttempt = 0;
                    return;
                }
                if (!mCameraHelper.isCameraOpened()) {
                    restartUsbMonitor("resume preview: camera not opened");
                    // The first closed run bumps the count from 0 to 1 and reposts after 3000 ms.
                    // The fifth closed run sees 4 and gives up, so there are at most four retries
                    // 3 s apart.
                    if (mResumePreviewAttempt < 4) {
                        mResumePreviewAttempt++;
                        mHandler.postDelayed(this, 3000L);
                    } else {
                        FileLogger.getInstance(USBCameraActivity.this)
                                .log("USBCameraActivity", "resume preview gave up: camera still closed");
                    }
                    return;
                }
                boolean hasSurface = false;
                try {
                    hasSurface = mUVCCameraView.hasSurface();
                } catch (Throwable ignored) {
                }
                // Without a surface the run returns without reposting, leaving mNeedResumePreview
                // set for a later trigger.
                if (!hasSurface) {
                    return;
                }
                // After starting preview, the first-frame watcher is armed so the loading ring
                // hides once a frame arrives.
                mCameraHelper.startPreview(mUVCCameraView);
                mNeedResumePreview = false;
                watchFirstFrameToHideLoading();
                FileLogger.getInstance(USBCameraActivity.this)
                        .log("USBCameraActivity", "resume preview: " + mResumePreviewTag);
            } catch (Throwable t) {
                Log.w("USBCameraActivity", "resume preview failed", t);
            }
        }
    };

    // 息屏停止预览，亮屏/解锁后恢复预览
    private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off stops preview. Screen on and user-present each show a ring with their own
            // reason and then start preview, passing 1200L and 800L respectively.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            try {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "screen off, stop preview");
                    stopPreviewSafely("screen off");
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "screen on");
                    // The reason string keeps this ring up until that reason is cleared, the first
                    // frame arrives or the timeout fires.
                    showLoadingRing("screen_on");
                    startPreviewSafely("screen on", 1200L);
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "user present");
                    showLoadingRing("user_present");
                    startPreviewSafely("user present", 800L);
                }
            } catch (Throwable t) {
                Log.w("USBCameraActivity", "handle screen state broadcast failed", t);
            }
        }
    };

    // 周期任务：心跳 + 性能日志 + native 诊断，每 30s 一次
    private final Runnable mPerfLogRunnable = new Runnable() {
        @Override
        public void run() {
            // Writes a heartbeat and diagnostics, then reposts itself every 30000 ms with no stop
            // condition inside the runnable.
            AppExitState.heartbeat(USBCameraActivity.this);
            logPerf("periodic");
            logNativeDiag("periodic");
            mHandler.postDelayed(this, 30000L);
        }
    };

    /**
     * Counts permission retries made by the watchdog; a successful connect or an already-open
     * camera resets it to 0.
     */
    private int mPermissionRetryCount = 0;

    // USB 权限超时检测：相机仍未打开时重新申请，最多重试 3 次
    private final Runnable mPermissionWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If the camera opened in the meantime, there is nothing to retry.
                if (isCameraOpened()) {
                    mPermissionRetryCount = 0;
                    return;
                }
                // The count goes 0, 1, 2, 3 across three retries; a fourth timeout sees 3 and only
                // logs. The runnable never reposts itself, so each run makes at most one request.
                if (mPermissionRetryCount >= 3) {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log("USBCameraActivity", "usb permission retry gave up");
                    return;
                }
                mPermissionRetryCount++;
                FileLogger.getInstance(USBCameraActivity.this)
                        .log("USBCameraActivity", "usb permission timeout, retry #" + mPermissionRetryCount);
                // isRequest is cleared before asking again, so the gate in onAttachDev does not
                // block a later attach.
                isRequest = false;
                requestCameraPermission();
            } catch (Throwable t) {
                Log.w("USBCameraActivity", "permission watchdog failed", t);
            }
        }
    };

    // 启动预热结束：恢复按钮
    private final Runnable mLaunchWarmupDoneRunnable = new Runnable() {
        @Override
        public void run() {
            // The warmup flag is cleared first, then the photo, record and note-save buttons,
            // which are disabled during warmup, are enabled again.
            mLaunchWarmupActive = false;
            setBtnPhotoEnable();
            setRecordButtonEnabled(true);
            setNoteSaveButtonEnabled(true);
            FileLogger.getInstance(USBCameraActivity.this)
                    .log("USBCameraActivity", "launch warmup done: buttons restored");
        }
    };
}
