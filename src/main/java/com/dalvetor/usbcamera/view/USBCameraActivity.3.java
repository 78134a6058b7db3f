/*
 * Runs a USB camera screen whose toolbar layouts, resolution spinner, drawing view and picture
 * view are bound by view injection. Paired enable and disable helpers keep each button's clickable
 * flag, enabled state, normal or gray background and title color in step. A background
 * HandlerThread polls a camera register every 100 ms and hands each new known key value to the UI
 * thread through procUvcKey. A resolution switch raises a flag that a delayed runnable clears 2.5
 * s later. The toolbar is re-centered by adding one shared horizontal translation to every button.
 */
package com.dalvetor.usbcamera.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.draw.WndInfo;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.widget.PictureView;

public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener,
        View.OnTouchListener,
        CameraDialog.CameraDialogParent,
        CameraViewInterface.Callback {

    @BindView(R.id.rl_btn_photo)
    public RelativeLayout mBtnPhotoLayout;

    @BindView(R.id.tv_photo)
    public TextView mBtnPhotoTitle;

    @BindView(R.id.rl_btn_move)
    public RelativeLayout mBtnMoveLayout;

    @BindView(R.id.rl_btn_move_sel)
    public RelativeLayout mBtnMoveSelLayout;

    @BindView(R.id.rl_btn_note)
    public RelativeLayout mBtnNoteLayout;

    @BindView(R.id.rl_btn_note_sel)
    public RelativeLayout mBtnNoteSelLayout;

    @BindView(R.id.rl_btn_eraser)
    public RelativeLayout mBtnEraserLayout;

    @BindView(R.id.rl_btn_eraser_sel)
    public RelativeLayout mBtnEraserSelLayout;

    @BindView(R.id.rl_btn_realsize)
    public RelativeLayout mBtnRealSizeLayout;

    @BindView(R.id.rl_btn_autofit)
    public RelativeLayout mBtnAutoFitLayout;

    @BindView(R.id.rl_btn_rotate)
    public RelativeLayout mBtnRotateLayout;

    @BindView(R.id.tv_rotate)
    public TextView mBtnRotateTitle;

    @BindView(R.id.tv_frozen)
    public TextView mBtnFrozenTitle;

    @BindView(R.id.rl_btn_frozen)
    public RelativeLayout mBtnFrozenLayout;

    @BindView(R.id.tv_local_file_full_hint)
    public TextView mLocalFileFullHint;

    // Note save button
    @BindView(R.id.rl_btn_note_save)
    public RelativeLayout mBtnNoteSaveLayout;

    @BindView(R.id.spinner_resolution)
    public Spinner mSpinnerResolution;

    @BindView(R.id.tv_resolution)
    public TextView mResolutionTitle;

    @BindView(R.id.draw_view)
    public openGLView mDrawView;

    @BindView(R.id.picture_view)
    public PictureView mPictureView;

    private UVCCameraHelper mCameraHelper;

    // Background thread polling the UVC key register
    private Handler mUvcPuHandler;

    private HandlerThread mUvcPuThread;

    /**
     * Holds the camera window's pen, which restoreCameraPen makes active again.
     */
    private WndInfo mMainWndInfo = new WndInfo();

    /**
     * Compared by reference in restoreCameraPen, so an equal but distinct pen still counts as a
     * different pen.
     */
    private Pen mActivePen = null;

    // Prevent quick clicks and jumpy rotation
    private boolean isRotateBtnClickable = true;

    // Prevent quick clicks and jumpy freeze
    private boolean isFrozenBtnClickable = true;

    // Quick click prevention
    private boolean isClickable = true;

    /**
     * Used for resources by every button state helper, none of which checks it for null, so it
     * must be set before any of them runs.
     */
    private Context mContext;

    // Whether a resolution set is in progress
    private boolean mIsSwitchingResolution = false;

    /**
     * Posted by markResolutionSwitching; running it is the only shown way mIsSwitchingResolution
     * goes back to false.
     */
    private final Runnable mResolutionSwitchGuardRunnable = new Runnable() {
        @Override
        public void run() {
            mIsSwitchingResolution = false;
        }
    };

    /**
     * Values 1 and 2 count as compare/teach mode in isCompareTeachMode; 0, the start value, does
     * not.
     */
    private int mOperView = 0;

    /**
     * While true, setBtnPhotoEnable returns without changing anything, so the photo button stays
     * as it is.
     */
    private boolean mLaunchWarmupActive = false;

    // Last key value read from the camera, to dispatch each press only once
    private volatile int mLastUvcKeyValue = 0;

    /**
     * The null check lets this run even when the hint view was never bound.
     */
    private final Runnable mLocalFileFullHintHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLocalFileFullHint != null) {
                mLocalFileFullHint.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Switches only when the main window has a pen that is not already the active one; any
     * Throwable from setActivePen is logged and swallowed.
     */
    private void restoreCameraPen() {
        try {
            if (mMainWndInfo != null && mMainWndInfo.pen != null && mActivePen != mMainWndInfo.pen) {
                setActivePen(mMainWndInfo.pen);
            }
        } catch (Throwable ignore) {
            Log.w("USBCameraActivity", "restore camera pen failed", ignore);
        }
    }

    private void markResolutionSwitching() {
        mIsSwitchingResolution = true;
        // Removing first restarts the window instead of stacking guards: calls at 0 ms and 2000 ms
        // clear the flag at 4500 ms, not at 2500 ms.
        mHandler.removeCallbacks(mResolutionSwitchGuardRunnable);
        mHandler.postDelayed(mResolutionSwitchGuardRunnable, 2500L);
    }

    private void applyAnnotationDrawBudget(int width, int height) {
        try {
            // Width and height only gate the call; the budget is a fixed 30000 whatever the size,
            // and zero or negative sizes leave it unchanged.
            if (mDrawView != null && width > 0 && height > 0) {
                mDrawView.setDrawPointBudget(30000);
            }
        } catch (Throwable ignore) {
            Log.w("USBCameraActivity", "apply annotation draw budget failed", ignore);
        }
    }

    private void setResolutionControlsEnabled(boolean enabled) {
        try {
            if (mSpinnerResolution != null) {
                mSpinnerResolution.setEnabled(enabled);
                // Disabled controls show at half opacity with a gray title, and disabling also
                // dismisses any open resolution popup.
                mSpinnerResolution.setAlpha(enabled ? 1.0F : 0.5F);
            }

            if (mResolutionTitle != null) {
                mResolutionTitle.setEnabled(enabled);
                mResolutionTitle.setTextColor(getResources().getColor(enabled ? R.color.BLACK : R.color.GRAY));
            }

            if (!enabled) {
                dismissResolutionPopup();
            }
        } catch (Exception e) {
            Log.w("USBCameraActivity", "set resolution controls enabled failed", e);
        }
    }

    private void centerToolbarButtonGroup() {
        try {
            // The frozen button is not in this list, so it is neither measured nor shifted.
            View[] views = new View[]{
                    mBtnMoveLayout, mBtnMoveSelLayout, mBtnNoteLayout, mBtnNoteSelLayout,
                    mBtnEraserLayout, mBtnEraserSelLayout, mBtnRotateLayout, mBtnPhotoLayout,
                    mBtnNoteSaveLayout, mBtnRealSizeLayout, mBtnAutoFitLayout
            };
            if (mBtnRotateLayout == null || mBtnAutoFitLayout == null || mBtnMoveSelLayout == null) {
                return;
            }
            ViewParent parent = mBtnRotateLayout.getParent();
            if (!(parent instanceof View)) {
                return;
            }
            int parentW = ((View) parent).getWidth();
            // Before the first layout pass the parent width is 0, so the method does nothing and
            // must be called again after layout.
            if (parentW <= 0) {
                return;
            }
            float left = Float.MAX_VALUE;
            float right = Float.MIN_VALUE;
            // Only GONE views are skipped; INVISIBLE ones still widen the bounds. getX includes
            // the current translation, so a repeat call measures shifted positions and stops once
            // the offset is under 1 px.
            for (View v : views) {
                if (v == null || v.getVisibility() == View.GONE) {
                    continue;
                }
                left = Math.min(left, v.getX());
                right = Math.max(right, v.getX() + v.getWidth());
            }
            if (right <= left) {
                return;
            }
            // Example: parentW 1000, group [100,700] gives centers 400 and 500, so deltaX is 100
            // and the group moves to [200,800].
            float groupCenterX = (left + right) / 2.0F;
            float parentCenterX = parentW / 2.0F;
            float deltaX = parentCenterX - groupCenterX;
            FileLogger.getInstance(this).log("USBCameraActivity", "centerToolbar: parentW=" + parentW
                    + " group=[" + (int) left + "," + (int) right + "] dx=" + (int) deltaX);
            if (Math.abs(deltaX) < 1.0F) {
                return;
            }
            // Clamps keep the group inside the parent; if the group is wider than the parent, the
            // right-edge clamp runs last and wins.
            if (left + deltaX < 0.0F) {
                deltaX = -left;
            }
            if (right + deltaX > parentW) {
                deltaX = parentW - right;
            }
            // GONE views are shifted too, so they line up with the rest if shown later; the
            // translation adds to any earlier one.
            for (View v : views) {
                if (v == null) {
                    continue;
                }
                v.setTranslationX(v.getTranslationX() + deltaX);
            }
        } catch (Exception e) {
            Log.w("USBCameraActivity", "center toolbar button group failed", e);
        }
    }

    /**
     * Logging only; it writes each listed button's bounds and state to the file log and changes
     * nothing.
     */
    private void dumpToolbarButtonState() {
        try {
            StringBuilder sb = new StringBuilder("toolbarButtons:");
            appendButtonState(sb, "moveSel", mBtnMoveSelLayout);
            appendButtonState(sb, "note", mBtnNoteLayout);
            appendButtonState(sb, "eraser", mBtnEraserLayout);
            appendButtonState(sb, "rotate", mBtnRotateLayout);
            appendButtonState(sb, "photo", mBtnPhotoLayout);
            appendButtonState(sb, "noteSave", mBtnNoteSaveLayout);
            appendButtonState(sb, "autofit", mBtnAutoFitLayout);
            FileLogger.getInstance(this).log("USBCameraActivity", sb.toString());
        } catch (Exception e) {
            Log.w("USBCameraActivity", "dump toolbar button state failed", e);
        }
    }

    /**
     * Produces entries such as " note=[10,90] vis=0 w=80 h=60 alpha=1.0 bg=true", where vis is the
     * raw View constant (0 visible, 4 invisible, 8 gone).
     */
    private void appendButtonState(StringBuilder sb, String label, View v) {
        if (v == null) {
            sb.append(" ").append(label).append("=null");
            return;
        }
        sb.append(" ").append(label)
                .append("=[").append(v.getLeft()).append(",").append(v.getRight()).append("]")
                .append(" vis=").append(v.getVisibility())
                .append(" w=").append(v.getWidth())
                .append(" h=").append(v.getHeight())
                .append(" alpha=").append(v.getAlpha())
                .append(" bg=").append(v.getBackground() != null);
    }

    private boolean isCompareTeachMode() {
        return 1 == mOperView || 2 == mOperView;
    }

    private boolean isPicturePreviewMode() {
        return mPictureView != null && mPictureView.getVisibility() == View.VISIBLE;
    }

    private void setBtnPhotoEnable() {
        if (mLaunchWarmupActive) {
            return;
        }
        // Enabling is refused during warmup, compare/teach mode and picture preview, while
        // setBtnPhotoDisable always applies, so the button stays gray until this is called again
        // after those states end.
        if (isCompareTeachMode() || isPicturePreviewMode()) {
            return;
        }
        isClickable = true;
        mBtnPhotoLayout.setEnabled(true);
        mBtnPhotoLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_photo));
        mBtnPhotoTitle.setTextColor(mContext.getResources().getColor(R.color.BLACK));
    }

    private void setBtnPhotoDisable() {
        isClickable = false;
        mBtnPhotoLayout.setEnabled(false);
        mBtnPhotoLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_photo_gray));
        mBtnPhotoTitle.setTextColor(mContext.getResources().getColor(R.color.GRAY));
    }
    /**
     * Set rotation button enable
     */
    private void setBtnRotateEnable() {
        // Unlike the photo helper, this enable has no mode checks and always takes effect.
        isRotateBtnClickable = true;
        mBtnRotateLayout.setEnabled(true);
        mBtnRotateLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_rotate));
        mBtnRotateTitle.setTextColor(mContext.getResources().getColor(R.color.BLACK));
    }

    /**
     * Set rotation button disable
     */
    private void setBtnRotateDisable() {
        isRotateBtnClickable = false;
        mBtnRotateLayout.setEnabled(false);
        mBtnRotateLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_rotate_gray));
        mBtnRotateTitle.setTextColor(mContext.getResources().getColor(R.color.GRAY));
    }

    /**
     * Set FrozenButton enable
     */
    private void setBtnFrozenEnable() {
        // Like the rotate helper, this enable always takes effect with no mode checks.
        isFrozenBtnClickable = true;
        mBtnFrozenLayout.setEnabled(true);
        mBtnFrozenLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_frozen));
        mBtnFrozenTitle.setTextColor(mContext.getResources().getColor(R.color.BLACK));
    }

    /**
     * Sets the FrozenButton disabled
     */
    private void setBtnFrozenDisable() {
        isFrozenBtnClickable = false;
        mBtnFrozenLayout.setEnabled(false);
        mBtnFrozenLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_frozen_gray));
        mBtnFrozenTitle.setTextColor(mContext.getResources().getColor(R.color.GRAY));
    }

    /**
     * Clearing the last value first makes the first key read after a restart count as new. An
     * existing live thread is reused; otherwise a new thread and handler replace the old ones.
     */
    private void startUvcPuHandler() {
        mLastUvcKeyValue = 0;
        if (mUvcPuThread == null || !mUvcPuThread.isAlive()) {
            mUvcPuThread = new HandlerThread("uvc-key-poll");
            mUvcPuThread.start();
            mUvcPuHandler = new Handler(mUvcPuThread.getLooper());
        }
        Runnable puHandlerThread = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
                        // The same register constant is written back to 0 below.
                        int value = mCameraHelper.getModelValue(-2147483392);

                        if (value > 0) {
                            FileLogger.getInstance(USBCameraActivity.this)
                                    .log("USBCameraActivity", "UVC key value: " + value);
                            // Dispatch needs a value that differs from the last read and is
                            // recognized by isKnownUvcKey; reads of 5, 5, 0, 5 dispatch on the
                            // first and fourth only.
                            if (value != mLastUvcKeyValue && isKnownUvcKey(value)) {
                                final int key = value;
                                FileLogger.getInstance(USBCameraActivity.this)
                                        .log("USBCameraActivity", "dispatch UVC key: " + key);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        procUvcKey(key);
                                    }
                                });
                            }
                            // Clear the key register so the next press is seen
                            mCameraHelper.setModelValue(-2147483392, 0);
                            // Recorded after the clear so the next poll can compare against it; a
                            // zero or negative read resets it to 0 in the else branch.
                            mLastUvcKeyValue = value;
                        } else {
                            mLastUvcKeyValue = 0;
                        }
                    }
                } catch (Throwable ignore) {
                    Log.w("USBCameraActivity", "uvc key poll failed", ignore);
                }

                // Reschedules after every pass, even when the camera is closed or the read threw,
                // so polling ends only when stopUvcPuHandler clears the queue.
                mUvcPuHandler.postDelayed(this, 100L);
            }
        };
        mUvcPuHandler.post(puHandlerThread);
    }

    private void stopUvcPuHandler() {
        // Only pending polls are removed; the thread keeps running and startUvcPuHandler reuses
        // it.
        if (mUvcPuHandler != null) {
            mUvcPuHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Get screen height
     *
     * @param context
     * @return screen height
     */
    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // From API 17, getRealSize counts the full display including system bar areas; older
        // devices fall back to getSize, which excludes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(point);
        } else {
            wm.getDefaultDisplay().getSize(point);
        }
        return point.y;
    }
}
