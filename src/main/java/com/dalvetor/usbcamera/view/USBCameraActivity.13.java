/*
 * Hosts a USB camera preview alongside a thumbnail strip of up to 10 local images, and drives
 * screen recording through ScreenRecordService. Images come from the picture selector and return
 * in onActivityResult under code 101, where they are added through the adapter. Thumbnail clicks
 * are routed by mOperView: mode 0 swaps the main area between the camera and one chosen photo, and
 * mode 1 builds a comparison set of up to 4 photos. Recording checks runtime permissions, then the
 * overlay permission (code 1002), then screen capture consent (code 1001), and only then starts
 * the service. The flags mIsRecording and mIsRequestingRecord stop a second start while one is
 * pending.
 */
package com.dalvetor.usbcamera.view;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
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
import com.dalvetor.usbcamera.service.ScreenRecordService;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.Permission;
import com.dalvetor.usbcamera.widget.PictureView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lym.image.select.PictureSelector;
import org.lym.image.select.imageloader.GlideImageLoader;

public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

    /**
     * Adapter behind the thumbnail strip; new images go through its addData and removals through
     * its removeData, and the click handlers call notifyDataSetChanged after changing selection
     * flags.
     */
    private RecycleAdapter adapter;

    private UVCCameraHelper mCameraHelper;

    @BindView(R.id.rl_note_panel) public RelativeLayout mNotePanelLayout;
    @BindView(R.id.rl_eraser_panel) public RelativeLayout mEraserPanelLayout;
    @BindView(R.id.rl_setup_panel) public RelativeLayout mSetupPanelLayout;
    @BindView(R.id.rl_btn_record) public RelativeLayout mBtnRecordLayout;
    @BindView(R.id.rl_btn_record_exit) public RelativeLayout mBtnRecordExitLayout;
    @BindView(R.id.camera_view)
    public UVCCameraTextureView mCameraView;
    @BindView(R.id.picture_view)
    public PictureView mPictureView;

    private Context mContext;

    /**
     * Thumbnails shown in the strip. The picker cap and the add loop both compare its size against
     * 10, and the click handlers index it by the clicked position.
     */
    private List<PhotoItemBean> list = new ArrayList<>();

    /**
     * While true, MySelectedListener ignores selection events, so selections set from code are not
     * applied as user resolution choices.
     */
    private boolean mSuppressResolutionCallback = false;

    /**
     * Set just before the image selector opens, and cleared when its result arrives or when
     * opening it throws.
     */
    private boolean mIsSelectingImage = false;

    /**
     * Photos picked for comparison in mode 1; onOperViewCmpTeachThumbItemClick allows at most 4
     * entries.
     */
    private List<PhotoItemBean> mCmpTeachPhotolist = new ArrayList<>();

    private CmpTeachItemBean mOperCmpTeachItem;
    /**
     * Click mode: 0 routes thumbnail clicks to the single-photo handler, 1 to the comparison
     * handler, and any other value makes clicks do nothing.
     */
    private int mOperView = 0;

    /**
     * Currently shown save dialog, or null; closeSaveDialog resets it to null so repeated closes
     * are no-ops.
     */
    private AlertDialog mSaveDialog = null;

    private String mRecFilePath = null;       // 最近录像文件路径，供保存对话框使用
    private boolean mIsRecording = false;     // 是否正在录屏
    private boolean mIsRequestingRecord = false; // 是否正在等待授权流程
    /**
     * When true, startScreenRecording returns at once without any permission checks.
     */
    private boolean mLaunchWarmupActive = false;

    public void hideAllToolPanel() {
        mNotePanelLayout.setVisibility(View.INVISIBLE);
        mEraserPanelLayout.setVisibility(View.INVISIBLE);
        mSetupPanelLayout.setVisibility(View.INVISIBLE);
        dismissResolutionPopup();
    }

    /**
     * The index names the panel to leave untouched: 0 keeps the setup panel, 1 keeps the note
     * panel, 2 keeps the eraser panel. Any other value hides all three, but unlike
     * hideAllToolPanel it leaves the resolution popup alone.
     */
    public void hideAllToolPanelExcept(int panelIndex) {
        switch (panelIndex) {
            case 0 :
                mNotePanelLayout.setVisibility(View.INVISIBLE);
                mEraserPanelLayout.setVisibility(View.INVISIBLE);
                break;
            case 1 :
                mEraserPanelLayout.setVisibility(View.INVISIBLE);
                mSetupPanelLayout.setVisibility(View.INVISIBLE);
                break;
            case 2 :
                mNotePanelLayout.setVisibility(View.INVISIBLE);
                mSetupPanelLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                mNotePanelLayout.setVisibility(View.INVISIBLE);
                mEraserPanelLayout.setVisibility(View.INVISIBLE);
                mSetupPanelLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void jumpToSelectImage() {

        // Without storage permission it only asks for it under request code 100 and returns, so
        // the user has to tap again after granting.
        if (ContextCompat.checkSelfPermission(USBCameraActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(USBCameraActivity.this, new
                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
        } else {
            try {
                mIsSelectingImage = true;
                // The selection cap is the free room left in the strip, never below 1. With 7
                // thumbnails it allows 3; with 10 it still allows 1, which the add loop in
                // onActivityResult then rejects with the limit message.
                PictureSelector.with(this)
                        .selectSpec()
                        .setImageLoader(new GlideImageLoader())
                        .setSpanCount(8)
                        .setAuthority("org.lym.picture.selector.fileprovider")
                        .setMaxSelectImage(Math.max(1, 10 - list.size()))
                        .startForResult(101);
            } catch (Exception e) {
                mIsSelectingImage = false;
                Log.e("USBCameraActivity", "open image selector failed", e);
                FileLogger.getInstance(this).log("USBCameraActivity", "open image selector failed: " + e.getMessage());
                showShortMsg("打开图片选择失败，请重试");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 5 is acted on here. When every result is granted, USB monitoring is
        // registered, and only if the camera helper already exists.
        if (requestCode == 5) {
            boolean granted = true;
            // An empty grantResults array leaves granted true, so a cancelled request counts as
            // granted here.
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
            }
            if (granted) {
                FileLogger.getInstance(this).log("USBCameraActivity", "runtime permissions granted");
                if (mCameraHelper != null) {
                    mCameraHelper.registerUSB();
                    FileLogger.getInstance(this).log("USBCameraActivity", "register USB monitor after runtime permission granted");
                }
            } else {
                FileLogger.getInstance(this).log("USBCameraActivity", "runtime permissions denied");
                showShortMsg("需要相机、录音和存储权限才能正常使用");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            // Cleared before the result code is checked, so a cancelled or empty pick also ends
            // the selecting state.
            mIsSelectingImage = false;
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    List<String> result = PictureSelector.obtainPathResult(data);
                    FileLogger.getInstance(this).log("USBCameraActivity", "Add local images: count=" + (result == null ? 0 : result.size()));
                    note("Add local images: count=" + (result == null ? 0 : result.size()));
                    logPerf("Add local images");
                    // A null result from obtainPathResult fails here and is handled by the outer
                    // catch, which shows the retry message instead of adding anything.
                    for (String path : result) {
                        // Each path has its own try block, so one bad image is logged and skipped
                        // while the rest are still added.
                        try {
                            if (TextUtils.isEmpty(path)) continue;
                            // The count is checked again per path because the selector cap was
                            // computed before the pick; once 10 is reached, the remaining paths
                            // are dropped after one message.
                            if (list.size() >= 10) {
                                showShortMsg(getString(R.string.local_file_exceed_max));
                                break;
                            }
                            // The first argument is one more than the current count, so with 3
                            // thumbnails the new bean gets 4.
                            PhotoItemBean photoItem = new PhotoItemBean(list.size() + 1, false, path);
                            adapter.addData(photoItem);
                            note("Add local image ok: #" + list.size() + " " + path);
                        } catch (Throwable itemError) {
                            Log.e("USBCameraActivity", "add single local image failed: " + path, itemError);
                            FileLogger.getInstance(this).log("USBCameraActivity", "Add local image failed: " + path + " : " + itemError);
                            note("Add local image failed: " + path);
                        }
                    }
                } catch (Throwable t) {
                    Log.e("USBCameraActivity", "add local images failed", t);
                    FileLogger.getInstance(this).log("USBCameraActivity", "add local images failed: " + t.getMessage());
                    showShortMsg("添加图片失败，请重试");
                }
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 用授权结果启动录屏服务
                try {
                    // The consent result code and intent are handed to the service as the extras
                    // "code" and "data". From Android O onward it must be started as a foreground
                    // service.
                    Intent serviceIntent = new Intent(this, ScreenRecordService.class);
                    serviceIntent.putExtra("code", resultCode);
                    serviceIntent.putExtra("data", data);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }

                    // 服务已启动，标记录制状态并切换到退出录像按钮
                    mIsRecording = true;
                    mBtnRecordLayout.setVisibility(View.GONE);
                    mBtnRecordExitLayout.setVisibility(View.VISIBLE);
                    FileLogger.getInstance(this).log("USBCameraActivity", "Screen recording started");
                    showShortMsg("开始录像");
                } catch (Exception e) {
                    Log.e("USBCameraActivity", "start ScreenRecordService failed", e);
                    FileLogger.getInstance(this).log("USBCameraActivity", "Screen recording start failed: " + e.getMessage());
                    resetRecordingUI();
                    showShortMsg("启动录屏失败：" + e.getMessage());
                }
            } else {
                // Clearing this flag lets the next tap on record start the whole check sequence
                // again.
                mIsRequestingRecord = false;
                FileLogger.getInstance(this).log("USBCameraActivity", "Screen recording permission denied");
                showShortMsg("已取消录屏授权");
            }
        } else if (requestCode == 1002) {
            // 从系统"允许悬浮窗"设置页返回，重新检查权限
            mIsRequestingRecord = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                showShortMsg("需要悬浮窗权限才能录像");
            } else {
                // 用户已授权，重新触发录屏流程
                startScreenRecording();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            // Any Throwable from either handler is logged and swallowed, so a failing click never
            // reaches the framework.
            if (mOperView == 0) {
                onOperViewNormalItemClick(view, position);
            } else if (1 == mOperView) {
                onOperViewCmpTeachThumbItemClick(view, position);
            }
        } catch (Throwable item) {
            Log.e("USBCameraActivity", "photo list item click failed", item);
            FileLogger.getInstance(this).log("USBCameraActivity", "photo list item click failed: " + item.getMessage());
        }
    }

    public void onOperViewNormalItemClick(View view, int position) {
        // Out-of-range positions are ignored, which guards against clicks that arrive after the
        // list has shrunk.
        if (position < 0 || position >= list.size()) return;
        final PhotoItemBean photoItem = list.get(position);
        if (photoItem != null) {
            if (view.getId() == R.id.fl_btn_close) {
                // Closing the photo currently on display first restores the live camera view and
                // restarts preview, then removes the thumbnail.
                if (photoItem.selected) {
                    clearMainPhotoView();
                    mPictureView.setVisibility(View.INVISIBLE);
                    mCameraView.setVisibility(View.VISIBLE);
                    cameraViewReset();

                    setBtnPhotoEnable();

                    startCameraPreviewAfterPicture();
                }
                adapter.removeData(position);
            } else {
                // Selection is exclusive. Every item is cleared, then the clicked one gets the
                // opposite of its old state, so clicking the shown photo deselects it and brings
                // the camera back.
                boolean isSelected = photoItem.selected;
                for (PhotoItemBean temp : list) {
                    temp.selected = false;
                }
                photoItem.selected = !isSelected;
                adapter.notifyDataSetChanged();
                if (photoItem.selected) {
                    hideAllLoadingRing();
                    // Hiding the camera view, disabling the photo button and stopping preview are
                    // passed to showPhotoInMainView as a callback rather than done here.
                    showPhotoInMainView(photoItem.imgUrl, new Runnable() {
                        @Override
                        public void run() {
                            mCameraView.setVisibility(View.INVISIBLE);
                            mPictureView.setVisibility(View.VISIBLE);
                            pictureViewReset();

                            setBtnPhotoDisable();

                            stopCameraPreviewForPicture();
                        }
                    });

                } else {
                    clearMainPhotoView();
                    mPictureView.setVisibility(View.INVISIBLE);
                    mCameraView.setVisibility(View.VISIBLE);
                    cameraViewReset();

                    setBtnPhotoEnable();

                    startCameraPreviewAfterPicture();
                }
            }
        }
    }


    public void onOperViewCmpTeachThumbItemClick(View view, int position) {
        if (position < 0 || position >= list.size()) return;
        final PhotoItemBean photoItem = list.get(position);
        if (photoItem != null) {
            if (view.getId() == R.id.fl_btn_close) {
                // Removing a selected thumbnail also takes it out of the comparison set before the
                // adapter drops it.
                if (photoItem.selected) {
                    photoItem.selected = false;
                    delPhotoItemFromCmpTeachList(photoItem);
                    if (null != mOperCmpTeachItem) {
                        setEnlargeBtnVisible(true);
                    }
                }
                adapter.removeData(position);
            } else {
                if (photoItem.selected == false) {
                    // Up to 4 photos can be compared. With 3 chosen a fourth is accepted; with 4
                    // chosen the click only shows the limit message.
                    if (4 > mCmpTeachPhotolist.size()) {
                        photoItem.selected = true;
                        adapter.notifyDataSetChanged();
                        addPhotoItemToCmpTeachList(photoItem);
                        // Whenever a comparison item is active, the enlarge button is shown again
                        // after every change to the set, whether adding or removing.
                        if (null != mOperCmpTeachItem) {
                            setEnlargeBtnVisible(true);
                        }
                    } else {
                        showShortMsg(mContext.getResources().getString(R.string.cmp_teach_thumb_exceed_max));
                    }
                } else {
                    photoItem.selected = false;
                    adapter.notifyDataSetChanged();
                    delPhotoItemFromCmpTeachList(photoItem);
                    if (null != mOperCmpTeachItem) {
                        setEnlargeBtnVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int width, int height) {
    }

    /**
     * Pairs a width and height with a label. toString returns the label, so widgets that render
     * items through toString show the label text.
     */
    private static class ResolutionItem {
        public final int width;
        public final int height;
        public final String displayName;

        ResolutionItem(int width, int height, String displayName) {
            this.width = width;
            this.height = height;
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    class MySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (mSuppressResolutionCallback) {
                return;
            }
            applyUserSelectedResolution(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void playRecFile(String filePath) {
        // The do-while(false) wrapper lets a null path break straight to the end without starting
        // anything.
        do {
            if (null == filePath) break;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(filePath);
            // The authority is the package name plus ".fileProvider" and must match the provider
            // declared in the manifest; FileProvider throws IllegalArgumentException for files
            // outside its configured paths.
            Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileProvider", file);
            intent.setDataAndType(contentUri, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The activity is started only when some app resolves the intent, which avoids
            // ActivityNotFoundException; otherwise only a debug log is written.
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                Log.d("USBCameraActivity", "playRecFile()=====0=====");
                startActivity(intent);
            } else {
                Log.d("USBCameraActivity", "playRecFile()=====fail=====");
            }
        } while (false);
    }

    private void openRecDir(String filePath) {
        do {
            if (null == filePath) break;

            File file = new File(filePath);
            // The content URI for the parent folder is built up front but used only by the
            // fallback intent below.
            Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileProvider", file.getParentFile());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The first attempt sends only a MIME type plus the folder path in the "curr_dir"
            // extra, for a file manager that handles that type.
            intent.setType("filemanager.dir/mp4");
            intent.putExtra("curr_dir", file.getParentFile().getAbsolutePath());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                Log.d("USBCameraActivity", "openRecDir()=====0=====");
                startActivity(intent);
            } else {
                // 回退：以文件夹类型打开录像所在目录
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "resource/folder");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    Log.d("USBCameraActivity", "openRecDir()=====1=====");
                    startActivity(intent);
                } else {
                    Log.d("USBCameraActivity", "openRecDir()=====fail=====");
                }
            }
        } while (false);
    }

    private void closeSaveDialog() {
        if (mSaveDialog != null) {
            mSaveDialog.dismiss();
            mSaveDialog = null;
        }
    }

    /**
     * A new dialog is built and shown on every call. The buttons read mRecFilePath when clicked,
     * not when the dialog is created.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View decorView = LayoutInflater.from(this).inflate(R.layout.layout_save, null);
        builder.setView(decorView);
        mSaveDialog = builder.create();

        TextView textView = decorView.findViewById(R.id.save_tv_content);
        textView.setText(mRecFilePath);
        View closeBtn = decorView.findViewById(R.id.save_btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button closes the dialog before doing anything else, so mSaveDialog is
                // already null when the player or folder view starts.
                closeSaveDialog();
            }
        });
        ImageButton fileBtn = decorView.findViewById(R.id.save_btn_open_file);
        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("USBCameraActivity", "=======open file=======");
                closeSaveDialog();
                playRecFile(mRecFilePath);
            }
        });
        ImageButton dirBtn = decorView.findViewById(R.id.save_btn_open_dir);
        dirBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("USBCameraActivity", "=======open file dir=======");
                closeSaveDialog();
                openRecDir(mRecFilePath);
            }
        });
        ImageButton exitBtn = decorView.findViewById(R.id.save_btn_exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("USBCameraActivity", "=======exit dialog=======");
                closeSaveDialog();
            }
        });

        // A tap outside does not dismiss the dialog, so the user has to pick one of its buttons.
        mSaveDialog.setCanceledOnTouchOutside(false);
        mSaveDialog.show();
    }

    // ─────────── 录屏 ───────────

    /**
     * 录屏入口检查。
     * 顺序：录音+存储运行时权限 → 悬浮窗特殊权限（Settings 跳转） → MediaProjection 授权。
     */
    private void startScreenRecording() {
        // Returns while a recording runs or a permission step is still pending, so repeated taps
        // cannot stack consent screens.
        if (mLaunchWarmupActive) return;
        if (mIsRecording || mIsRequestingRecord) return;

        // 1. 录音+存储运行时权限
        if (!Permission.isPermissionGranted(this)) {
            showShortMsg("请先授予录音和存储权限");
            // After asking for the runtime permissions it returns, so recording starts only on a
            // later call once they are granted.
            Permission.checkPermission(this);
            return;
        }

        // 2. 悬浮窗特殊权限（Android 6+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !android.provider.Settings.canDrawOverlays(this)) {
            // The flag is set before leaving for the overlay settings page. The code 1002 result
            // clears it and calls this method again.
            mIsRequestingRecord = true;
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1002);
            return;
        }

        // 3. 申请 MediaProjection 授权
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without a projection service it returns silently, with no message and no flag change.
        if (projectionManager == null) return;
        // No flag is set before the consent screen opens; the code 1001 result either starts the
        // service or reports the refusal.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1001);
    }

    /**
     * 停止录屏服务，并重置按钮 UI。
     */
    private void stopScreenRecording() {
        // Does nothing unless a recording is marked active. A failing stopService is only logged,
        // and the UI is reset in every case.
        if (!mIsRecording) return;
        try {
            stopService(new Intent(this, ScreenRecordService.class));
        } catch (Exception e) {
            Log.e("USBCameraActivity", "stopService failed", e);
        }
        resetRecordingUI();
        FileLogger.getInstance(this).log("USBCameraActivity", "Screen recording stopped, path=" + mRecFilePath);
        // The saved-file message appears only when a recording path is known, and shows just the
        // file name.
        if (mRecFilePath != null) {
            showShortMsg("录像已保存：" + new File(mRecFilePath).getName());
        }
    }

    /**
     * 重置录屏相关状态，并隐藏录像与退出录像按钮。
     */
    private void resetRecordingUI() {
        // Both flags are cleared here, so it serves as the common reset after a stop and after a
        // failed start.
        mIsRecording = false;
        mIsRequestingRecord = false;
        // Both record buttons are hidden rather than one being shown. The null checks keep the
        // call usable when the views are not bound.
        if (mBtnRecordLayout != null) mBtnRecordLayout.setVisibility(View.GONE);
        if (mBtnRecordExitLayout != null) mBtnRecordExitLayout.setVisibility(View.GONE);
    }

    private void DrawActiveTrack() {
    }

    private boolean initDevice() {
        // Always reports success.
        return true;
    }

    // UVC 按键码是否为已知按键
    private boolean isKnownUvcKey(int keyCode) {
        // True only for the 13 codes listed; any other value, such as 9 or 12, gives false.
        return keyCode == 1 || keyCode == 2 || keyCode == 3 || keyCode == 4 || keyCode == 5 || keyCode == 6
                || keyCode == 16 || keyCode == 7 || keyCode == 8 || keyCode == 10
                || keyCode == 11 || keyCode == 20 || keyCode == 21;
    }

    private void touchUpDrag(int x, int y) {
    }

    private void touchUpDragOperViewCmpTeachThumb(int x, int y) {
    }

    private void touchUpNote(int x, int y) {
    }

    public void deletePhotos() {
    }

}
