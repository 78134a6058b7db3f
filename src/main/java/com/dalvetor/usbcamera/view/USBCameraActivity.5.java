/*
 * Runs a USB camera preview screen with a drawing overlay, built around UVCCameraHelper for USB
 * monitoring, permission, opening and preview. The lifecycle drives the USB work: onStart
 * registers the USB monitor once runtime permission is held, rebuilds it after more than 60
 * seconds in the background, and schedules a delayed preview resume. onStop stops the preview,
 * records when the app went to the background and unregisters the monitor. A reason-counted
 * loading ring with a 15 second fallback timeout covers slow starts, and a self-reposting task
 * writes a heartbeat, performance and native diagnostics every 30 seconds. Flags such as
 * mNeedResumePreview, isRequest and mIsSwitchingResolution carry state between these paths.
 */
package com.dalvetor.usbcamera.view;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.jiangdg.usbcamera.utils.FileUtils;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.utils.AppExitState;
import com.dalvetor.usbcamera.utils.BitmapLoader;
import com.dalvetor.usbcamera.utils.DeviceInfo;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.PerfStats;
import com.dalvetor.usbcamera.utils.Permission;
import com.dalvetor.usbcamera.widget.PictureView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the adapter's item-click and touch listener, as the CameraDialog parent that supplies
 * the USB monitor and receives the dialog result, and as the camera view's surface callback.
 */
public class USBCameraActivity extends AppCompatActivity implements
        RecycleAdapter.MyItemClickListener,
        View.OnTouchListener,
        CameraDialog.CameraDialogParent,
        CameraViewInterface.Callback {
    /**
     * Most callers null-check this helper before use; the surface callbacks and getUSBMonitor call
     * it directly.
     */
    private UVCCameraHelper mCameraHelper;

    @BindView(R.id.camera_view)
    public UVCCameraTextureView mCameraView;
    /**
     * Passed to startPreview when a surface appears; its callback is set to null in onDestroy.
     */
    private CameraViewInterface mUVCCameraView;
    /**
     * Cleared when no target camera is found, when the USB monitor is rebuilt and when the device
     * goes away, so the next attach starts a fresh request.
     */
    private boolean isRequest = false;

    // 最近连接的 USB 设备名
    private String mConnectedDevName;

    // 日志文本
    @BindView(R.id.tv_log)
    public TextView mLogText;

    // 加载中环形圈（圆圈里面旋转）
    @BindView(R.id.fl_loading_ring)
    public FrameLayout mLoadingRingLayout;
    @BindView(R.id.loading_ring)
    public LoadingRingView mLoadingRingView;
    /**
     * A loading ring stays visible while any reason is in this set. A set ignores a repeated add,
     * so one hide call for a reason removes it no matter how often it was shown.
     */
    private final Set<String> mLoadingReasons = new HashSet<>();
    private ObjectAnimator mLoadingRingAnimator = null;
    /**
     * Set only when stopPreviewSafely actually stopped a running preview; onStart reads it to
     * decide whether to schedule a resume.
     */
    private boolean mNeedResumePreview = false;

    private boolean mIsForeground = false;
    /**
     * The tag and attempt count are reset by startPreviewSafely each time a resume is scheduled.
     */
    private String mResumePreviewTag = "";
    private int mResumePreviewAttempt = 0;

    // 设置面板
    @BindView(R.id.rl_setup_panel)
    public RelativeLayout mSetupPanelLayout;
    // 笔记设置页面
    @BindView(R.id.rl_note_panel)
    public RelativeLayout mNotePanelLayout;

    // 照片预览页面
    @BindView(R.id.picture_view)
    public PictureView mPictureView;

    // 画笔绘制视图
    @BindView(R.id.draw_view)
    public openGLView mDrawView;

    // UVC PU 处理线程
    private Handler mUvcPuHandler;
    private HandlerThread mUvcPuThread;

    // 当前活动画笔
    private Pen mActivePen = null;

    /**
     * While true, restartUsbMonitor does nothing. handleUsbGone clears it so a lost device cannot
     * leave it stuck.
     */
    private boolean mIsSwitchingResolution = false;
    /**
     * Cleared on every onStart.
     */
    private boolean mIsSelectingImage = false;

    // 对比教学模式下的画笔列表
    private List<Pen> mCmpTeachPenList = new ArrayList<>();

    // 进入后台的时间戳：用于判断长时间后台回到前台时是否需要重建 USB 监听
    private long mBackgroundAtMs = 0L;

    // 性能快照定时器：定期写入日志
    private final Runnable mPerfLogRunnable = new Runnable() {
        // Reposts itself after running, so it repeats every 30 seconds until onStop or onDestroy
        // removes it. onStart posts the first run 30 seconds after start.
        @Override
        public void run() {
            // 写入心跳
            AppExitState.heartbeat(USBCameraActivity.this);

            logPerf("periodic");
            // 输出 native 诊断信息
            logNativeDiag("periodic");

            // 每 30 秒输出一次
            mHandler.postDelayed(this, 30_000L);
        }
    };

    /**
     * Reset to zero when the USB device goes away.
     */
    private int mPermissionRetryCount = 0;

    /**
     * Each call re-arms the 15 second timeout, so it counts from the latest show. Example:
     * show("a") at 0 s and show("b") at 10 s move the timeout to 25 s. Only the call that makes
     * the layout visible starts the spin and writes the log.
     */
    private void showLoadingRing(String reason) {
        try {
            // Returning before the add means no reason is recorded while the layout is unbound.
            if (mLoadingRingLayout == null) return;
            mLoadingReasons.add(reason);

            // 15 秒超时兜底
            mHandler.removeCallbacks(mLoadingTimeoutRunnable);
            mHandler.postDelayed(mLoadingTimeoutRunnable, 15_000L);

            if (mLoadingRingLayout.getVisibility() != View.VISIBLE) {
                mLoadingRingLayout.setVisibility(View.VISIBLE);
                startLoadingRingAnimation();
                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "loading ring show: " + reason);
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "show loading ring failed", t);
        }
    }

    /**
     * The ring hides only when the last reason is gone. Example: show "a", show "b", hide "a"
     * keeps it visible; hide "b" then hides it. A hide while the set is already empty still runs
     * hideLoadingRingNow.
     */
    private void hideLoadingRing(String reason) {
        try {
            if (mLoadingReasons.remove(reason)) {
                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "loading ring hide: " + reason);
            }
            if (mLoadingReasons.isEmpty()) {
                hideLoadingRingNow();
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "hide loading ring failed", t);
        }
    }

    private void hideAllLoadingRing() {
        try {
            // Returns early when no reason is held and the layout is already hidden, so a
            // redundant call skips the teardown work.
            if (mLoadingReasons.isEmpty()
                    && (mLoadingRingLayout == null || mLoadingRingLayout.getVisibility() != View.VISIBLE)) {
                return;
            }
            mLoadingReasons.clear();
            hideLoadingRingNow();
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "hide all loading ring failed", t);
        }
    }

    /**
     * Cancels the timeout and hides the view but leaves mLoadingReasons alone. Callers reach it
     * only after the set is empty or cleared, so later shows start clean.
     */
    private void hideLoadingRingNow() {
        try {
            mHandler.removeCallbacks(mLoadingTimeoutRunnable);
            if (mLoadingRingLayout != null) {
                mLoadingRingLayout.setVisibility(View.GONE);
            }
            stopLoadingRingAnimation();
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "hide loading ring now failed", t);
        }
    }

    /**
     * Stopping first means a second show can never leave two animators rotating the same view.
     */
    private void startLoadingRingAnimation() {
        try {
            stopLoadingRingAnimation();
            if (mLoadingRingView == null) return;

            // One full turn per second, repeated without end; the linear interpolator keeps the
            // speed constant, so the loop has no visible pause at the seam.
            mLoadingRingAnimator = ObjectAnimator.ofFloat(mLoadingRingView, View.ROTATION, 0f, 360f);
            mLoadingRingAnimator.setDuration(1000L);
            mLoadingRingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mLoadingRingAnimator.setInterpolator(new LinearInterpolator());
            mLoadingRingAnimator.start();
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "start loading ring animation failed", t);
        }
    }

    private void stopLoadingRingAnimation() {
        try {
            if (mLoadingRingAnimator != null) {
                mLoadingRingAnimator.cancel();
                mLoadingRingAnimator = null;
            }
            if (mLoadingRingView != null) {
                // Resetting rotation to 0 makes the next show start from an upright ring rather
                // than the angle where it stopped.
                mLoadingRingView.setRotation(0f);
                mLoadingRingView.clearAnimation();
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "stop loading ring animation failed", t);
        }
    }

    private void watchFirstFrameToHideLoading() {
        watchFirstFrameToHideLoading(0L);
    }

    /**
     * Removing any pending run first means repeated calls never stack up. A zero or negative delay
     * runs the task at once on the calling thread, not through the view's queue.
     */
    private void watchFirstFrameToHideLoading(long delayMs) {
        try {
            if (mCameraView == null) return;
            mCameraView.removeCallbacks(mWatchFirstFrameTask);
            if (delayMs > 0) {
                mCameraView.postDelayed(mWatchFirstFrameTask, delayMs);
            } else {
                mWatchFirstFrameTask.run();
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "watch first frame failed", t);
        }
    }

    /**
     * Does nothing unless the preview is running. The resume flag is set before stopPreview, so it
     * stays set even if the stop call throws.
     */
    private void stopPreviewSafely(String reason) {
        try {
            if (mCameraHelper != null && mCameraHelper.isPreviewing()) {
                mNeedResumePreview = true;
                mCameraHelper.stopPreview();
                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "stop preview: " + reason);
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "stop preview failed: " + reason, t);
        }
    }

    /**
     * Tears down camera state when the USB device is lost. Each risky step has its own try block,
     * so a failure in one step does not skip the cleanup after it.
     */
    private void handleUsbGone(String reason) {
        try {
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "handle USB gone: " + reason);

            // 0) 重置冻结状态
            resetFreezeState();

            // 1) 停预览
            stopPreviewSafely("usb gone: " + reason);

            // 2) 主动关闭相机
            try {
                // Closed after the preview is stopped, so the stream ends before the device handle
                // is released.
                if (mCameraHelper != null) {
                    mCameraHelper.closeCamera();
                }
            } catch (Throwable t) {
                Log.w("USBCameraActivity", "closeCamera on usb gone failed", t);
            }

            // 3) 暂停绘制视图并清空画笔
            if (mDrawView != null) {
                try {
                    // Pauses the drawing view before the pens are cleared.
                    mDrawView.onPause();
                } catch (Throwable t) {
                    /* ignore */
                }
                try {
                    clearPen();
                } catch (Throwable t) {
                    /* ignore */
                }
            }

            // 4) 隐藏 Loading（如果正在显示）
            try {
                // Drops every loading reason at once, because the operations that raised them
                // cannot finish without the device.
                hideAllLoadingRing();
            } catch (Throwable ignored) {
            }

            // 5) 重置分辨率切换标志
            mIsSwitchingResolution = false;

            // 6) 清理权限重试计数、请求标志与设备名
            mPermissionRetryCount = 0;
            // isRequest and the device name are reset so a later attach is handled as a fresh
            // connection.
            isRequest = false;
            mConnectedDevName = "";

            // 输出诊断信息
            logNativeDiag("usb-gone");

            // 7) UI 提示
            showShortMsgOnThread(reason);
            // Logged last, so the log shows whether teardown reached the end.
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "USB gone handled: " + reason);
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "handleUsbGone failed: " + reason, t);
            // The failure also goes to the file log so it can be matched with the earlier "handle
            // USB gone" entry.
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "handleUsbGone failed(" + reason + "): " + t);
        }
    }

    /**
     * Writes the native stream diagnostic and the USB topology as one NATIVE line tagged with the
     * caller's reason. On failure it logs that diagnostics are unavailable, and the inner catch
     * means this method never throws.
     */
    private void logNativeDiag(String tag) {
        try {
            String diag = UVCCamera.getStreamDiag();
            FileLogger.getInstance(USBCameraActivity.this).log("NATIVE", "[" + tag + "] " + diag + " | " + DeviceInfo.usbTopology(this));
        } catch (Throwable t) {
            try {
                FileLogger.getInstance(USBCameraActivity.this).log("NATIVE", "[" + tag + "] diag unavailable: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Rebuilds the USB monitor by unregistering and registering again, which gives attach events a
     * new chance to fire. It is skipped while a resolution switch is in progress, and isRequest is
     * cleared first so a new permission request can follow.
     */
    private void restartUsbMonitor(String reason) {
        try {
            if (mCameraHelper == null) return;
            if (mIsSwitchingResolution) {
                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "skip restart usb monitor: resolution switching (" + reason + ")");
                return;
            }
            isRequest = false;
            // 重新注册 USB 监听
            mCameraHelper.unregisterUSB();
            mCameraHelper.registerUSB();
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "restart usb monitor: " + reason);
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "restart usb monitor failed: " + reason, t);
        }
    }

    /**
     * Does not start the preview itself. It records the tag, resets the attempt count and replaces
     * any pending resume, so only the latest request runs after delayMs.
     */
    private void startPreviewSafely(String tag, long delayMs) {
        mResumePreviewTag = tag;
        mResumePreviewAttempt = 0;
        mHandler.removeCallbacks(mResumePreviewRunnable);
        mHandler.postDelayed(mResumePreviewRunnable, delayMs);
    }

    /**
     * Activity可见性转变
     */
    @Override
    protected void onStart() {
        // Order matters: warm-up and freeze reset come first, then pen restore, permission, USB
        // registration, background check, worker thread, periodic logging, and last the preview
        // resume.
        super.onStart();
        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "onStart()");

        startLaunchWarmup();

        // 重置冻结状态
        resetFreezeState();

        if (!isCompareTeachMode()) {
            // The camera pen is restored only outside compare-teach mode and only when no photo
            // preview is on screen.
            if (mPictureView == null || mPictureView.getVisibility() != View.VISIBLE) restoreCameraPen();
        }

        // 检查并申请运行时权限
        boolean granted = Permission.isPermissionGranted(this);
        // granted was read before this call, so registration below uses the permission state at
        // entry. A grant given through a prompt started here does not register the monitor in this
        // pass.
        Permission.checkPermission(this);

        // 只在运行时权限已通过的情况下注册 USB。
        if (mCameraHelper != null && granted) {
            mCameraHelper.registerUSB();
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "register USB monitor on start (runtime already granted)");
        }

        // Zero when the app was never backgrounded. Example: onStop at 100000 ms and onStart at
        // 175000 ms gives 75000, which is over 60000, so the monitor restarts with reason "long
        // background 75s".
        long bgMs = mBackgroundAtMs > 0 ? (SystemClock.elapsedRealtime() - mBackgroundAtMs) : 0L;
        if (bgMs > 60_000L) {
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "long background detected: " + (bgMs / 1000) + "s");
            restartUsbMonitor("long background " + (bgMs / 1000) + "s");
        }
        // Cleared so a later onStart without an onStop between them does not see a long background
        // again.
        mBackgroundAtMs = 0L;
        mIsSelectingImage = false;

        // 启动 UVC PU 处理线程
        startUvcPuHandler();

        // 开启性能快照的日志打印
        mHandler.removeCallbacks(mPerfLogRunnable);
        // Remove before post keeps a single chain of periodic logging.
        mHandler.postDelayed(mPerfLogRunnable, 30_000L);

        if (mNeedResumePreview) {
            // 先显示 loading，再延迟恢复预览
            showLoadingRing("resume");
            // The ring shows first, then the resume runs 800 ms later.
            startPreviewSafely("onStart", 800L);
        }
    }

    /**
     * 界面可被互动
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Read elsewhere to tell whether the activity is in the foreground.
        mIsForeground = true;

        // Broadcast
        IntentFilter intentFilter = new IntentFilter("HTD_USB_CAMERA_ACTION_UPDATE");
        intentFilter.addAction("HTD_USB_CAMERA_RECORDING_ERROR");
        // Registered here and unregistered in onPause, so the pair stays balanced across resume
        // and pause.
        registerReceiver(mRecUIReceiver, intentFilter);

        // The drawing view follows the activity's resume and pause.
        mDrawView.onResume();

        if (!isCompareTeachMode()) {
            if (mPictureView == null || mPictureView.getVisibility() != View.VISIBLE) restoreCameraPen();
        }

        // Only logs; USB registration on permission happens in onStart.
        if (Permission.isPermissionGranted(this)) {
            Log.i("PERMISSION", "请求权限成功");
        }
    }

    /**
     * 界面失去焦点
     */
    @Override
    protected void onPause() {
        super.onPause();

        mIsForeground = false;
        // Marked as background before the receiver is removed.
        mDrawView.onPause();

        // Broadcast
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(mRecUIReceiver);
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "unregister record receiver failed", t);
        }
    }

    /**
     * UI界面不可见
     */
    @Override
    protected void onStop() {
        // stopPreviewSafely below sets mNeedResumePreview when a preview was running, and that is
        // how the next onStart knows to resume it.
        super.onStop();
        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "onStop() unregister USB monitor");

        // 停止uvcPU线程
        stopUvcPuHandler();

        // 停止性能快照的日志打印
        mHandler.removeCallbacks(mPerfLogRunnable);

        // 关闭分辨率弹窗
        dismissResolutionPopup();

        // 停止 UVC 预览
        stopPreviewSafely("onStop");

        // 记录进入后台的时刻
        mBackgroundAtMs = SystemClock.elapsedRealtime();

        // 解除 USB 监听
        if (mCameraHelper != null) {
            try {
                // Paired with registerUSB in onStart; a failure is logged and the rest of onStop
                // still completes.
                mCameraHelper.unregisterUSB();
            } catch (Exception e) {
                Log.e("USBCameraActivity", "unregister usb on onStop failed", e);
            }
        }
    }

    /**
     * Activity界面选项菜单
     *
     * @param menu 选项菜单
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu.
        getMenuInflater().inflate(R.menu.main_toobar, menu);
        return true;
    }

    /**
     * 用于释放资源
     */
    @Override
    protected void onDestroy() {
        // The clean-exit mark and note are written first, so they are recorded even if later
        // teardown fails.
        Log.d("USBCameraActivity", "onDestroy():=====in=====");

        //记录退出日志
        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "App destroy");

        // 标记APP不是意外退出
        AppExitState.markCleanExit(USBCameraActivity.this);
        // 写入笔记标记
        note("App destroy");

        // 清理PictureView
        clearMainPhotoView();

        // 关闭弹窗与保存对话框
        dismissResolutionPopup();
        dismissAboutPopup();
        closeSaveDialog();

        // 解除视图回调
        try {
            if (mUVCCameraView != null) {
                // Clearing the callback stops surface events from reaching this activity during
                // teardown.
                mUVCCameraView.setCallback(null);
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "clear camera view callback failed", t);
        }

        // 解绑屏幕状态广播
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(mScreenStateReceiver);
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "unregister screen state receiver failed", t);
        }

        // 清理 Handler 任务
        mHandler.removeCallbacksAndMessages(null);
        // Handler tasks are removed and the PU handler is stopped before the thread is quit.
        stopUvcPuHandler();

        // 清理线程
        if (mUvcPuThread != null) {
            try {
                // quitSafely lets messages already due finish, then ends the looper; the fields
                // are nulled so nothing posts to it later.
                mUvcPuThread.quitSafely();
            } catch (Throwable ignored) {
            }
            mUvcPuThread = null;
            mUvcPuHandler = null;
        }

        try {
            clearCmpTeachPhotoList();
        } catch (Exception e) {
            Log.w("USBCameraActivity", "clear compare photo list on destroy failed", e);
        }

        // 主动清空画笔数据
        try {
            // Each compare-teach pen is cleared before the list is emptied, and the active pen is
            // cleared last.
            if (mCmpTeachPenList != null) {
                for (Pen p : mCmpTeachPenList) {
                    if (p != null) p.Clear();
                }
                mCmpTeachPenList.clear();
            }
            if (mActivePen != null) {
                mActivePen.Clear();
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "clear pen data on destroy failed", t);
        }

        // super.onDestroy runs before the file release, the camera helper release and photo
        // deletion.
        super.onDestroy();

        FileUtils.releaseFile();

        // 释放 UVCCameraHelper
        if (mCameraHelper != null) {
            try {
                // A failed release is logged so deletePhotos still runs.
                mCameraHelper.release();
            } catch (Exception e) {
                Log.e("USBCameraActivity", "release camera helper failed", e);
            }
        }

        deletePhotos();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // The trim level is logged before the perf snapshot so both entries can be matched.
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "onTrimMemory level=" + level);
        } catch (Exception ignored) {
        }
        logPerf("onTrimMemory level=" + level);
        // 按内存紧张程度释放 Glide 缓存
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_COMPLETE) {
            try {
                // Levels from TRIM_MEMORY_RUNNING_CRITICAL upward come here and drop Glide's whole
                // memory cache.
                Glide.get(this).clearMemory();
            } catch (Exception e) {
                Log.w("USBCameraActivity", "glide clearMemory failed", e);
            }
        } else if (level >= TRIM_MEMORY_BACKGROUND) {
            try {
                Glide.get(this).trimMemory(level);
            } catch (Exception e) {
                Log.w("USBCameraActivity", "glide trimMemory failed", e);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "onLowMemory");
        try {
            // On low memory the Glide memory cache is cleared in full.
            Glide.get(this).clearMemory();
        } catch (Exception e) {
            Log.w("USBCameraActivity", "glide clearMemory failed", e);
        }
    }

    /**
     * 短消息弹窗提示
     *
     * @param msg 消息
     */
    private void showShortMsg(String msg) {
        // LENGTH_SHORT = 0    2000
        // LENGTH_LONG = 1     3500
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 照片预览视图
     *
     * @param filePath 照片路径
     */
    private void showPhotoInMainView(String filePath) {
        // Same as the two-argument form, with no continuation.
        showPhotoInMainView(filePath, null);
    }

    // 主图刷新异步加载完成后回调
    private void showPhotoInMainView(String filePath, Runnable afterShown) {
        // afterShown runs from the loader's completion callback. If the load call throws, it runs
        // directly so the caller's continuation is not lost.
        try {
            // 异步加载
            BitmapLoader.loadFullAsync(mPictureView, filePath, new Runnable() {
                @Override
                public void run() {
                    note("Show photo in main view: " + filePath);
                    if (afterShown != null) afterShown.run();
                }
            });
        } catch (Throwable t) {
            Log.e("USBCameraActivity", "show photo in main view failed", t);
            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "Show photo in main view failed: " + filePath + " : " + t);

            if (afterShown != null) afterShown.run();
        }
    }

    private void clearMainPhotoView() {
        try {
            // The pending Glide request is cleared before the drawable is nulled, so a late load
            // cannot paint the old photo back.
            Glide.with(this).clear(mPictureView);
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "glide clear picture view failed", t);
        }
        try {
            mPictureView.setImageDrawable(null);
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "clear picture view failed", t);
        }
    }

    private void note(String msg) {
        try {
            // Exceptions are swallowed, so a logging fault never interrupts the caller.
            FileLogger.getInstance(USBCameraActivity.this).note(msg);
        } catch (Exception ignored) {
        }
    }

    private void logPerf(String reason) {
        try {
            // Combines the caller's reason with a PerfStats snapshot in one PERF line.
            FileLogger.getInstance(USBCameraActivity.this).log("PERF", reason + " | " + PerfStats.snapshot(USBCameraActivity.this));
        } catch (Exception e) {
            //ignore.
        }
    }

    private void showShortMsgOnThread(final String msg) {
        // Posts to the UI thread so handleUsbGone and other non-UI callers can show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShortMsg(msg);
            }
        });
    }

    /**
     * 实现接口 CameraDialog.CameraDialogParent
     * CameraDialog.CameraDialogParent 直接获取一个 USBMonitor
     *
     * @return UVC设备连接监视器.UVC设备连接辅助器里面包含
     */
    @Override
    public USBMonitor getUSBMonitor() {
        // Hands CameraDialog the monitor held by the camera helper.
        return mCameraHelper.getUSBMonitor();
    }

    /**
     * 实现接口 CameraDialog.CameraDialogParent
     * 用户权限
     *
     * @param canceled 是否取消操作
     */
    @Override
    public void onDialogResult(boolean canceled) {
        // Only a cancel gives feedback; an accepted result shows nothing.
        if (canceled) {
            showShortMsg("取消操作");
        }
    }

    /**
     * Compares the name with the live device list. A null name, a missing UsbManager or any
     * failure gives false.
     */
    private boolean isUsbDeviceStillPresent(String deviceName) {
        if (deviceName == null) return false;
        try {
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
            if (usbManager == null) return false;
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (d != null && deviceName.equals(d.getDeviceName())) return true;
            }
            return false;
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "check usb device presence failed", t);
            return false;
        }
    }

    /**
     * 相机是否已经打开
     *
     * @return 是/否
     */
    public boolean isCameraOpened() {
        // False when the helper is null, so callers need no null check.
        return mCameraHelper != null && mCameraHelper.isCameraOpened();
    }

    /**
     * Asks for permission on the matched camera and arms a 10 second watchdog, re-armed on each
     * call. If no matching device exists, isRequest is cleared so a later attempt can run.
     */
    private void requestCameraPermission() {
        try {
            if (mCameraHelper == null) {
                return;
            }
            USBMonitor monitor = mCameraHelper.getUSBMonitor();
            if (monitor == null) {
                return;
            }

            UsbDevice cameraDevice = findTargetCameraDevice();
            if (null == cameraDevice) {
                isRequest = false;
                return;
            }

            monitor.requestPermission(cameraDevice);

            // 发起 requestPermission 后启动看门狗，10 秒兜底
            mHandler.removeCallbacks(mPermissionWatchdogRunnable);
            mHandler.postDelayed(mPermissionWatchdogRunnable, 10_000L);

        } catch (Throwable t) {
            Log.w("USBCameraActivity", "request camera permission failed", t);
        }
    }

    /**
     * Returns the first device whose product ID equals the constant. getDeviceList returns a
     * HashMap, so with several matching devices the one chosen is not fixed. Any failure gives
     * null.
     */
    private UsbDevice findTargetCameraDevice() {
        try {
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
            if (usbManager == null) return null;

            for (UsbDevice cameraDevice : usbManager.getDeviceList().values()) {
                if (null == cameraDevice) continue;
                // 按目标摄像头的 PID 匹配第一个设备
                if (cameraDevice.getProductId() == 4370) {
                    return cameraDevice;
                }
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "find target camera device failed", t);
        }
        return null;
    }

    /**
     * 相机预览视图
     *
     * @param cameraViewInterface UVC相机视图
     * @param surface             相机图像输出的目标 Surface
     */
    @Override
    public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {
        // Starts the preview only when the camera is open and not already previewing, so a surface
        // recreated during a running preview is not started twice. Watching for the first frame
        // runs either way.
        if (!mCameraHelper.isPreviewing() && isCameraOpened()) {
            mCameraHelper.startPreview(mUVCCameraView);
        }

        watchFirstFrameToHideLoading();
    }

    /**
     * 关闭相机预览
     *
     * @param cameraViewInterface UVC相机视图
     * @param surface             相机图像输出的目标 Surface
     */
    @Override
    public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {
        // Stops only a running preview on an open camera.
        if (mCameraHelper.isPreviewing() && isCameraOpened()) {
            mCameraHelper.stopPreview();
        }
    }

    /**
     * 退出APP
     *
     * @param view 退出按钮
     */
    public void onBtnExitClick(View view) {
        // Panels are hidden before finish so none stays open during teardown.
        hideAllToolPanel();
        finish();
    }

    /**
     * 复制日志
     *
     * @param view 日志。
     */
    public void onLogClick(View view) {
        // Copies the current log text as plain text to the system clipboard.
        Toast.makeText(USBCameraActivity.this, "LOG内容已复制", Toast.LENGTH_LONG).show();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", mLogText.getText().toString()));
    }

    /**
     * 启动设置面板
     *
     * @param view 设置按钮
     */
    public void onBtnSetupClick(View view) {
        // Closes the other tool panels, then toggles this one. Closing it also dismisses the
        // resolution popup.
        hideAllToolPanelExcept(0);

        if (mSetupPanelLayout.getVisibility() == View.VISIBLE) {
            mSetupPanelLayout.setVisibility(View.INVISIBLE);
            dismissResolutionPopup();
        } else {
            mSetupPanelLayout.setVisibility(View.VISIBLE);
        }
    }

    // ------ 画笔工具栏

    public void onBtnMoveClick(View view) {
        // Closes all panels and passes tool mode 0 to setToolMode.
        hideAllToolPanel();
        setToolMode(0);
    }

    public void onBtnMoveSelClick(View view) {
        // Only closes the panels; the tool mode is unchanged.
        hideAllToolPanel();
    }

    public void onBtnNoteClick(View view) {
        hideAllToolPanel();
        // Closes all panels and passes tool mode 1 to setToolMode.
        setToolMode(1);
    }

    public void onBtnNoteSelClick(View view) {
        // Closes every panel but this one, then toggles the note panel.
        hideAllToolPanelExcept(1);

        if (mNotePanelLayout.getVisibility() == View.VISIBLE) {
            mNotePanelLayout.setVisibility(View.INVISIBLE);
        } else {
            mNotePanelLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onBtnEraserClick(View view) {
        hideAllToolPanel();
        // Closes all panels and passes tool mode 2 to setToolMode.
        setToolMode(2);
    }
}
