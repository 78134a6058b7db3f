/*
 * Saves an annotated snapshot of the camera feed. A tap on the save button checks the camera and
 * pen state and records how view coordinates map onto the frame: the inverse texture transform,
 * the offset between the drawing and camera views, and the preview size. It then asks the UVC
 * helper to capture a frame into a cache file, and the capture callback hands that file to a
 * worker thread. The worker decodes the frame, recaptures up to twice if it looks partial or gray,
 * draws the pen strokes, rotates the image and writes a JPEG to the photo directory, then reports
 * the result on the UI thread. The mIsNoteSaving flag is cleared on every finish path and by a
 * ten-second timer, and it stops a second save from starting while one is running.
 */
package com.dalvetor.usbcamera.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.PerfStats;
import com.dalvetor.usbcamera.utils.PhotoDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

    @BindView(R.id.camera_view)
    public UVCCameraTextureView mCameraView;

    /**
     * The screen position of this view, compared with mCameraView's, gives the offset that is
     * passed along when strokes are drawn onto the captured frame.
     */
    @BindView(R.id.draw_view)
    public openGLView mDrawView;

    @BindView(R.id.rl_btn_note_save)
    public RelativeLayout mBtnNoteSaveLayout;

    @BindView(R.id.tv_note_save)
    public TextView mBtnNoteSaveTitle;

    /**
     * While this is null or the camera is not opened, the save path refuses to start; otherwise it
     * supplies the preview size and performs the capture.
     */
    private UVCCameraHelper mCameraHelper;
    /** 保存批注时对画面应用的旋转角度 */
    private int mCameraRotationDegrees = 0;

    /** 点击批注「保存」的时间戳，用于统计耗时 */
    private long mNoteSaveStartMs = 0L;

    /**
     * This is used only as the file extension; the worker always compresses the saved image as
     * JPEG.
     */
    private String currentPhotoFormat = "jpg";

    /**
     * A save needs this pen to be non-null with at least one recorded track.
     */
    private Pen mActivePen = null;

    /**
     * This is set only inside synchronized(this) after a check, so two quick taps cannot both
     * start a save; each success, failure or timeout path clears it.
     */
    private boolean mIsNoteSaving = false;

    /**
     * While this is true, save taps are dropped right after the tool panels are hidden.
     */
    private boolean mLaunchWarmupActive = false;

    /**
     * 批注：保存当前摄像头画面 + 已绘制的批注（画笔轨迹）一一对应合成。
     */
    public void onBtnNoteSaveClick(View v) {
        // The panels are hidden before any check, so they close even when the save is refused.
        hideAllToolPanel();
        if (mLaunchWarmupActive) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (mCameraHelper == null || !isCameraOpened()) {
            showShortMsg("摄像头未就绪，暂不能保存批注");
            return;
        }
        if (mCameraView.getVisibility() != View.VISIBLE) {
            showShortMsg("请在展台画面下保存批注");
            return;
        }
        if (mActivePen == null || mActivePen.GetTrackCount() <= 0) {
            showShortMsg("暂无批注内容");
            return;
        }

        // The test-and-set happens under the activity's monitor; a second tap that arrives while a
        // save is running returns here without touching the button.
        synchronized (this) {
            if (mIsNoteSaving) {
                return;
            }
            mIsNoteSaving = true;
        }

        // This highlights the button for the duration of the save, and resetNoteSaveButtonState
        // undoes it; styling errors never block the save.
        try {
            mBtnNoteSaveLayout.setSelected(true);
            mBtnNoteSaveTitle.setTextColor(getResources().getColor(R.color.WHITE));
        } catch (Exception ignored) { }

        // 取 TextureView 当前 Transform 矩阵的逆（不可逆时用单位矩阵），
        // 交给 drawPenOnFrame() 把批注画到截图帧坐标系里。
        Matrix invcvm = new Matrix();
        Matrix transform = new Matrix();
        mCameraView.getTransform(transform);
        if (!transform.invert(invcvm)) {
            invcvm.reset();
        }

        int[] camViewLocation = new int[2];
        int[] drawViewLocation = new int[2];
        mCameraView.getLocationOnScreen(camViewLocation);
        mDrawView.getLocationOnScreen(drawViewLocation);
        // The offset is the drawing view's position minus the camera view's position; for example,
        // a draw view at (100, 50) and a camera view at (40, 50) give xOffset 60 and yOffset 0.
        float xOffset = drawViewLocation[0] - camViewLocation[0];
        float yOffset = drawViewLocation[1] - camViewLocation[1];

        // The preview size is read now on the UI thread and handed to drawPenOnFrame together with
        // the decoded bitmap's own size, which is smaller when decoding had to downsample.
        int captureFrameWidth = mCameraHelper.getPreviewWidth();
        int captureFrameHeight = mCameraHelper.getPreviewHeight();

        File saveDir = PhotoDir.ensureForCapture(this);
        // When no storage directory is available, the flag is released here, before any capture or
        // timer is started.
        if (saveDir == null) {
            showShortMsg("存储目录不可用，请重试");
            mIsNoteSaving = false;
            return;
        }
        // The file name is the current epoch time in milliseconds followed by the format
        // extension.
        String fileName = String.valueOf(System.currentTimeMillis());
        final String notePath = saveDir.getPath() + "/" + fileName + "." + currentPhotoFormat;
        final Matrix finalInvcvm = invcvm;
        final float finalXOffset = xOffset;
        final float finalYOffset = yOffset;
        final int finalFrameWidth = captureFrameWidth;
        final int finalFrameHeight = captureFrameHeight;
        FileLogger.getInstance(this).log("USBCameraActivity", "Note save start: " + notePath + " (primary=" + PhotoDir.isPrimaryUsable() + ")");

        // This start time lets the worker report how long capture took, and it covers any retries
        // as well.
        mNoteSaveStartMs = SystemClock.elapsedRealtime();
        logPerf("Note save start");

        try {
            // This asks Glide to drop its caches at the critical trim level before a full frame is
            // decoded; any error is ignored.
            Glide.get(this).trimMemory(TRIM_MEMORY_RUNNING_CRITICAL);
        } catch (Exception ignored) { }

        // 超时兜底：10 秒后解除保存中状态
        mHandler.postDelayed(new Runnable() {
            // This timer fires ten seconds after every save start, whatever the outcome, and
            // clears only the flag; the button's look is left to the normal finish paths.
            @Override
            public void run() {
                mIsNoteSaving = false;
            }
        }, 10000L);

        // 先抓拍并合成批注，再按 rotation 旋转后保存
        int rotation = ((mCameraRotationDegrees % 360) + 360) % 360;
        FileLogger.getInstance(this).log("USBCameraActivity", "Note save rotation=" + rotation);
        // The rotation has been normalised into 0..359, so -90 becomes ((-90 % 360) + 360) % 360 =
        // 270 and 450 becomes 90; attempt 0 starts the retry count.
        captureNoteFrame(notePath, finalInvcvm, finalXOffset, finalYOffset, finalFrameWidth, finalFrameHeight, rotation, 0);
    }

    private void captureNoteFrame(final String notePath,
                                  final Matrix invcvm,
                                  final float xOffset,
                                  final float yOffset,
                                  final int captureFrameWidth,
                                  final int captureFrameHeight,
                                  final int rotation,
                                  final int attempt) {
        // The time and attempt number in the temp name keep a retry from reusing the path of the
        // frame it replaces.
        final String tempPath = new File(getCacheDir(),
                "note_" + System.currentTimeMillis() + "_" + attempt + ".jpg").getPath();
        try {
            mCameraHelper.capturePicture(tempPath, 0, new AbstractUVCCameraHandler.OnCaptureListener() {
                @Override
                public void onCaptureResult(String path) {
                    composeNoteAndSave(path, notePath, invcvm, xOffset, yOffset,
                            captureFrameWidth, captureFrameHeight, rotation, attempt);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by capturePicture end up here; a bad frame is
            // handled later in composeNoteAndSave.
            noteSaveFailed("capture failed: " + e.getMessage());
        }
    }

    /**
     * This ends a save: it clears the flag, restores the button, logs the reason, and shows a
     * toast only while the activity is still alive.
     */
    private void noteSaveFailed(String reason) {
        mIsNoteSaving = false;
        resetNoteSaveButtonState();
        Log.e("USBCameraActivity", "note save failed: " + reason);
        FileLogger.getInstance(this).log("USBCameraActivity", "Note save failed: " + reason);
        if (!isFinishing() && !isDestroyed()) {
            showShortMsg("批注保存失败，请重试");
        }
    }

    private void resetNoteSaveButtonState() {
        try {
            mBtnNoteSaveLayout.setSelected(false);
            mBtnNoteSaveTitle.setTextColor(getResources().getColor(R.color.BLACK));
        } catch (Exception ignored) { }
    }

    /**
     * The work runs on a new thread, so decoding, drawing, compressing and writing the file stay
     * off the thread that delivered the capture result.
     */
    private void composeNoteAndSave(final String framePath,
                                    final String notePath,
                                    final Matrix invcvm,
                                    final float xOffset,
                                    final float yOffset,
                                    final int captureFrameWidth,
                                    final int captureFrameHeight,
                                    final int rotation,
                                    final int attempt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                boolean saved = false;
                String error = null;
                boolean willRetry = false;
                try {
                    final long tStart = SystemClock.elapsedRealtime();
                    // Because mNoteSaveStartMs is set once per tap, this span covers every capture
                    // attempt and every 400 ms retry wait.
                    final long timeCapture = tStart - mNoteSaveStartMs;
                    bitmap = decodeMutableNoteFrame(framePath);
                    final long tAfterDecode = SystemClock.elapsedRealtime();
                    // Only attempts 0 and 1 can trigger a retry, so there are at most three
                    // captures; the frame from attempt 2 is used even if it still looks partial.
                    if (bitmap != null && attempt < 2 && isLikelyPartialFrame(bitmap)) {
                        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity", "Note frame partial/gray, retry #" + (attempt + 1));
                        note("Note frame partial/gray, retry " + (attempt + 1));
                        willRetry = true;
                    }
                    final long tAfterPartial = SystemClock.elapsedRealtime();
                    // A retry frees the bitmap, deletes the frame file, waits 400 ms and captures
                    // again from this worker thread; the finally block and the willRetry check
                    // below then skip all reporting, so the save stays in progress.
                    if (willRetry) {
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        try {
                            new File(framePath).delete();
                        } catch (Exception ignored) { }
                        // 稍等后重新抓拍
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException ignored) { }
                        captureNoteFrame(notePath, invcvm, xOffset, yOffset,
                                captureFrameWidth, captureFrameHeight, rotation, attempt + 1);
                        return;
                    }
                    // A decode failure skips composing and is reported as a failed save with this
                    // message.
                    if (bitmap == null) {
                        error = "decode frame failed";
                    } else {
                        // 把批注（画笔轨迹）画到截图帧上
                        Canvas canvas = new Canvas(bitmap);
                        // The canvas wraps the decoded bitmap, which is mutable, so the strokes
                        // are painted directly into the frame pixels.
                        drawPenOnFrame(canvas, bitmap.getWidth(), bitmap.getHeight(), invcvm,
                                xOffset, yOffset, captureFrameWidth, captureFrameHeight);
                        final long tAfterDraw = SystemClock.elapsedRealtime();

                        // A nonzero rotation builds a new bitmap, so at 90 degrees a 1280x720
                        // frame becomes 720x1280; if rotating throws, the unrotated frame is saved
                        // instead.
                        if (rotation != 0) {
                            Bitmap rotated = null;
                            try {
                                Matrix m = new Matrix();
                                m.postRotate(rotation);
                                rotated = Bitmap.createBitmap(bitmap, 0, 0,
                                        bitmap.getWidth(), bitmap.getHeight(), m, false);
                            } catch (Throwable t) {
                                Log.w("USBCameraActivity", "rotate note frame failed", t);
                            }
                            if (rotated != null) {
                                bitmap.recycle();
                                bitmap = rotated;
                            }
                        }
                        final long tAfterRotate = SystemClock.elapsedRealtime();

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The image is compressed into memory first, so the output file is created
                        // only after compression succeeds and a failed compress leaves no empty
                        // file.
                        saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 92, bytes);
                        if (saved) {
                            FileOutputStream fos = new FileOutputStream(notePath);
                            try {
                                fos.write(bytes.toByteArray());
                                fos.flush();
                            } finally {
                                try { bytes.close(); } catch (Exception ignored) { }
                                try { fos.close(); } catch (Exception ignored) { }
                            }
                        }
                        // The logged breakdown shows capture, decode, the partial-frame check,
                        // drawing, rotation, and compression together with writing.
                        final long tAfterSave = SystemClock.elapsedRealtime();
                        FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity",
                                "Note save timing: total=" + (tAfterSave - tStart) + "ms"
                                        + " (capture=" + timeCapture
                                        + ", decode=" + (tAfterDecode - tStart)
                                        + ", partial=" + (tAfterPartial - tAfterDecode)
                                        + ", compose=" + (tAfterDraw - tAfterPartial)
                                        + ", rotate=" + (tAfterRotate - tAfterDraw)
                                        + ", compress=" + (tAfterSave - tAfterRotate) + ")");
                    }
                } catch (Throwable t) {
                    // Any Throwable, including OutOfMemoryError, becomes a failed save that
                    // carries its message.
                    saved = false;
                    error = t.getMessage();
                    Log.e("USBCameraActivity", "note save failed", t);
                } finally {
                    // On every path the bitmap is recycled and the temp frame file is deleted.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    try {
                        new File(framePath).delete();
                    } catch (Exception ignored) { }
                }

                if (willRetry) {
                    return;
                }

                // The flag is cleared on the worker thread before the UI callback runs.
                mIsNoteSaving = false;

                final boolean finalSaved = saved;
                final String finalError = error;
                // The button is restored even if the activity is finishing; the media scan and the
                // success or failure toast happen only while it is alive.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.getInstance(getApplicationContext()).log("USBCameraActivity", (finalSaved ? "Note saved: " : ("Note save failed: " + (finalError == null ? "" : finalError))) + " " + notePath);
                        try {
                            FileLogger.getInstance(USBCameraActivity.this).log("PERF", (finalSaved ? "Note saved" : "Note save failed") + " | " + PerfStats.snapshot(USBCameraActivity.this));
                        } catch (Exception ignored) { }
                        resetNoteSaveButtonState();
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (finalSaved) {
                            // A successful save is scanned, so the new image is added to the media
                            // store.
                            MediaScannerConnection.scanFile(getApplicationContext(),
                                    new String[]{notePath}, null, null);
                            showShortMsg("批注已保存：" + new File(notePath).getName());
                        } else {
                            showShortMsg("批注保存失败，请重试");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The method samples a grid of about 48 by 48 points starting at h/8 and skips one step at the
     * left and right edges. It ignores alpha and returns false as soon as more than 32 distinct
     * colours are seen. For a 1280x720 frame, stepX is 26 and stepY is 15, which gives rows 90 to
     * 705 (42 rows) and 48 columns, about 2016 samples.
     */
    private boolean isLikelyPartialFrame(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return true;
        }
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w <= 0 || h <= 0) {
                return true;
            }
            HashSet<Integer> colors = new HashSet<Integer>();
            int stepX = Math.max(1, w / 48);
            int stepY = Math.max(1, h / 48);
            // 从 h/8 起抽样统计不同颜色数，颜色过少视为残帧/灰帧
            for (int y = h / 8; y < h; y += stepY) {
                for (int x = stepX; x < w - stepX; x += stepX) {
                    colors.add(bitmap.getPixel(x, y) & 0xFFFFFF);
                    if (colors.size() > 32) {
                        return false;
                    }
                }
            }
            // This is logged whenever 32 or fewer colours were found, but the frame is treated as
            // partial only at 16 or fewer, so counts from 17 to 32 are logged yet accepted.
            FileLogger.getInstance(this).log("USBCameraActivity",
                    "Note frame looks partial/gray, distinctColors=" + colors.size());
            return colors.size() <= 16;
        } catch (Throwable t) {
            // If sampling throws, the frame is treated as complete and no retry happens.
            return false;
        }
    }

    /** 解码截图帧；解码失败或内存不足时逐步加大降采样。 */
    private Bitmap decodeMutableNoteFrame(String framePath) {
        // A bounds-only pass reads the image size, then decoding starts at the computed sample
        // size and doubles after each null result or OutOfMemoryError, stopping after 16. A start
        // of 2, for example, tries 2, 4, 8 and 16. A start above 16 decodes nothing and returns
        // null.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(framePath, bounds);
            for (int sampleSize = calcNoteFrameSampleSize(bounds.outWidth, bounds.outHeight); sampleSize <= 16; sampleSize *= 2) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4, and the mutable option lets the
                    // composer draw on the bitmap.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inMutable = true;
                    opts.inSampleSize = sampleSize;
                    Bitmap bitmap = BitmapFactory.decodeFile(framePath, opts);
                    if (bitmap != null) {
                        if (sampleSize > 1) {
                            FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity",
                                    "Note frame downsampled: sampleSize=" + sampleSize);
                        }
                        return bitmap;
                    }
                } catch (OutOfMemoryError oom) {
                    Log.w("USBCameraActivity", "decode note frame OOM, sampleSize=" + sampleSize);
                } catch (Throwable t) {
                    Log.w("USBCameraActivity", "decode note frame failed, sampleSize=" + sampleSize, t);
                    // Any other decode error ends the attempts at once, with no larger sample size
                    // tried.
                    return null;
                }
            }
        } catch (Throwable t) {
            Log.w("USBCameraActivity", "decode note frame failed", t);
        }
        return null;
    }

}
