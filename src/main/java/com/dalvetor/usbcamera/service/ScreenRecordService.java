/*
 * Records the device screen to an MP4 file as a foreground service, with a small overlay that
 * shows elapsed time. onCreate gets the projection manager, creates the MediaRecorder, fits the
 * capture size to the screen, posts the notification and adds the overlay. onStartCommand takes
 * the projection consent result from its extras and prepares the recorder. It then mirrors the
 * screen through a VirtualDisplay onto the recorder's input surface, starts recording and starts a
 * one-second timer on the main looper. Any failure on that path goes through stopSelfWithError,
 * which broadcasts the message and stops the service. onDestroy then releases each resource in
 * turn, tolerating ones that were never acquired.
 */
package com.dalvetor.usbcamera.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.PerfStats;
import com.dalvetor.usbcamera.view.USBCameraActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录屏服务：
 * - 前台服务 + 透明覆盖计时器
 * - MediaRecorder/VirtualDisplay 内联实现
 * - 生命周期安全防护：初始化失败停止 Service、onDestroy 幂等释放
 */
public class ScreenRecordService extends Service {
    private static final String TAG = "ScreenRecordService";
    /**
     * These caps are only the starting capture size. onCreate shrinks them to the screen, and
     * initRecorder may later replace them with the chosen profile's frame size.
     */
    private static final int SCREEN_RECORD_WIDTH_MAX = 1920;
    private static final int SCREEN_RECORD_HEIGHT_MAX = 1080;

    /** 错误广播 Action（供 USBCameraActivity 监听并重置录屏 UI 状态） */
    public static final String ACTION_RECORDING_ERROR = "HTD_USB_CAMERA_RECORDING_ERROR";
    /** 错误广播 Extra：错误信息描述 */
    public static final String EXTRA_ERROR_MSG = "error_msg";

    private MediaProjectionManager mMediaProjectManager;
    private MediaProjection mMediaProject;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Stays empty until initRecorder builds a path, so scanOutputFile skips scanning when setup
     * failed before that point.
     */
    private String mOutputFilePath = "";
    private int mWidth = SCREEN_RECORD_WIDTH_MAX;
    private int mHeight = SCREEN_RECORD_HEIGHT_MAX;
    /**
     * Screen density in dpi, passed to createVirtualDisplay.
     */
    private int mDip = 0;
    /**
     * Set only after start() returns. releaseRecorder checks it because calling stop() on a
     * recorder that never started throws.
     */
    private boolean mRecorderStarted = false;

    // ===== Floating timer =====
    private View mFloatingView;
    private WindowManager mWinManager;
    private TextView mTimeTextView;
    private ImageView mRecImgView;
    /**
     * Flipped on every tick so the REC icon blinks once per second.
     */
    private boolean bHideRecImgView;
    private Handler mUpdateHandle;
    /**
     * True only after addView succeeded, so removeFloatingView never removes a view the
     * WindowManager does not hold.
     */
    private boolean mIsFloatingViewAdded = false;

    /** 录屏开始时间戳（用于记录录屏时长） */
    private long mRecordStartMs = 0;

    /**
     * Elapsed seconds, counted by ticks rather than by the clock. Each tick raises it before
     * formatting, so the first tick shows 00:00:01.
     */
    private int mTimeTotalSec;

    /**
     * Runs on the main looper and reposts itself every 1000 ms. The chain ends when stopTimer
     * removes pending callbacks and nulls the handler.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimeTextView();
            // 每 30 秒记录一次状态，方便事后从日志看录屏稳定性
            if (mTimeTotalSec % 30 == 0) {
                FileLogger.getInstance(getApplicationContext()).log("ScreenRecord",
                        "recording running: " + mTimeTotalSec + "s | " + PerfStats.snapshot(getApplicationContext()));
            }
            // If stopTimer has already nulled the handler, the tick does not repost and the loop
            // ends.
            if (mUpdateHandle != null) {
                mUpdateHandle.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate():======in======");
        mMediaProjectManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Created here but configured only in initRecorder. onDestroy releases it even when
        // recording never began.
        mMediaRecorder = new MediaRecorder();

        // Get actual screen density from DisplayMetrics
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDip = dm.densityDpi;

        // Both dimensions are replaced together when either one is smaller. For example, a
        // 1080x2340 portrait screen gives 1080x2340, because 1080 < 1920, even though 2340 exceeds
        // the height cap.
        if (dm.widthPixels < mWidth || dm.heightPixels < mHeight) {
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;
        }

        // startForeground is called in onCreate()
        Notification notification = buildNotification();
        // buildNotification returns null below Android O, so on those versions the service never
        // enters the foreground state.
        if (notification != null) {
            startForeground(1, notification);
        }

        // Create floating timer overlay (non-fatal if it fails)
        createFloatingView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand():======in======");
        // Without an intent there is no consent result, so recording cannot start.
        if (intent == null) {
            stopSelfWithError("录屏参数为空");
            return START_NOT_STICKY;
        }
        // "code" and "data" carry the result of the projection consent activity. The default 0 is
        // not RESULT_OK (-1), so a missing code counts as cancelled.
        int resultCode = intent.getIntExtra("code", 0);
        Intent data = intent.getParcelableExtra("data");

        if (resultCode != Activity.RESULT_OK || data == null) {
            stopSelfWithError("录屏授权被取消");
            return START_NOT_STICKY;
        }

        // 初始化 MediaRecorder（失败时无法录屏，停止 Service 避免空转）
        try {
            // The recorder must be prepared before getSurface() is called. With the SURFACE video
            // source, the input surface exists only after prepare().
            initRecorder();
        } catch (Exception e) {
            Log.e(TAG, "initRecorder failed", e);
            stopSelfWithError("初始化录屏失败：" + e.getMessage());
            return START_NOT_STICKY;
        }

        // Returns a projection only for a consent result that is valid and granted.
        mMediaProject = mMediaProjectManager.getMediaProjection(resultCode, data);
        if (mMediaProject == null) {
            // 返回 null MediaProjection 时走统一的错误流程
            stopSelfWithError("获取 MediaProjection 失败");
            return START_NOT_STICKY;
        }

        try {
            // Mirrors the screen at mWidth x mHeight, which by now may be the profile's frame
            // size. The virtual display feeds frames straight into the encoder surface.
            mVirtualDisplay = mMediaProject.createVirtualDisplay("ScreenRecorder",
                    mWidth, mHeight, mDip,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mMediaRecorder.getSurface(), null, null);
            // Recording starts only after the display is bound. If either step throws,
            // mRecorderStarted stays false and onDestroy skips stop().
            mMediaRecorder.start();
            mRecorderStarted = true;
        } catch (Exception e) {
            Log.e(TAG, "start recording failed", e);
            stopSelfWithError("开始录屏失败：" + e.getMessage());
            return START_NOT_STICKY;
        }

        // Left at 0 on every failure path, so onDestroy then logs a duration of 0.
        mRecordStartMs = System.currentTimeMillis();
        FileLogger.getInstance(getApplicationContext()).log("ScreenRecord",
                "recording started: " + mWidth + "x" + mHeight + " | " + PerfStats.snapshot(getApplicationContext()));

        // Start update timer in a Handler
        setupTimerUpdate();
        // NOT_STICKY because a restart without a fresh consent intent could not record.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For example, if recording started at time T and the service is destroyed at T+95500 ms,
        // the integer division gives 95 s.
        long recordingDurationSec = mRecordStartMs > 0
                ? (System.currentTimeMillis() - mRecordStartMs) / 1000 : 0;
        FileLogger.getInstance(getApplicationContext()).log("ScreenRecord",
                "recording stopped: duration=" + recordingDurationSec + "s | before-release " + PerfStats.snapshot(getApplicationContext()));
        // The recorder is stopped first so the file is finalized while its input display still
        // exists. The display and the projection are torn down after it.
        releaseRecorder();
        releaseVirtualDisplay();
        releaseMediaProjection();
        stopTimer();
        removeFloatingView();
        // Scanning runs after release so the media index sees the finished file.
        scanOutputFile();

        // 成员引用全部置 null，切断与 Service 实例的强引用链
        mFloatingView = null;
        mRecImgView = null;
        mTimeTextView = null;
        mWinManager = null;
        mMediaProjectManager = null;
        FileLogger.getInstance(getApplicationContext()).log("ScreenRecord",
                "recording released: after-release " + PerfStats.snapshot(getApplicationContext()));
    }

    // ===== Floating window creation =====
    private void createFloatingView() {
        try {
            mWinManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // The parent is null because the WindowManager becomes the view's parent in addView.
            mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_scr_record_floating, null);

            mRecImgView = mFloatingView.findViewById(R.id.iv_rec_icon);
            mTimeTextView = mFloatingView.findViewById(R.id.tv_rec_time);

            // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath. TRANSLUCENT lets the
            // overlay blend with the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Anchored at the top-left corner, 60 px down.
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 0;
            params.y = 60;
            if (mWinManager != null && mFloatingView != null) {
                // addView throws when the overlay window cannot be added, for example without the
                // overlay permission. The catch absorbs this, so recording continues without a
                // timer.
                mWinManager.addView(mFloatingView, params);
                mIsFloatingViewAdded = true;
            }
        } catch (Exception e) {
            // 悬浮窗添加失败不影响录屏本身，后续 removeFloatingView 会因 mIsFloatingViewAdded=false 跳过
            Log.e(TAG, "createFloatingView failed", e);
            mIsFloatingViewAdded = false;
        }
    }

    // ===== Timer update via Handler =====
    private void setupTimerUpdate() {
        try {
            // Uses the main looper because each tick updates views.
            mUpdateHandle = new Handler(Looper.getMainLooper());
            // Resets the count and the blink state so every recording starts from zero with the
            // icon visible.
            mTimeTotalSec = 0;
            bHideRecImgView = false;
            mUpdateHandle.post(mUpdateRunnable);
        } catch (Exception e) {
            Log.e(TAG, "setupTimerUpdate failed", e);
        }
    }

    // ===== Timer text update =====
    private void updateTimeTextView() {
        // With no overlay the tick returns early, so the count does not advance.
        if (mTimeTextView == null) return;
        mTimeTotalSec++;
        int seconds = mTimeTotalSec % 60;
        // For example, 3725 s gives seconds 3725%60=5, minutes 62%60=2 and hours 1, shown as
        // 01:02:05.
        int minutes = mTimeTotalSec / 60 % 60;
        int hours = mTimeTotalSec / 60 / 60;
        String time = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        mTimeTextView.setText(time);
        // The icon is hidden on odd seconds and shown on even ones.
        bHideRecImgView = !bHideRecImgView;
        if (mRecImgView != null) {
            mRecImgView.setVisibility(bHideRecImgView ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // ===== Window type for API compat =====
    private int getWindowType() {
        // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Follows the MediaRecorder state order: sources first, then setProfile, output file and
     * orientation, then prepare. Calling these out of order throws IllegalStateException.
     */
    private void initRecorder() throws Exception {
        CamcorderProfile profile = getBestProfile();
        if (profile == null) {
            throw new IllegalStateException("不支持录屏编码");
        }
        // A/V 独立设置：即使 setAudioSource(MIC) 抛异常，也继续设置 videoSource，录制无声视频
        try {
            // If the microphone source fails, only video is recorded and setup continues.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (Exception e) {
            Log.w(TAG, "setAudioSource failed, will record without audio", e);
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // setProfile applies the output format, encoders, frame size, frame rate and bitrates from
        // the chosen profile.
        mMediaRecorder.setProfile(profile);

        // 仅当 profile 能提供有效帧尺寸时才同步内部字段，否则保持现有值，避免 0x0 VirtualDisplay 创建失败
        if (profile.videoFrameWidth > 0 && profile.videoFrameHeight > 0) {
            mWidth = profile.videoFrameWidth;
            mHeight = profile.videoFrameHeight;
        }

        mOutputFilePath = createOutputFilePath();
        Log.d(TAG, "output file path:" + mOutputFilePath);
        // Receivers get the path before prepare() and start() run.
        broadcastPath();

        mMediaRecorder.setOutputFile(mOutputFilePath);
        // Rotation 0, so players show the frames as captured.
        mMediaRecorder.setOrientationHint(0);
        // `prepare()` 抛 IOException，透传给 onStartCommand 的 catch 处理
        try {
            // An IOException is logged and rethrown, so onStartCommand reports it through
            // stopSelfWithError.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare failed", e);
            throw e;
        }
    }

    /**
     * Tries 1080P, then 720P, 480P and HIGH, stopping at the first profile found. Each level has
     * its own try, so an exception skips only that level. Null means none could be read.
     */
    private CamcorderProfile getBestProfile() {
        CamcorderProfile profile = null;
        try {
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            }
        } catch (Exception e) {
            // hasProfile/get 抛异常时降级到下一个质量
            Log.w(TAG, "1080P profile unavailable", e);
        }
        try {
            if (profile == null && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            }
        } catch (Exception e) {
            Log.w(TAG, "720P profile unavailable", e);
        }
        try {
            if (profile == null && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            }
        } catch (Exception e) {
            Log.w(TAG, "480P profile unavailable", e);
        }
        try {
            if (profile == null && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
        } catch (Exception e) {
            Log.w(TAG, "HIGH profile unavailable", e);
        }
        // If all profiles are null, return null — caller reports the error
        return profile;
    }

    private String createOutputFilePath() {
        File dir = new File(getExternalFilesDir(null), "RecordVideos");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The timestamp has one-second resolution. Locale.US keeps the digits ASCII whatever the
        // device locale.
        String fileName = "SCR_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        return new File(dir, fileName).getAbsolutePath();
    }

    private Notification buildNotification() {
        PendingIntent pIntent;
        // FLAG_IMMUTABLE exists only from Android M, so older versions pass 0 flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, USBCameraActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, USBCameraActivity.class), 0);
        }
        // 前台服务通知：Android O 以下返回 null，不调用 startForeground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posts to the "screen_recorder_channel" channel, created here first; tapping the
            // notification opens USBCameraActivity.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("screen_recorder_channel", "Screen recording", NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(this, "screen_recorder_channel")
                    .setContentTitle("正在录屏")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pIntent)
                    .setOngoing(true)
                    .build();
        }
        return null;
    }

    private void broadcastPath() {
        Intent intent = new Intent(USBCameraActivity.INTENT_FILTER_ACTION_UPDATE);
        intent.putExtra(USBCameraActivity.INTENT_FILTER_EXTRA_REC_PATH, mOutputFilePath);
        sendBroadcast(intent);
    }

    /**
     * 初始化/启动录屏失败时的统一处理：广播 UI 提示 + 自身 stopSelf，
     * 避免 mMediaRecorder / mFloatingView 进入不一致状态时 Service 继续空转
     */
    private void stopSelfWithError(String message) {
        // The failure is logged with a performance snapshot before UI receivers are told to reset.
        FileLogger.getInstance(getApplicationContext()).log("ScreenRecord",
                "recording error: " + message + " | " + PerfStats.snapshot(getApplicationContext()));
        // 通知 UI 层重置录屏状态
        try {
            Intent errorIntent = new Intent(ACTION_RECORDING_ERROR);
            errorIntent.putExtra(EXTRA_ERROR_MSG, message);
            sendBroadcast(errorIntent);
        } catch (Exception e) {
            Log.e(TAG, "send error broadcast failed", e);
        }
        // stopSelf leads to onDestroy, which releases whatever was acquired before the failure.
        stopSelf();
    }

    private void releaseRecorder() {
        // The recorder is nulled at the end, so a second call returns here.
        if (mMediaRecorder == null) return;
        if (mRecorderStarted) {
            try {
                mMediaRecorder.stop();
            } catch (Throwable stopError) {
                Log.w(TAG, "MediaRecorder.stop failed", stopError);
            }
        }
        try {
            // reset() returns the recorder to its idle state before release() frees native
            // resources. Errors from either are ignored so teardown continues.
            mMediaRecorder.reset();
        } catch (Throwable resetError) {
            // reset 可能抛 IllegalStateException，忽略
        }
        try {
            mMediaRecorder.release();
        } catch (Throwable releaseError) {
            // release 可能抛 IllegalStateException，统一吞掉
        }
        mMediaRecorder = null;
    }

    private void releaseVirtualDisplay() {
        if (mVirtualDisplay != null) {
            try {
                mVirtualDisplay.release();
            } catch (Throwable ignored) {
            }
            mVirtualDisplay = null;
        }
    }

    private void releaseMediaProjection() {
        if (mMediaProject != null) {
            try {
                mMediaProject.stop();
            } catch (Throwable ignored) {
            }
            mMediaProject = null;
        }
    }

    private void stopTimer() {
        if (mUpdateHandle != null) {
            try {
                // A null token removes every pending callback, including the self-reposting tick.
                mUpdateHandle.removeCallbacksAndMessages(null);
            } catch (Throwable ignored) {
            }
            mUpdateHandle = null;
        }
    }

    private void removeFloatingView() {
        // Requires all three conditions, so this is a no-op when the overlay was never added.
        if (mWinManager != null && mFloatingView != null && mIsFloatingViewAdded) {
            try {
                mWinManager.removeView(mFloatingView);
            } catch (Throwable ignored) {
                // 视图已脱离 WindowManager 时避免 onDestroy 抛异常
            }
            mIsFloatingViewAdded = false;
        }
    }

    private void scanOutputFile() {
        // 无论 Android 版本统一尝试扫描，让 MediaStore 立即索引录屏文件
        if (!TextUtils.isEmpty(mOutputFilePath)) {
            try {
                MediaScannerConnection.scanFile(this,
                        new String[]{mOutputFilePath}, null, null);
            } catch (Throwable ignored) {
                // 扫描失败不阻塞 onDestroy
            }
        }
    }

}
