/*
 * Holds the state of an activity that shows a live UVC camera preview and lets the user draw on
 * it, take photos and switch between layouts of two or four sub-views. Integer codes select
 * messages, tools, panels, pen colors, pen sizes and eraser types; the color and size codes index
 * the tPenColor and tPenWidth tables. The many view fields are filled by ButterKnife binding once
 * the layout exists, so they are null before that. A self-rescheduling watchdog polls the GL draw
 * view for stalled frames and restarts its render thread. ResolutionItem pairs a camera size with
 * the label shown in the resolution list.
 */
package com.dalvetor.usbcamera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.dalvetor.usbcamera.draw.PenTrack;
import com.dalvetor.usbcamera.draw.WndInfo;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.widget.PictureView;
import java.util.ArrayList;
import java.util.List;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import com.dalvetor.usbcamera.utils.AppExitState;
import com.dalvetor.usbcamera.utils.LogcatHelper;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import android.graphics.Point;
import android.os.Build;
import android.view.ViewParent;
import android.view.WindowManager;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import butterknife.ButterKnife;
import com.dalvetor.usbcamera.utils.DeviceInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.Surface;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.jiangdg.usbcamera.utils.FileUtils;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.dalvetor.usbcamera.utils.BitmapLoader;
import com.dalvetor.usbcamera.utils.PerfStats;
import com.dalvetor.usbcamera.utils.Permission;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.dalvetor.usbcamera.utils.PhotoDir;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import android.graphics.Paint;
import android.view.MotionEvent;
import com.dalvetor.usbcamera.draw.PenPoint;
import android.graphics.drawable.ColorDrawable;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.content.SharedPreferences;
import com.serenegiant.usb.Size;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import com.dalvetor.usbcamera.service.ScreenRecordService;
import org.lym.image.select.PictureSelector;
import org.lym.image.select.imageloader.GlideImageLoader;

/**
 * The activity is its own listener for recycler item clicks, touches, the camera chooser dialog
 * and camera view callbacks, so all of these read and write the same fields declared below.
 */
public class USBCameraActivity extends AppCompatActivity implements
        RecycleAdapter.MyItemClickListener,
        View.OnTouchListener,
        CameraDialog.CameraDialogParent,
        CameraViewInterface.Callback {

    /**
     * Tag used for Log calls and for FileLogger entries, including the watchdog's stall message.
     */
    private static final String TAG = "USBCameraActivity";
    /**
     * Gates the GL watchdog: while false, each run returns at once, but its finally block still
     * re-posts it, so polling continues every 3 s in the background.
     */
    private boolean mIsForeground = false;

    private static final boolean DEBUG = false;

    private static final String KEY_RESOLUTION_WIDTH = "resolution_width";
    private static final String KEY_RESOLUTION_HEIGHT = "resolution_height";
    private static final String KEY_CAMERA_ROTATION = "camera_rotation";
    private static final String PREFS_NAME = "USBCameraPrefs";

    /**
     * Request codes for permission and activity-result calls; each must stay distinct so the
     * returning callback can tell which request it answers.
     */
    private static final int STORAGE_REQUEST_CODE = 100;
    private static final int IMAGES_CODE = 101;
    private static final int PERMISSION_RETRY_MAX = 3;
    private static final int REQUEST_MEDIA_PROJECTION = 1001;
    private static final int REQUEST_OVERLAY_PERMISSION = 1002;

    /**
     * Public so other classes can build or filter the update intent and read the recording path
     * extra by the same names.
     */
    public static final String INTENT_FILTER_ACTION_UPDATE = "HTD_USB_CAMERA_ACTION_UPDATE";
    public static final String INTENT_FILTER_EXTRA_REC_PATH = "HTD_USB_CAMERA_EXTRA_REC_PATH";

    private static final int DEFAULT_CAMERA_PIXEL = 13000000;
    private static final int TARGET_CAMERA_PID    = 0x1112;

    // === 设备与预览消息 ===
    private static final int MSG_DEVICE_CONNECTED = 0;
    /**
     * Handler message codes 0 to 5, with MSG_SET_RESOLUTION = 3 declared further down; they must
     * not collide with 10, 11, 20, 21 and 30 if one handler dispatches them all.
     */
    private static final int MSG_DEVICE_DISCONNECTED = 1;
    private static final int MSG_START_PREVIEW = 2;
    private static final int MSG_INIT_DEVICE = 4;
    private static final int MSG_AUTOFIT_SCREEN = 5;
    /**
     * Fraction 0.6 used by the auto-fit step; applied to a 1920-pixel width it gives 1152 pixels.
     */
    private static final float AUTOFIT_WIDTH_RATIO = 0.6f;
    // === 相机分辨率相关 ===
    private static final int MSG_SET_RESOLUTION = 3;
    /**
     * Minimum gap between two resolution switches, measured against mLastSwitchMs; a request 1000
     * ms after the previous switch falls inside this 2500 ms window.
     */
    private static final long RESOLUTION_SWITCH_MIN_INTERVAL = 2500L;
    private static final int MAX_RESUME_PREVIEW_ATTEMPTS = 4;
    private static final long USB_GONE_CONFIRM_MS = 700L;

    // === GL 渲染监控、加载圈与性能日志 ===
    private static final long GL_STALL_THRESHOLD_MS = 2000L;
    /**
     * mGlWatchdogRunnable restarts the GL thread after more than 2000 ms without a drawn frame,
     * and checks again every 3000 ms.
     */
    private static final long GL_WATCHDOG_INTERVAL_MS = 3000L;
    /**
     * 15000 ms time limit tied to the loading ring overlay held in mLoadingRingLayout and
     * mLoadingRingView.
     */
    private static final long LOADING_RING_TIMEOUT_MS = 15000L;
    private static final long PERF_LOG_INTERVAL = 30000L;

    // === 目录、面板与工具常量 ===
    private static final String APP_DRAW_DIR = "vsky/draw";
    /**
     * Relative paths with no leading slash, so they resolve under whatever base directory they are
     * joined to.
     */
    private static final String APP_PHOTO_DIR = "vsky/photo";
    /**
     * Panel types and tool modes are separate code spaces: note and eraser use 1 and 2 in both,
     * but 0 means setup for panels and drag for tools, so the two sets must not be mixed.
     */
    private static final int PANEL_TYPE_SETUP = 0;
    private static final int PANEL_TYPE_NOTE = 1;
    private static final int PANEL_TYPE_ERASER = 2;
    private static final int TOOL_DRAG = 0;
    private static final int TOOL_NOTE = 1;
    private static final int TOOL_ERASER = 2;
    // === 笔宽序号 0, 1, 2, 3 ===
    private static final int PEN_SIZE_SMALL = 0;
    /**
     * Each index selects from tPenWidth: SMALL 0 gives 4, MIDDLE 1 gives 10, MIDDLE_LARGE 2 gives
     * 15 and LARGE 3 gives 20.
     */
    private static final int PEN_SIZE_MIDDLE = 1;
    private static final int PEN_SIZE_MIDDLE_LARGE = 2;
    private static final int PEN_SIZE_LARGE = 3;

    /**
     * States stored in mTouchFingerType: no finger down, a single finger, or two or more fingers.
     */
    private static final int TOUCH_NO_FINGER = 0;
    private static final int TOUCH_SINGLE_FINGER = 1;
    private static final int TOUCH_MULTI_FINGER = 2;

    /**
     * Indexes into tPenColor, so their order must match the array's order; PEN_COLOR_RED 2 picks
     * the third entry.
     */
    private static final int PEN_COLOR_BLACK = 0;
    private static final int PEN_COLOR_WHITE = 1;
    private static final int PEN_COLOR_RED = 2;
    private static final int PEN_COLOR_BLUE = 3;
    private static final int PEN_COLOR_GREEN = 4;
    private static final int PEN_COLOR_YELLOW = 5;
    private static final int PEN_COLOR_PURPLE = 6;
    private static final int PEN_COLOR_CYAN = 7;
    private static final int PEN_COLOR_BROWN = 8;

    /**
     * Values stored in mEraserType, which defaults to ERASER_TYPE_BIG.
     */
    private static final int ERASER_TYPE_SMALL = 0;
    private static final int ERASER_TYPE_BIG = 1;
    /**
     * Nine colors in the order of the PEN_COLOR_* codes 0 to 8; a new code needs a new entry here
     * too, or indexing runs past the array end.
     */
    private static final int[] tPenColor = {
            Color.rgb(0, 0, 1), Color.rgb(255, 255, 255), Color.rgb(0xe6, 0x00, 0x12),
            Color.rgb(0x1d, 0x20, 0x88), Color.rgb(0x00, 0x68, 0x35), Color.rgb(0xff, 0xf1, 0x00),
            Color.rgb(0x7e, 0x2e, 0x8e), Color.rgb(0x28, 0xa7, 0xe1), Color.rgb(0x79, 0x6a, 0x55)
    };

	/**
	 * Stroke widths in pixels, indexed by mPenWidth; the default index 2 gives new tracks a width
	 * of 15.
	 */
	private static final int[] tPenWidth = { 4, 10, 15, 20 };

// === 布局状态 ===
    private static final int OPER_VIEW_NORMAL = 0;
    /**
     * Layout modes: the normal view, the thumbnail layout and the large layout of the items held
     * in mOperCmpTeachItem.
     */
    private static final int OPER_VIEW_CMP_TEACH_THUMB = 1;
    private static final int OPER_VIEW_CMP_TEACH_LARGE = 2;
    /**
     * At most four items, matching the four sub-views of the four-cell layout,
     * mCmpTeachSub40Layout to mCmpTeachSub43Layout.
     */
    private static final int CMP_TEACH_ITEM_LIST_MAX_NUM = 4;
    private static final int PHOTO_LIST_MAX_NUM = 10;
    /**
     * Delay of 3000 ms held as an int, unlike the long delays above.
     */
    private static final int PHOTO_BTN_RECOVER_DELAY = 3000;

    // === 【消息】 ===
    private static final int MSG_TAKE_PHOTO = 10;
    private static final int MSG_INSERT_PHOTO_TO_ALBUM = 11;
    private static final int MSG_LOG_TEXT_REFRESH = 30;

    // === 提示消息常量 ===
    private static final int MSG_MSG_TIMESOUT = 20;
    private static final int TV_MSG_ZOOMFACTOR = 0;
    private static final int MSG_MSG_ZOOMFACTOR_TIMESOUT = 21;
    /**
     * These TV_MSG values pick a hint view rather than acting as handler message codes, and 0
     * appears both for the zoom hint and for the frozen hint.
     */
    private static final int TV_MSG_FROZEN = 0;
    private static final int TV_MSG_UNFROZEN = 1;

    // === UVC 按键事件常量 ===
    private static final int UVC_KEY_ZOOM_IN = 0x01; // 放大
    /**
     * Key codes are not contiguous: nothing is named for 0x09, 0x0c to 0x0f or 0x11 to 0x13, so
     * any such value matches no constant.
     */
    private static final int UVC_KEY_ZOOM_OUT = 0x02; // 缩小
    private static final int UVC_KEY_START = 0x03; // 按下开始键
    private static final int UVC_KEY_FOCUS = 0x04; // 按下自动对焦
    private static final int UVC_KEY_PHOTO = 0x05; // 按下拍照键
    private static final int UVC_KEY_CLOCKWISE = 0x06; // 顺时针旋转
    private static final int UVC_KEY_FREEZE = 0x07; // 按下视频冻结
    private static final int UVC_KEY_RECORDING = 0x08; // 按下录制键
    private static final int UVC_KEY_ON_LIGHT = 0x0a; // 打开补光灯
    private static final int UVC_KEY_OFF_LIGHT = 0x0b; // 关闭补光灯
    private static final int UVC_KEY_COUNTERCLOCKWISE = 0x10; // 逆时针旋转
    private static final int UVC_KEY_ARM_OPEN = 0x14; // 按下机械臂张开按钮
    private static final int UVC_KEY_ARM_CLOSE = 0x15; // 按下机械臂闭合按钮

    // --- 成员变量 ---
    private boolean mIsColdStart = true;

    /**
     * Used for resources by every button state helper, none of which checks it for null, so it
     * must be set before any of them runs.
     */
    private Context mContext;

    /**
     * While this is null or the camera is not opened, the save path refuses to start; otherwise it
     * supplies the preview size and performs the capture.
     */
    private UVCCameraHelper mCameraHelper;
    /**
     * Preview surface handle; it must be non-null with a surface texture before a freeze, and it
     * is passed to the helper's frozen and unfrozen calls.
     */
    private CameraViewInterface mUVCCameraView;
    private AlertDialog mDialog;

    // 最近连接的 USB 设备名
    private String mConnectedDevName;
    private String mPhotoPath;
    /**
     * Slot currently selected for zoom; refreshCmpTeachSelectBorder outlines it, and it is
     * remapped between the two layouts when the visible one changes.
     */
    private CmpTeachItemBean mOperCmpTeachItem;

    /**
     * Adapter behind the thumbnail strip; new images go through its addData and removals through
     * its removeData, and the click handlers call notifyDataSetChanged after changing selection
     * flags.
     */
    private RecycleAdapter mPhotoAdapter;
    /**
     * Finger spacing recorded for pinch zoom and the spacing that counts as one zoom step; both
     * are used while mTouchFingerType is TOUCH_MULTI_FINGER.
     */
    private float fingerZoomSpacingBase;
    // the across scale unit
    private float fingerZoomSpacingUnit = 0;
    /**
     * Background thread and its handler; the handler can only be built once the thread has been
     * started, because its looper exists only after that.
     */
    private HandlerThread mUvcPuThread;

    // Background thread polling the UVC key register
    private Handler mUvcPuHandler;
    /**
     * Degrees added after the scale in cameraViewAutoFit and cameraViewRealSize, and around the
     * screen centre in applyPictureViewScale.
     */
    private int mCameraRotationDegrees = 0;

	/**
	 * On shrink this is compared with mCmpTeachEnlargeEnterRotation, so only the rotation added
	 * while enlarged is passed on to the item.
	 */
	private int mPictureRotationDegrees = 0;
    // === RecycleView ===
    @BindView(R.id.recyclerview)
    public RecyclerView mRecyclerView;

    /**
     * The screen position of this view, compared with mCameraView's, gives the offset that is
     * passed along when strokes are drawn onto the captured frame.
     */
    @BindView(R.id.draw_view)
    public openGLView mDrawView;
    @BindView(R.id.fl_draw_view) public FrameLayout mDrawViewLayout;
	/**
	 * ButterKnife fills these view fields when binding runs, and until then they are null.
	 */
	@BindView(R.id.camera_view) 
	public UVCCameraTextureView mCameraView;
	@BindView(R.id.fl_camera_view)
	public FrameLayout mCameraViewLayout;
    /**
     * These views are filled in by ButterKnife's binding step, which needs non-private fields;
     * until binding has run they are null.
     */
    @BindView(R.id.picture_view)
    public PictureView mPictureView;

    // 加载中环形圈（圆圈里面旋转）
    @BindView(R.id.fl_loading_ring)
    public FrameLayout mLoadingRingLayout;
    @BindView(R.id.loading_ring)
    public LoadingRingView mLoadingRingView;
    @BindView(R.id.ib_enlarge_btn)
    public ImageButton mEnlargeBtn;
    @BindView(R.id.ib_small_btn)
    public ImageButton mSmallBtn;

    // 日志文本
    @BindView(R.id.tv_log)
    public TextView mLogText;
    @BindView(R.id.tv_msg_zoom_factor)
    public TextView mMsgZoomFactor;
    @BindView(R.id.tv_msg_frozen)
    public TextView mMsgFrozen;
    @BindView(R.id.tv_msg_unfrozen)
    public TextView mMsgUnFrozen;
    @BindView(R.id.tv_local_file_full_hint)
    public TextView mLocalFileFullHint;
    /**
     * Parent of the two-cell and four-cell layouts used in the thumbnail mode.
     */
    @BindView(R.id.ly_cmp_teach_root_view) public FrameLayout mCmpTeachRootLayout;
    /**
     * The two-slot and four-slot thumbnail item lists below feed these layouts; slot i in each
     * list shows mCmpTeachPhotolist entry i.
     */
    @BindView(R.id.ly_cmp_2_view)
    public LinearLayout mCmpTeach2ThumbLayout;
    @BindView(R.id.ly_sub_2_0_view)
    public RelativeLayout mCmpTeachSub20Layout;
    @BindView(R.id.ly_sub_2_1_view)
    public RelativeLayout mCmpTeachSub21Layout;

    //////////////////////////////////////////////////
    // 协同教学
    //////////////////////////////////////////////////
    @BindView(R.id.ly_cmp_4_view)
    public LinearLayout mCmpTeach4ThumbLayout;
    @BindView(R.id.ly_sub_4_0_view)
    public RelativeLayout mCmpTeachSub40Layout;
    @BindView(R.id.ly_sub_4_1_view)
    public RelativeLayout mCmpTeachSub41Layout;
    @BindView(R.id.ly_sub_4_2_view)
    public RelativeLayout mCmpTeachSub42Layout;
    @BindView(R.id.ly_sub_4_3_view)
    public RelativeLayout mCmpTeachSub43Layout;
    // === 面板 ===
    @BindView(R.id.rl_setup_panel)
    public RelativeLayout mSetupPanelLayout;
    @BindView(R.id.tv_resolution)
    public TextView mResolutionTitle;
    @BindView(R.id.spinner_resolution)
    public Spinner mSpinnerResolution;
    @BindView(R.id.rl_photo_list_panel)
    public RelativeLayout mPhotoListPanelLayout;
    // draw panel ui
    @BindView(R.id.rl_note_panel)
    public RelativeLayout mNotePanelLayout;
    @BindView(R.id.iv_note_color_select)
    public ImageView mNoteColorSelect;
    @BindView(R.id.iv_note_red)
    public ImageView mNoteColorRed;
    @BindView(R.id.iv_note_green)
    public ImageView mNoteColorGreen;
    @BindView(R.id.iv_note_yellow)
    public ImageView mNoteColorYellow;
    @BindView(R.id.iv_note_blue)
    public ImageView mNoteColorBlue;
    @BindView(R.id.iv_note_purple)
    public ImageView mNoteColorPurple;
    @BindView(R.id.iv_note_cyan)
    public ImageView mNoteColorCyan;
    @BindView(R.id.iv_note_white)
    public ImageView mNoteColorWhite;
    @BindView(R.id.iv_note_black)
    public ImageView mNoteColorBlack;
    @BindView(R.id.iv_note_brown)
    public ImageView mNoteColorBrown;
    @BindView(R.id.iv_note_linesize_select)
    public ImageView mNoteLineSizeSelect;
    @BindView(R.id.iv_note_linesize_small)
    public ImageView mNoteLineSizeSmall;
    @BindView(R.id.iv_note_linesize_middle)
    public ImageView mNoteLineSizeMiddle;
    @BindView(R.id.iv_note_linesize_middle_large)
    public ImageView mNoteLineSizeMiddleLarge;
    @BindView(R.id.iv_note_linesize_large)
    public ImageView mNoteLineSizeLarge;
    @BindView(R.id.rl_eraser_panel)
    public RelativeLayout mEraserPanelLayout;
    @BindView(R.id.iv_eraser_slider)
    public ImageView mEraserSlider;
    @BindView(R.id.rl_eraser_slider_back)
    public RelativeLayout mEraserSliderBackLayout;
    @BindView(R.id.iv_small_eraser)
    public ImageView mSmallEraser;
    @BindView(R.id.iv_big_eraser)
    public ImageView mBigEraser;
    @BindView(R.id.iv_eraser_select)
    public ImageView mEraserSelect;
    @BindView(R.id.iv_small_eraser_cursor)
    public ImageView mSmallEraserCursor;
    @BindView(R.id.iv_big_eraser_cursor)
    public ImageView mBigEraserCursor;
    // === 按钮和UI元素 ===
    @BindView(R.id.tv_setup)
    public TextView mBtnSetupTitle;
    @BindView(R.id.tv_frozen)
    public TextView mBtnFrozenTitle;
    // menu button
    @BindView(R.id.tv_zoom_out)
    public TextView mBtnZoomOutTitle;
    // feature button
    @BindView(R.id.tv_photo)
    public TextView mBtnPhotoTitle;
    @BindView(R.id.tv_zoom_in)
    public TextView mBtnZoomInTitle;
    @BindView(R.id.tv_cmp_teach)
    public TextView mBtnCmpTeachTitle;
    @BindView(R.id.tv_move)
    public TextView mBtnMoveTitle;
    // mode tool button
    @BindView(R.id.tv_eraser)
    public TextView mBtnEraserTitle;
    @BindView(R.id.tv_note)
    public TextView mBtnNoteTitle;
    @BindView(R.id.tv_autofit)
    public TextView mBtnAutoFitTitle;
    @BindView(R.id.tv_rotate)
    public TextView mBtnRotateTitle;
    @BindView(R.id.tv_expand)
    public TextView mBtnExpandTitle;
    @BindView(R.id.tv_save)
    public TextView mBtnSaveTitle;
    @BindView(R.id.tv_local_file)
    public TextView mBtnLocalFileTitle;
    @BindView(R.id.tv_record)
    public TextView mBtnRecordTitle;
    @BindView(R.id.tv_eraser_sel)
    public TextView mBtnEraserSelTitle;
    @BindView(R.id.tv_note_save)
    public TextView mBtnNoteSaveTitle;
    @BindView(R.id.tv_note_sel)
    public TextView mBtnNoteSelTitle;
    @BindView(R.id.tv_move_sel)
    public TextView mBtnMoveSelTitle;
    @BindView(R.id.tv_hide)
    public TextView mBtnHideTitle;
    // menu button
    @BindView(R.id.tv_exit)
    public TextView mBtnExitTitle;
    @BindView(R.id.tv_cmp_teach_exit)
    public TextView mBtnCmpTeachExitTitle;
    @BindView(R.id.tv_record_exit)
    public TextView mBtnRecordExitTitle;
    @BindView(R.id.tv_about)
    public TextView mBtnAboutTitle;
    @BindView(R.id.rl_btn_setup)
    public RelativeLayout mBtnSetupLayout;

    /** 拍照取景「冻结 / 解冻」按钮 */
    @BindView(R.id.rl_btn_frozen)
    public RelativeLayout mBtnFrozenLayout;
    @BindView(R.id.rl_btn_zoom_out)
    public RelativeLayout mBtnZoomOutLayout;
    @BindView(R.id.rl_btn_photo)
    public RelativeLayout mBtnPhotoLayout;
    @BindView(R.id.rl_btn_zoom_in)
    public RelativeLayout mBtnZoomInLayout;
    @BindView(R.id.rl_btn_cmp_teach)
    public RelativeLayout mBtnCmpTeachLayout;
    @BindView(R.id.rl_btn_move)
    public RelativeLayout mBtnMoveLayout;
    @BindView(R.id.rl_btn_eraser)
    public RelativeLayout mBtnEraserLayout;
    @BindView(R.id.rl_btn_note)
    public RelativeLayout mBtnNoteLayout;
    @BindView(R.id.rl_btn_autofit)
    public RelativeLayout mBtnAutoFitLayout;
    @BindView(R.id.rl_btn_rotate)
    public RelativeLayout mBtnRotateLayout;
    @BindView(R.id.rl_btn_realsize)
    public RelativeLayout mBtnRealSizeLayout;
    @BindView(R.id.rl_btn_expand)
    public RelativeLayout mBtnExpandLayout;
    @BindView(R.id.rl_btn_save)
    public RelativeLayout mBtnSaveLayout;
    @BindView(R.id.rl_btn_local_file)
    public RelativeLayout mBtnLocalFile;
    @BindView(R.id.rl_btn_record)
    public RelativeLayout mBtnRecordLayout;
    @BindView(R.id.rl_btn_eraser_sel)
    public RelativeLayout mBtnEraserSelLayout;

    // Note save button
    @BindView(R.id.rl_btn_note_save)
    public RelativeLayout mBtnNoteSaveLayout;
    @BindView(R.id.rl_btn_note_sel)
    public RelativeLayout mBtnNoteSelLayout;
    @BindView(R.id.rl_btn_move_sel)
    public RelativeLayout mBtnMoveSelLayout;
    @BindView(R.id.rl_btn_hide)
    public RelativeLayout mBtnHideLayout;
    @BindView(R.id.rl_btn_exit)
    public RelativeLayout mBtnExitLayout;
    @BindView(R.id.rl_btn_cmp_teach_exit)
    public RelativeLayout mBtnCmpTeachExitLayout;
    @BindView(R.id.rl_btn_record_exit)
    public RelativeLayout mBtnRecordExitLayout;
    @BindView(R.id.rl_btn_about)
    public RelativeLayout mBtnAboutLayout;

    private static final long USB_RE_ENUMERATE_THRESHOLD_MS = 60_000L;
    /**
     * Gates permission requests in onAttachDev so that only the first matching attach asks. A
     * confirmed detach and the permission watchdog clear it so that a later request can happen.
     */
    private boolean isRequest = false;//是否请求打开摄像头
    /**
     * True from the moment the spinner is filled until setResolution succeeds; while it is set,
     * spinner picks only store their index and setResolution forces a reinit.
     */
    private boolean mIsInitializingResolutions = false;
    /**
     * Index into the spinner rows and mResolutionItems, not a pixel size; after a reload it may
     * exceed the row count, and setResolution then resets it to 0.
     */
    private int mResolution = 0;

	/**
	 * The cumulative zoom of the camera preview, kept apart from mPictureZoomFactor so each view
	 * keeps its own scale. showZoomFactor and zoomPen choose between the two with
	 * isPicturePreviewMode.
	 */
	private float mZoomFactor = 1.0f;
    // picture zoom scale
    private float mPictureZoomFactor = 1.0f;

    /**
     * The clamps below assign these bounds exactly, so a clamped factor compares equal to them in
     * the early-return checks.
     */
    private float MAX_ZOOM_FACTOR = 3.0f;
    private float MIN_ZOOM_FACTOR = 0.3f; // 最小缩小到0.3倍
    /**
     * Bounds for mPictureZoomFactor, applied in applyPictureViewScale; a requested scale outside
     * 0.3 to 3.0 is clamped only in the stored factor.
     */
    private float MAX_PICTURE_ZOOM_FACTOR = 3.0f;
    private float MIN_PICTURE_ZOOM_FACTOR = 0.3f; // 最小缩小到0.3倍

    /**
     * Offset added to the view centre to form every rotation pivot, shared by camera, picture and
     * pen rotations so they all turn about the same point.
     */
    private int mMoveX = 0;
    private int mMoveY = 0;
    /**
     * Starts at 0, so the first stall restarts at once: now minus 0 is far above the 5000 ms gap.
     */
    private long mLastGlRestartMs = 0L;
    // GL 渲染监控：渲染卡住时重启 GL 线程
    private final Runnable mGlWatchdogRunnable = new Runnable() {
        @Override public void run() {
            try {
                if (!mIsForeground || mDrawView == null) return;
                // Time since the GL view last drew a frame; it grows while rendering is stuck.
                long idleMs = mDrawView.getDrawFrameIdleMs();
                long now = System.currentTimeMillis();
                // 只有真的卡住才重启，且两次重启至少间隔 5 秒
                if (idleMs <= GL_STALL_THRESHOLD_MS || now - mLastGlRestartMs <= 5000L) {
                    return;
                }
                FileLogger.getInstance(USBCameraActivity.this).log(TAG,
                        "GL render stalled " + idleMs + "ms, frames=" + mDrawView.getFrameCount()
                                + ", restart GL thread");
                // Stamped before the restart attempt, so a pause or resume that throws still
                // counts toward the 5000 ms gap and cannot cause a restart on every check.
                mLastGlRestartMs = now;
                try {
                    // Pause and resume sit in separate try blocks, so a failure while pausing does
                    // not skip the resume that brings rendering back.
                    mDrawView.onPause();
                } catch (Throwable ignore) {
                }
                try {
                    mDrawView.onResume();
                } catch (Throwable ignore) {
                }
            } catch (Throwable t) {
                // Outer failures go only to Log, not FileLogger, and do not stop the loop.
                Log.w(TAG, "GL watchdog failed", t);
            } finally {
                // 定时再次检查
                mHandler.postDelayed(this, GL_WATCHDOG_INTERVAL_MS);
            }
        }
    };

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
     * Time when a note save began; 0 means none has been recorded.
     */
    private long mNoteSaveStartMs = 0L;
    /**
     * Each successful connect sets it to 90 or 0 by product ID, before initCameraRotation runs.
     */
    private int mDefaultRotationDegrees = 0;//默认旋转0度

    /**
     * This is used only as the file extension; the worker always compresses the saved image as
     * JPEG.
     */
    private String currentPhotoFormat = "jpg";
	/**
	 * Starting values for tool mode, pen color, pen width and eraser type; onCreate passes the
	 * last three to their setters, and the layout listener passes the tool mode to setToolMode.
	 */
	private int mToolMode = TOOL_DRAG;

	/**
	 * Selector indexes, not raw values: setPenColor knows 0-8, setLineSize knows 0-3 and
	 * setEraserType knows 0-1.
	 */
	private int mPenColor = PEN_COLOR_RED;
    // === 默认笔宽为序号 MIDDLE_LARGE (2)，实际 tPenWidth[2] = 15 ===
    private int mPenWidth = PEN_SIZE_MIDDLE_LARGE;

	/**
	 * 0 selects the small eraser cursor; any other value selects the big one.
	 */
	private int mEraserType = ERASER_TYPE_BIG;

	/**
	 * 0 = no tracked gesture, 1 = one finger down, 2 = a second pointer went down; moves are
	 * ignored while it is 0.
	 */
	private int mTouchFingerType = TOUCH_NO_FINGER;

    /**
     * Finger position inside rl_eraser_slider_back at ACTION_DOWN, in that view's own coordinates;
     * later MOVE events subtract touchDownX so the slider follows the drag distance rather than
     * the absolute finger position.
     */
    private int touchDownX = 0, touchDownY = 0;
	/**
	 * Last finger position on the current note stroke; touchMoveNote interpolates from here.
	 */
	private int touchPrevX = 0;
    /**
     * Rectangles collected for clipping the drawing area.
     */
    private List<Rect> mClipRects = new ArrayList<>();

    /**
     * Holds the camera window's pen, which restoreCameraPen makes active again.
     */
    private WndInfo mMainWndInfo = new WndInfo();
    private WndInfo mMainWndInfoBak = new WndInfo();
    /**
     * Must be set before any rotation, because the pen rotation helpers dereference it without a
     * null check.
     */
    private Pen mActivePen = null;  // 当前操作笔
    private Pen mPicturePen = null;
    private PenTrack mActiveTrack = null;
	/**
	 * Reset to 0 at each note down; touchMoveNote adds points only while it is below 999998.
	 */
	private int mPointIndex = 0;
    /**
     * Points to mSmallEraserCursor or mBigEraserCursor according to mEraserType; null until one is
     * chosen.
     */
    private ImageView mEraserCursor = null;

    /**
     * Thumbnails shown in the strip. The picker cap and the add loop both compare its size against
     * 10, and the click handlers index it by the clicked position.
     */
    private List<PhotoItemBean> mPhotoList = new ArrayList<>();
	/**
	 * Built once in onCreate; both of its buttons only dismiss it.
	 */
	private AlertDialog dialog = null;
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
    // === 弹窗成员 ===
    private PopupWindow mMainPop = null;        // 主菜单悬浮窗
    /**
     * Holds the open About popup so dismissAboutPopup can close it; it is null when no popup is
     * open.
     */
    private PopupWindow mAboutPopup = null;
    private TextView mTvMsgZoomFactor = null;   // 显示缩放因子的悬浮窗 TextView

    /**
     * Gates read by procRotate, onBtnFrozenClick and onBtnPhotoClick; a false value makes that
     * handler return without acting.
     */
    private boolean isRotateBtnClickable = true;

    // Prevent quick clicks and jumpy freeze
    private boolean isFrozenBtnClickable = true;

    // Quick click prevention
    private boolean isClickable = true;

	// Popup list shown in place of the resolution spinner's own dropdown.
	private PopupWindow mResolutionPopup = null;
    private ListView mResolutionListView = null;
    /**
     * Mirrors the spinner rows in the same sorted order, so a selected position maps straight to a
     * width and height.
     */
    private final List<ResolutionItem> mResolutionItems = new ArrayList<>();
	/**
	 * Set while selectResolution changes the spinner itself, so the spinner's own selection
	 * callback does not apply the same resolution a second time.
	 */
	private boolean mSuppressResolutionCallback = false;
    /**
     * While true, onAttachDev delays its permission request by 1500 ms and mUsbGoneConfirmRunnable
     * skips cleanup, so a reconnect caused by a resolution change is not treated as unplugging.
     */
    private boolean mIsSwitchingResolution = false;
    /**
     * Position and elapsed-realtime time of the last accepted user switch; together they drop the
     * same row if it is picked again within 2500 ms.
     */
    private int mLastSwitchPosition = -1;
    /**
     * Starts at 0, so the first switch always clears RESOLUTION_SWITCH_MIN_INTERVAL.
     */
    private long mLastSwitchMs = 0L;
    /**
     * Immutable spinner row that pairs a real camera size with its label; the label can differ
     * from the size, as in the 1300万 and 1600万 rows.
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

        /**
         * ArrayAdapter renders each row with toString, so this is the text the spinner shows.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }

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
     * This is set only inside synchronized(this) after a check, so two quick taps cannot both
     * start a save; each success, failure or timeout path clears it.
     */
    private boolean mIsNoteSaving = false;

    /**
     * Set just before the image selector opens, and cleared when its result arrives or when
     * opening it throws.
     */
    private boolean mIsSelectingImage = false;

	private List<CmpTeachItemBean> mCmpTeach2ItemList = new ArrayList<CmpTeachItemBean>();
	private List<CmpTeachItemBean> mCmpTeach4ItemList = new ArrayList<CmpTeachItemBean>();
    /**
     * Photos picked for compare teaching; it is cleared on entry and cleared again through
     * clearCmpTeachPhotoList on exit.
     */
    private List<PhotoItemBean> mCmpTeachPhotolist = new ArrayList<PhotoItemBean>();
    /**
     * Pen pool indexed by slot, where the pen at index i belongs to photo i; it needs an entry for
     * every slot that addPhotoItemToCmpTeachList can fill.
     */
    private List<Pen> mCmpTeachPenList = new ArrayList<>();
    /**
     * Click mode: 0 routes thumbnail clicks to the single-photo handler, 1 to the comparison
     * handler, and any other value makes clicks do nothing.
     */
    private int mOperView = OPER_VIEW_NORMAL;

	/**
	 * The comparison item's rotation when enlarge started, used as the baseline for the delta in
	 * onSmallBtnClick.
	 */
	private int mCmpTeachEnlargeEnterRotation = 0;

    /**
     * Currently shown save dialog, or null; closeSaveDialog resets it to null so repeated closes
     * are no-ops.
     */
    private AlertDialog mSaveDialog = null;

    private String mRecFilePath = null;       // 最近录像文件路径，供保存对话框使用
    // 录屏控制
    private boolean mCanDispSaveDialog = false;
    // 是否正在录屏
    private boolean mIsRecording = false;
    // 是否正在请求录屏（防快速连点）
    private boolean mIsRequestingRecord = false;

    /**
     * One-shot guard so the warmup runs at most once per activity instance.
     */
    private boolean mLaunchWarmupStarted = false;

    /**
     * While true, setBtnPhotoEnable returns without changing anything, so the photo button stays
     * as it is.
     */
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
            if (ScreenRecordService.ACTION_RECORDING_ERROR.equals(data.getAction())) {
                String errMsg = data.getStringExtra(ScreenRecordService.EXTRA_ERROR_MSG);
                Log.e(TAG, "recording error: " + errMsg);
                FileLogger.getInstance(USBCameraActivity.this)
                    .log(TAG, "Screen recording error: " + errMsg);
                resetRecordingUI();
                showShortMsgOnThread(TextUtils.isEmpty(errMsg) ? "录屏失败" : errMsg);
                return;
            }
            // Reached for every action except the error one, so the path may be null if the extra
            // is absent, yet mCanDispSaveDialog is still set.
            mRecFilePath = data.getStringExtra(INTENT_FILTER_EXTRA_REC_PATH);
            Log.d(TAG, "mRecFilePath:" + mRecFilePath);
            // 录屏完成，允许弹出保存对话框
            mCanDispSaveDialog = true;
        }
    };

    // Last key value read from the camera, to dispatch each press only once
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
                    case MSG_DEVICE_CONNECTED:// 开始初始化流程
                        // Setup always enters the chain at step 2. Each step posts the next only
                        // on success, so the order is spinner, then resolution, then device.
                        sendEmptyMessage(MSG_START_PREVIEW);
                        break;
                    case MSG_DEVICE_DISCONNECTED:// 断开相机
                        // 延迟确认后再进入断开逻辑
                        mHandler.removeCallbacks(mUsbGoneConfirmRunnable);
                        // Removing first restarts the 700 ms wait instead of stacking checks. Two
                        // disconnect messages 300 ms apart therefore give one check, 700 ms after
                        // the second.
                        mHandler.postDelayed(mUsbGoneConfirmRunnable, USB_GONE_CONFIRM_MS);
                        break;
                    case MSG_START_PREVIEW:// 更新拍照分辨率
                        // No retry count: step 2 repeats every 100 ms for as long as
                        // updateResolutionSpinner returns false, and step 3 is not reached until
                        // it succeeds.
                        if(!updateResolutionSpinner()) { //分辨率UI设置失败
                            sendEmptyMessageDelayed(MSG_START_PREVIEW, 100);
                        } else { //UI设置成功
                            sendEmptyMessage(MSG_SET_RESOLUTION);
                        }
                        break;
                    case MSG_SET_RESOLUTION:// 设置拍照分辨率
                        if(!setResolution()) { //分辨率设置失败
                            sendEmptyMessageDelayed(MSG_SET_RESOLUTION, 100);
                        } else { //设置成功
                            sendEmptyMessage(MSG_INIT_DEVICE);
                        }
                        break;
                    case MSG_INIT_DEVICE:// 初始化设备
                        // Last step of the chain; on success nothing further is posted.
                        if(!initDevice()) {//初始化失败
                            sendEmptyMessageDelayed(MSG_INIT_DEVICE, 100);
                        }
                        break;
                    case MSG_AUTOFIT_SCREEN:// 创建新图片后进行刷新显示
                        onBtnAutoFitClick(null);
                        break;
                    case MSG_TAKE_PHOTO:
                        // Caps the list at 10 photos. With 10 items, a new capture shows the limit
                        // message and is not added.
                        if (mPhotoList.size() >= PHOTO_LIST_MAX_NUM) {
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
                                    .log(TAG,
                                            "Take photo invalid: " + mPhotoPath
                                                    + " size=" + (captureFile.exists() ? captureFile.length() : -1));
                            showShortMsg("拍照失败，请重试");
                            break;
                        }
                        showShortMsg("已保存到系统相册：" + captureFile.getName());
                        // 拍照成功后再创建数据
                        PhotoItemBean bean = new PhotoItemBean(mPhotoList.size() + 1, false, mPhotoPath);
                        // The item number is one past the current size, so with 3 photos the new
                        // bean gets 4. Nothing is created for a rejected capture.
                        mPhotoAdapter.addData(bean);
                        // 切换展示方式
                        onBtnExpandClick(null);
                        // Asks for the media scan only after the item is added, so the scan runs
                        // only for accepted photos.
                        mHandler.sendEmptyMessage(MSG_INSERT_PHOTO_TO_ALBUM);
                        break;
                    case MSG_INSERT_PHOTO_TO_ALBUM: // 刷新相册
                        // Registers the new file with MediaScannerConnection so it appears in the
                        // system gallery; the completion callback does nothing.
                        MediaScannerConnection.scanFile(mContext, new String[]{mPhotoPath},
                                null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                });
                        break;
                    case MSG_MSG_TIMESOUT:
                        // arg1 chooses which hint to hide: 0 the frozen one, 1 the unfrozen one.
                        // Both paths re-enable the frozen button, and other values change nothing.
                        switch (msg.arg1) {
                            case TV_MSG_FROZEN://快拍按钮点击启用
                                mMsgFrozen.setVisibility(View.INVISIBLE);
                                mBtnFrozenLayout.setEnabled(true);
                                break;
                            case TV_MSG_UNFROZEN://非快拍按钮点击启用
                                mMsgUnFrozen.setVisibility(View.INVISIBLE);
                                mBtnFrozenLayout.setEnabled(true);
                                break;
                        }
                        break;
                    case MSG_MSG_ZOOMFACTOR_TIMESOUT:
                        // Only arg1 0 hides the zoom factor text; other values are ignored.
                        switch (msg.arg1) {
                            case TV_MSG_ZOOMFACTOR:
                                mMsgZoomFactor.setVisibility(View.INVISIBLE);
                                break;
                        }
                        break;
                    case MSG_LOG_TEXT_REFRESH:
                        mLogText.setText(LogcatHelper.getLogText());
                        break;
                    default:
                        break;
                }
            } catch (Throwable theEx) {
                // Logs to both logcat and the file log with the message code so the failing case
                // can be identified.
                Log.e(TAG, "handle message failed, what=" + msg.what, theEx);
                // Nested so that a failure in the file logger itself cannot leave the handler.
                try {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log(TAG, "handle message failed, what=" + msg.what + " : " + theEx.getMessage());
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
            Log.d(TAG, "onAttachDev():====in===");
            FileLogger.getInstance(USBCameraActivity.this)
                    .log(TAG, "USB attached: " + device.getDeviceName()
                            + " PID=0x" + Integer.toHexString(device.getProductId()));
            // request open permission

            if (device == null) {
                return;
            }

            // 只处理 PID=0x1112 的摄像头
            if (device.getProductId() != TARGET_CAMERA_PID) {
                return;
            }

            // Only the first attach of a device with product ID 0x1112 asks for permission; later
            // attaches are ignored until isRequest is cleared.
            if (isRequest == false) {
                isRequest = true;
                if (mCameraHelper != null) {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log(TAG, "request USB permission on attach");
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
            Log.d(TAG, "onDettachDev():====in===");
            FileLogger.getInstance(USBCameraActivity.this)
                    .log(TAG, "USB detached: " + device.getDeviceName());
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
                                        .log(TAG, "ignore fake USB detach: " + device.getDeviceName());
                                return;
                            }
                            // Cleared before cleanup so that the next attach can request
                            // permission again.
                            isRequest = false;
                            handleUsbGone("detach confirmed: " + device.getDeviceName());
                        } catch (Throwable t) {
                            Log.w(TAG, "handle usb detach failed", t);
                        }
                    }
                }, 800);
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            try {
                Log.d(TAG, "onConnectDev():====in===");
                // connect 回调任何异常都不向上传播
                if (!isConnected) {
                    // A failed connect is only logged and shown; it does not clear isRequest or
                    // start any retry.
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log(TAG, "USB connect failed: " + device.getDeviceName());
                    showShortMsgOnThread("fail to connect,please check resolution params");
                } else {
                    showShortMsgOnThread("connecting");
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log(TAG, "USB connected: " + device.getDeviceName()
                                    + " PID=0x" + Integer.toHexString(device.getProductId()));
                    // Remembered so that the detach and usb-gone checks can compare against this
                    // device name.
                    mConnectedDevName = device.getDeviceName();
                    // A successful connect ends the permission watchdog: the count goes back to 0
                    // and any pending retry is cancelled.
                    mPermissionRetryCount = 0; // 重置重试计数器
                    mHandler.removeCallbacks(mPermissionWatchdogRunnable); // 连接成功，取消重试
                    //根据PID设置默认旋转角度
                    if (TARGET_CAMERA_PID == device.getProductId()) {
                        // The product ID onAttachDev accepts gets 90 degrees and any other device
                        // gets 0.
                        mDefaultRotationDegrees = 90;
                    } else {
                        mDefaultRotationDegrees = 0;
                    }
                    // Rotation must be set before message 0, so that the setup chain runs with the
                    // right angle.
                    initCameraRotation();
                    mHandler.sendEmptyMessage(MSG_DEVICE_CONNECTED);
                }
            } catch (Throwable t) {
                Log.w(TAG, "onConnectDev failed", t);
                FileLogger.getInstance(USBCameraActivity.this)
                        .log(TAG, "USB connect callback failed: " + t);
            }
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {
            Log.d(TAG, "onDisConnectDev():====in===");
            FileLogger.getInstance(USBCameraActivity.this)
                    .log(TAG, "USB disconnected: " + device.getDeviceName());
            // Cleanup is not done here; message 1 runs it only after the 700 ms confirmation.
            mHandler.sendEmptyMessage(MSG_DEVICE_DISCONNECTED);
        }
    };
    /**
     * A loading ring stays visible while any reason is in this set. A set ignores a repeated add,
     * so one hide call for a reason removes it no matter how often it was shown.
     */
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
                    .log(TAG, "loading ring timeout after 15s, force hide, pending=" + pending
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
    /**
     * The tag and attempt count are reset by startPreviewSafely each time a resume is scheduled.
     */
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
                Log.w(TAG, "set first frame callback failed", t);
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
                            .log(TAG, "skip usb-gone cleanup: resolution switching");
                    return;
                }
                String devName = mConnectedDevName;
                // A null or empty name cannot be checked, so cleanup goes ahead. A name that is
                // still present means the disconnect was transient.
                if (devName != null && devName.length() > 0 && isUsbDeviceStillPresent(devName)) {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log(TAG, "skip usb-gone cleanup: device still present");
                    return;
                }
                // Reached only when not switching and the device is gone or unknown.
                handleUsbGone("confirmed after 700ms");
            } catch (Throwable t) {
                Log.w(TAG, "usb gone confirm failed", t);
            }
        }
    };

    /**
     * Counts reposts while the camera stays closed. It is reset only when preview is already
     * running.
     */
    private int mResumePreviewAttempt = 0;

    // 进入后台的时间戳：用于判断长时间后台回到前台时是否需要重建 USB 监听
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
                    if (mResumePreviewAttempt < MAX_RESUME_PREVIEW_ATTEMPTS) {
                        mResumePreviewAttempt++;
                        mHandler.postDelayed(this, 3000L);
                    } else {
                        FileLogger.getInstance(USBCameraActivity.this)
                                .log(TAG, "resume preview gave up: camera still closed");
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
                        .log(TAG, "resume preview: " + mResumePreviewTag);
            } catch (Throwable t) {
                Log.w(TAG, "resume preview failed", t);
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
                    FileLogger.getInstance(USBCameraActivity.this).log(TAG, "screen off, stop preview");
                    stopPreviewSafely("screen off");
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    FileLogger.getInstance(USBCameraActivity.this).log(TAG, "screen on");
                    // The reason string keeps this ring up until that reason is cleared, the first
                    // frame arrives or the timeout fires.
                    showLoadingRing("screen_on");
                    startPreviewSafely("screen on", 1200L);
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    FileLogger.getInstance(USBCameraActivity.this).log(TAG, "user present");
                    showLoadingRing("user_present");
                    startPreviewSafely("user present", 800L);
                }
            } catch (Throwable t) {
                Log.w(TAG, "handle screen state broadcast failed", t);
            }
        }
    };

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
            mHandler.postDelayed(this, PERF_LOG_INTERVAL);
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
                if (mPermissionRetryCount >= PERMISSION_RETRY_MAX) {
                    FileLogger.getInstance(USBCameraActivity.this)
                            .log(TAG, "usb permission retry gave up");
                    return;
                }
                mPermissionRetryCount++;
                FileLogger.getInstance(USBCameraActivity.this)
                        .log(TAG, "usb permission timeout, retry #" + mPermissionRetryCount);
                // isRequest is cleared before asking again, so the gate in onAttachDev does not
                // block a later attach.
                isRequest = false;
                requestCameraPermission();
            } catch (Throwable t) {
                Log.w(TAG, "permission watchdog failed", t);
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
                    .log(TAG, "launch warmup done: buttons restored");
            mHandler.sendEmptyMessage(MSG_LOG_TEXT_REFRESH);
        }
    };

    /*
     * Runs a USB camera screen whose toolbar layouts, resolution spinner, drawing view and picture
     * view are bound by view injection. Paired enable and disable helpers keep each button's clickable
     * flag, enabled state, normal or gray background and title color in step. A background
     * HandlerThread polls a camera register every 100 ms and hands each new known key value to the UI
     * thread through procUvcKey. A resolution switch raises a flag that a delayed runnable clears 2.5
     * s later. The toolbar is re-centered by adding one shared horizontal translation to every button.
     */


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
            Log.w(TAG, "restore camera pen failed", ignore);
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
            Log.w(TAG, "apply annotation draw budget failed", ignore);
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
            Log.w(TAG, "set resolution controls enabled failed", e);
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
            FileLogger.getInstance(this).log(TAG, "centerToolbar: parentW=" + parentW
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
            Log.w(TAG, "center toolbar button group failed", e);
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
            FileLogger.getInstance(this).log(TAG, sb.toString());
        } catch (Exception e) {
            Log.w(TAG, "dump toolbar button state failed", e);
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
        return OPER_VIEW_CMP_TEACH_THUMB == mOperView || OPER_VIEW_CMP_TEACH_LARGE == mOperView;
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
        Runnable uvcKeyPoll = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCameraHelper != null && mCameraHelper.isCameraOpened()) {
                        // The same register constant is written back to 0 below.
                        int value = mCameraHelper.getModelValue(-2147483392);

                        if (value > 0) {
                            FileLogger.getInstance(USBCameraActivity.this)
                                    .log(TAG, "UVC key value: " + value);
                            // Dispatch needs a value that differs from the last read and is
                            // recognized by isKnownUvcKey; reads of 5, 5, 0, 5 dispatch on the
                            // first and fourth only.
                            if (value != mLastUvcKeyValue && isKnownUvcKey(value)) {
                                final int key = value;
                                FileLogger.getInstance(USBCameraActivity.this)
                                        .log(TAG, "dispatch UVC key: " + key);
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
                    Log.w(TAG, "uvc key poll failed", ignore);
                }

                // Reschedules after every pass, even when the camera is closed or the read threw,
                // so polling ends only when stopUvcPuHandler clears the queue.
                mUvcPuHandler.postDelayed(this, 100L);
            }
        };
        mUvcPuHandler.post(uvcKeyPoll);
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

    /*
     * Hosts the USB camera screen. onCreate binds the views and logs device and USB topology details.
     * It then prepares directories, views, pens and the resolution picker, sends touches on the draw
     * view and every toolbar control to this activity's single onTouch handler, and hands the camera
     * view to UVCCameraHelper for USB monitoring. Work that needs measured sizes waits for a one-shot
     * global layout listener, which sizes the draw view and then posts the tool mode and toolbar
     * centering. The camera rotation persists in SharedPreferences. Both camera and picture resets
     * keep the pen's offset, zoom and rotation in step with the displayed image.
     */


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.activity_usbcamera);
		// Must follow setContentView so every @BindView field resolves; nearly every later step
		// dereferences those fields.
		ButterKnife.bind(this);
		// Needs mBtnSetupLayout bound, so it runs after ButterKnife.bind.
		setupSetupButtonRightCorner();

		// Log device and USB topology info
		FileLogger fl = FileLogger.getInstance(this);
		fl.log(TAG, "App start, version=2.6.54");
		fl.log("DEVICE", DeviceInfo.header(this));
		fl.log("DEVICE", "USB topology: " + DeviceInfo.usbTopology(this));

		checkAppDirs();
		// initView configures the recycler list, and initData then creates the pens and hands the
		// active one to mDrawView. updateClipRects inside initData records the button bounds as
		// they stand before any layout pass.
		initView();
		initData();
		initResolutionSpinner();

		// Listen for screen off/on and unlock
		try {
			// The receiver hears screen off, screen on and user present. A registration failure is
			// caught and only logged, so startup continues.
			IntentFilter sf = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			sf.addAction(Intent.ACTION_SCREEN_ON);
			sf.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(mScreenStateReceiver, sf);
		} catch (Throwable t) {
			Log.w(TAG, "register screen state receiver failed", t);
		}

		// Every control below shares this activity as its touch listener, so onTouch has to
		// dispatch on the view it receives.
		mDrawView.setOnTouchListener(this);
		mBtnExitLayout.setOnTouchListener(this);
		mBtnSetupLayout.setOnTouchListener(this);
		mBtnRecordLayout.setOnTouchListener(this);
		mBtnRecordExitLayout.setOnTouchListener(this);
		mBtnMoveLayout.setOnTouchListener(this);
		mBtnMoveSelLayout.setOnTouchListener(this);
		mBtnNoteLayout.setOnTouchListener(this);
		mBtnNoteSelLayout.setOnTouchListener(this);
		mBtnEraserLayout.setOnTouchListener(this);
		mBtnEraserSelLayout.setOnTouchListener(this);
		mBtnRotateLayout.setOnTouchListener(this);
		mBtnFrozenLayout.setOnTouchListener(this);
		mBtnPhotoLayout.setOnTouchListener(this);
		mBtnNoteSaveLayout.setOnTouchListener(this);
		mBtnAutoFitLayout.setOnTouchListener(this);
		mBtnExpandLayout.setOnTouchListener(this);
		mBtnHideLayout.setOnTouchListener(this);
		mBtnCmpTeachLayout.setOnTouchListener(this);
		mBtnCmpTeachExitLayout.setOnTouchListener(this);
		mBtnSaveLayout.setOnTouchListener(this);
		mNoteLineSizeSmall.setOnTouchListener(this);

		mNoteLineSizeMiddle.setOnTouchListener(this);
		mNoteLineSizeMiddleLarge.setOnTouchListener(this);
		mNoteLineSizeLarge.setOnTouchListener(this);
		mNoteColorBlack.setOnTouchListener(this);
		mNoteColorWhite.setOnTouchListener(this);
		mNoteColorRed.setOnTouchListener(this);
		mNoteColorBlue.setOnTouchListener(this);
		mNoteColorGreen.setOnTouchListener(this);
		mNoteColorYellow.setOnTouchListener(this);
		mNoteColorPurple.setOnTouchListener(this);
		mNoteColorCyan.setOnTouchListener(this);
		mNoteColorBrown.setOnTouchListener(this);
		mBtnZoomOutLayout.setOnTouchListener(this);
		mBtnZoomInLayout.setOnTouchListener(this);
		mBtnAboutLayout.setOnTouchListener(this);
		mSmallEraser.setOnTouchListener(this);
		mBigEraser.setOnTouchListener(this);
		mEraserSliderBackLayout.setOnTouchListener(this);
		mBtnLocalFile.setOnTouchListener(this);
		mEnlargeBtn.setOnTouchListener(this);   // enlarge_btn
		mSmallBtn.setOnTouchListener(this);   // small_btn

		mUVCCameraView = mCameraView;
		mUVCCameraView.setCallback(this);
		mCameraHelper = UVCCameraHelper.getInstance();

		// The frame format is set before initUSBMonitor so it is already in place when the monitor
		// starts handling devices.
		mCameraHelper.setDefaultFrameFormat(1);
		mCameraHelper.initUSBMonitor(this, mUVCCameraView, listener);

		// Applies the starting pen width, color and eraser type once the views and helper exist.
		setLineSize(mPenWidth);
		setPenColor(mPenColor);
		setEraserType(mEraserType);

		// Created here but not shown in this method.
		dialog = new AlertDialog.Builder(this).
				setIcon(R.mipmap.big_eraser).setTitle("我是对话框").setMessage("我是对话框的内容").
				setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		// Sizes that depend on measurement can only be read after the first layout, so this work
		// waits for the global layout callback.
		mCameraViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so later layout passes do not shrink the draw
				// view again.
				mCameraViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int width = mCameraViewLayout.getMeasuredWidth();
				int height = mCameraViewLayout.getMeasuredHeight();

				RelativeLayout.LayoutParams btnExitLayoutParams = (RelativeLayout.LayoutParams) mBtnExitLayout.getLayoutParams();
				FrameLayout.LayoutParams drawViewlayoutParams = (FrameLayout.LayoutParams) mDrawView.getLayoutParams();
				// The draw view gets the container height minus the exit button's declared height:
				// a 1080 px container with a 120 px button gives 960.
				drawViewlayoutParams.height = height - btnExitLayoutParams.height;
				mDrawView.setLayoutParams(drawViewlayoutParams);

				RelativeLayout.LayoutParams smallBtnLayoutParams = (RelativeLayout.LayoutParams) mSmallBtn.getLayoutParams();
				int statusBarHeight = getStatusBarHeight();
				int left = mSmallBtn.getLeft();
				// Places the small button so its bottom sits one status-bar height above the draw
				// view's bottom edge. With 960, an 80 px button and a 48 px status bar, top is 832
				// and bottom is 912.
				int top = drawViewlayoutParams.height - mSmallBtn.getHeight() - statusBarHeight;
				int right = mSmallBtn.getRight();
				int bottom = mSmallBtn.getHeight() + top;
				smallBtnLayoutParams.setMargins(left, top, right, bottom);
				mSmallBtn.setLayoutParams(smallBtnLayoutParams);

				// Posted so that the tool mode and toolbar centering run after the layout changes
				// above have been applied.
				mCameraViewLayout.post(new Runnable() {
					@Override
					public void run() {
						setToolMode(mToolMode);
						centerToolbarButtonGroup();
						dumpToolbarButtonState();
					}
				});
			}
		});
		// Apply persisted rotation.
		initCameraRotation();
		// initCameraRotation must run first, because this reset applies mCameraRotationDegrees.
		cameraViewReset();
		// Show loading indicator at startup.
		showLoadingRing("startup");
		mHandler.postDelayed(mGlWatchdogRunnable, GL_WATCHDOG_INTERVAL_MS);
	}

	/** Load previously-saved rotation angle from SharedPreferences. */
	private void initCameraRotation() {
		// Becomes -1 when the key is absent or the read throws, and that sends control to the
		// default branch.
		int saved;
		try {
			SharedPreferences prefs =
					getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			saved = prefs.getInt(KEY_CAMERA_ROTATION, -1);
		} catch (Throwable e) {
			saved = -1;
		}
		if (saved >= 0) {
			// Folds stored values into 0..359; for example, 450 becomes 90.
			mCameraRotationDegrees = saved % 360;
		} else {
			mCameraRotationDegrees = mDefaultRotationDegrees;
		}
	}

	/** Persist current rotation angle to SharedPreferences. */
	private void saveCameraRotation(int angle) {
		try {
			SharedPreferences prefs =
					getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// apply() writes in the background, and any exception is caught and only logged.
			prefs.edit().putInt(KEY_CAMERA_ROTATION, angle % 360).apply();
		} catch (Throwable e) {
			Log.w(TAG, "save camera rotation failed", e);
		}
	}

	/**
	 * Rounds the right-hand corners of the setup button.
	 */
	private void setupSetupButtonRightCorner() {
		// Outline clipping needs Lollipop; on older systems the button keeps square corners.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		final float radiusPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		if (mBtnSetupLayout == null) return;
		mBtnSetupLayout.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				int w = view.getWidth();
				int h = view.getHeight();
				// Before measurement the size is zero, so no outline is set until the view has
				// real bounds.
				if (w <= 0 || h <= 0) return;
				Path path = new Path();
				// radii: topLeft(x,y), topRight(x,y), bottomRight(x,y), bottomLeft(x,y)
				float[] radii = new float[]{
						0, 0,
						radiusPx, radiusPx,
						radiusPx, radiusPx,
						0, 0
				};
				path.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
				// Rounding only two corners of a rectangle still gives a convex shape, which
				// setConvexPath requires.
				outline.setConvexPath(path);
			}
		});
		// Without clipping, the outline would shape only the shadow and not the drawn content.
		mBtnSetupLayout.setClipToOutline(true);
	}

	/**
	 * Reset the camera view: AutoFit scaling, then the saved rotation around
	 * the view center, and reset the pen state to match.
	 */
	private void cameraViewReset() {
		// 视图重置：自适应大小
		mCameraView.AutoFit();
		// 视图重置：准备矩阵，用于变换
		Matrix transform = new Matrix();
		// After AutoFit, this matrix holds the fitted scale and offset that the rotation is
		// composed onto.
		mCameraView.getTransform(transform);
		// 获取当前矩阵的变换
		float[] values = new float[9];
		transform.getValues(values);
		// Index 0 of the matrix values is the x scale. It is read before postRotate, because after
		// a rotation that slot would hold the scale times the cosine of the angle.
		setZoomFactor(values[0]);

		// 设置旋转
		int textureWidth = mCameraView.getWidth();
		int textureHeight = mCameraView.getHeight();
		// Pivots on the view center with integer halves; a 1920x1080 view rotates about (960,
		// 540).
		transform.postRotate(mCameraRotationDegrees, textureWidth / 2, textureHeight / 2);
		// 让新的变换生效
		mCameraView.setTransform(transform);

		// 同步复位画笔
		clearPen();
		// 同步中心位置
		mMoveY = 0;
		// The offsets are zeroed after clearPen and before zoomPen, so the pen is rescaled from an
		// unshifted origin.
		mMoveX = 0;

		// 同步画笔，笔锋
		zoomPen();
		// 显示缩放量
		showZoomFactor();
		// 同步画笔，倾斜角度
		resetPenRotation();
	}

	/**
	 * 图片显示复位。
	 * <p>
	 * 将图片缩放到适应视图大小并居中，旋转角度归零。
	 * <p>
	 * Reset画笔: 根据 resetPen 决定是清空画笔（clearPen）还是只移回偏移（movePenX/Y）。
	 * @param resetPen true 表示清空画笔。
	 */
	private void pictureViewReset(boolean resetPen) {
		mPictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int drawableWidth = getRealBitmapWidth(mPictureView);
		int drawableHeight = getRealBitmapHeight(mPictureView);
		int viewWidth = mPictureView.getWidth();
		int viewHeight = mPictureView.getHeight();
		// If the drawable or view is unmeasured, the scale stays 1 and only the centering
		// translation applies.
		boolean hasMeasuredRect = drawableWidth > 0 && drawableHeight > 0
				&& viewWidth > 0 && viewHeight > 0;
		float scale = hasMeasuredRect ? (float) viewWidth / drawableWidth : 1f;
		if (hasMeasuredRect) {
			// Takes the smaller of the two fit ratios so the whole image stays visible: 4000x3000
			// in 2000x1000 gives min(0.5, 0.333), which is 0.333.
			scale = Math.min(scale, (float) viewHeight / drawableHeight);
		}

		Matrix matrix = new Matrix();
		int centerX = getScreenCenterX();
		int centerY = getScreenCenterY();
		// The translation centers the unscaled drawable on the screen center, and postScale then
		// shrinks it about that same point, so the image stays centered.
		float translateX = centerX - drawableWidth / 2f;
		float translateY = centerY - drawableHeight / 2f;
		matrix.postTranslate(translateX, translateY);
		matrix.postScale(scale, scale, centerX, centerY);
		// The view receives its own copy of the matrix, so later edits to mPictureMatrix do not
		// change the displayed image until it is set again.
		mPictureMatrix.set(matrix);

		mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
		mPictureView.setImageMatrix(new Matrix(matrix));
		// The zoom factor is clamped to the picture limits, while the matrix keeps the unclamped
		// fit scale.
		mPictureZoomFactor = Math.max(MIN_PICTURE_ZOOM_FACTOR,
				Math.min(MAX_PICTURE_ZOOM_FACTOR, scale));
		mPictureRotationDegrees = 0;

		if (resetPen) {
			clearPen();
		} else {
			// Moving by the negated offsets returns the strokes to where they started without
			// erasing them.
			movePenX(-mMoveX);
			movePenY(-mMoveY);
		}

		// The offsets are cleared on both branches so later moves start from the reset position.
		mMoveX = 0;
		mMoveY = 0;
		zoomPen();
		showZoomFactor();
		resetPenRotation();
	}

	/**
	 * Reset the picture view and clear the pen.
	 */
	private void pictureViewReset() {
		// Convenience overload that resets the picture and also erases the strokes.
		pictureViewReset(true);
	}

	private void initView() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		Log.e(TAG, "screenW=" + dm.widthPixels + "screenH=" + dm.heightPixels);

		try {
			// A failure here is caught and logged, so view setup carries on with the view's own
			// ratio.
			mCameraView.setAutoFitWidthRatio(AUTOFIT_WIDTH_RATIO);
		}
		catch (Throwable t) {
			Log.w(TAG, "set auto fit width ratio failed", t);
		}
		// 水平像素密度
		float xdpi = this.getResources().getDisplayMetrics().xdpi;
		// 垂直像素密度
		float ydpi = this.getResources().getDisplayMetrics().ydpi;
		Log.d(TAG, "xdpi is " + xdpi);
		Log.d(TAG, "ydpi is " + ydpi);
		// 密度
		float density = this.getResources().getDisplayMetrics().density;
		Log.d(TAG, "desity=" + density);
		// 一寸屏幕上的像素点个数
		int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
		Log.d(TAG, "densityDpi=" + densityDpi);
		// 字体
		float scaledDensity = this.getResources().getDisplayMetrics().scaledDensity;
		Log.d(TAG, "scaledDensity=" + scaledDensity);
		// Kept for later conversions between dp and pixels.
		mDesity = this.getResources().getDisplayMetrics().density;

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		// Disable item animations.
		mRecyclerView.setItemAnimator(null);
		// The adapter wraps the list object itself, and this activity receives its item clicks.
		mPhotoAdapter = new RecycleAdapter(this, mPhotoList);
		mPhotoAdapter.setOnItemClickListener(this);
		mRecyclerView.setAdapter(mPhotoAdapter);
	}

	private void initCmpTeachItemList() {
		CmpTeachItemBean itemBean;

		// Two sub-layouts feed the two-panel list and four feed the four-panel list, each wrapped
		// in its own item bean.
		itemBean = new CmpTeachItemBean(mContext, mCmpTeachSub20Layout);
		mCmpTeach2ItemList.add(itemBean);
		itemBean = new CmpTeachItemBean(mContext, mCmpTeachSub21Layout);
		mCmpTeach2ItemList.add(itemBean);

		itemBean = new CmpTeachItemBean(mContext, mCmpTeachSub40Layout);
		mCmpTeach4ItemList.add(itemBean);
		itemBean = new CmpTeachItemBean(mContext, mCmpTeachSub41Layout);
		mCmpTeach4ItemList.add(itemBean);
		itemBean = new CmpTeachItemBean(mContext, mCmpTeachSub42Layout);
		mCmpTeach4ItemList.add(itemBean);
		itemBean = new CmpTeachItemBean(mContext, mCmpTeachSub43Layout);
		mCmpTeach4ItemList.add(itemBean);

		// Four pens are always created, one for each of the four-panel slots.
		for (int i = 0; i < CMP_TEACH_ITEM_LIST_MAX_NUM; i++) {
			Pen pen = new Pen();
			mCmpTeachPenList.add(pen);
		}
	}

	public void initPopupWindow() {
		View view = LayoutInflater.from(USBCameraActivity.this).inflate(R.layout.main_pop, null, false);
		// Inflated with a null root and shown at a fixed 100x100 px. The constructor's
		// focusable=true is then overridden by setFocusable(false).
		mMainPop = new PopupWindow(view, 100, 100, true);
		mMainPop.setFocusable(false);

		mTvMsgZoomFactor = view.findViewById(R.id.pop_tv_msg_zoom_factor);
		mTvMsgZoomFactor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShortMsg("11111111");
			}
		});
	}

	private void updateClipRects() {
		// The list is cleared first so repeated calls replace the regions instead of adding to
		// them.
		mClipRects.clear();

		Rect rect = new Rect();
		// Each rectangle spans from the top-left of the first button in a group to the
		// bottom-right of the last one; this one covers exit through record.
		rect.set(mBtnExitLayout.getLeft(), mBtnExitLayout.getTop(),
				mBtnRecordLayout.getRight(), mBtnRecordLayout.getBottom());
		mClipRects.add(rect);

		// rectangle containing btn_move, btn_note, btn_eraser and so on
		rect = new Rect();
		rect.set(mBtnMoveLayout.getLeft(), mBtnMoveLayout.getTop(),
				mBtnAutoFitLayout.getRight(), mBtnAutoFitLayout.getBottom());
		mClipRects.add(rect);

		// region composed of the main buttons
		rect = new Rect();
		rect.set(mBtnExpandLayout.getLeft(), mBtnExpandLayout.getTop(),
				mBtnCmpTeachLayout.getRight(), mBtnCmpTeachLayout.getBottom());
		mClipRects.add(rect);
	}

	private void initData() {
		// The main window pen, its backup and the picture pen are separate objects, so switching
		// between them does not mix strokes; the main pen starts active.
		mMainWndInfo.pen = new Pen();
		mMainWndInfoBak.pen = new Pen();
		mPicturePen = new Pen();
		setActivePen(mMainWndInfo.pen);

		updateClipRects();
		initCmpTeachItemList();
	}

	/**
	 * Switch the active pen and update draw view.
	 */
	public void setActivePen(Pen pen) {
		// The field and the draw view are updated together, so touch handling and rendering always
		// refer to the same pen.
		mActivePen = pen;
		mDrawView.setPen(mActivePen);
	}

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
            mHandler.postDelayed(mLoadingTimeoutRunnable, LOADING_RING_TIMEOUT_MS);

            if (mLoadingRingLayout.getVisibility() != View.VISIBLE) {
                mLoadingRingLayout.setVisibility(View.VISIBLE);
                startLoadingRingAnimation();
                FileLogger.getInstance(USBCameraActivity.this).log(TAG, "loading ring show: " + reason);
            }
        } catch (Throwable t) {
            Log.w(TAG, "show loading ring failed", t);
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
                FileLogger.getInstance(USBCameraActivity.this).log(TAG, "loading ring hide: " + reason);
            }
            if (mLoadingReasons.isEmpty()) {
                hideLoadingRingNow();
            }
        } catch (Throwable t) {
            Log.w(TAG, "hide loading ring failed", t);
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
            Log.w(TAG, "hide all loading ring failed", t);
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
            Log.w(TAG, "hide loading ring now failed", t);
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
            Log.w(TAG, "start loading ring animation failed", t);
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
            Log.w(TAG, "stop loading ring animation failed", t);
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
            Log.w(TAG, "watch first frame failed", t);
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
                FileLogger.getInstance(USBCameraActivity.this).log(TAG, "stop preview: " + reason);
            }
        } catch (Throwable t) {
            Log.w(TAG, "stop preview failed: " + reason, t);
        }
    }

    /**
     * Tears down camera state when the USB device is lost. Each risky step has its own try block,
     * so a failure in one step does not skip the cleanup after it.
     */
    private void handleUsbGone(String reason) {
        try {
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "handle USB gone: " + reason);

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
                Log.w(TAG, "closeCamera on usb gone failed", t);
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
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "USB gone handled: " + reason);
        } catch (Throwable t) {
            Log.w(TAG, "handleUsbGone failed: " + reason, t);
            // The failure also goes to the file log so it can be matched with the earlier "handle
            // USB gone" entry.
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "handleUsbGone failed(" + reason + "): " + t);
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
                FileLogger.getInstance(USBCameraActivity.this).log(TAG, "skip restart usb monitor: resolution switching (" + reason + ")");
                return;
            }
            isRequest = false;
            // 重新注册 USB 监听
            mCameraHelper.unregisterUSB();
            mCameraHelper.registerUSB();
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "restart usb monitor: " + reason);
        } catch (Throwable t) {
            Log.w(TAG, "restart usb monitor failed: " + reason, t);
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
        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "onStart()");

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
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "register USB monitor on start (runtime already granted)");
        }

        // Zero when the app was never backgrounded. Example: onStop at 100000 ms and onStart at
        // 175000 ms gives 75000, which is over 60000, so the monitor restarts with reason "long
        // background 75s".
        long bgMs = mBackgroundAtMs > 0 ? (SystemClock.elapsedRealtime() - mBackgroundAtMs) : 0L;
        if (bgMs > USB_RE_ENUMERATE_THRESHOLD_MS) {
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "long background detected: " + (bgMs / 1000) + "s");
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
        mHandler.postDelayed(mPerfLogRunnable, PERF_LOG_INTERVAL);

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
        IntentFilter intentFilter = new IntentFilter(INTENT_FILTER_ACTION_UPDATE);
        intentFilter.addAction(ScreenRecordService.ACTION_RECORDING_ERROR);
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
            Log.w(TAG, "unregister record receiver failed", t);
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
        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "onStop() unregister USB monitor");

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
                Log.e(TAG, "unregister usb on onStop failed", e);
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
        Log.d(TAG, "onDestroy():=====in=====");

        //记录退出日志
        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "App destroy");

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
            Log.w(TAG, "clear camera view callback failed", t);
        }

        // 解绑屏幕状态广播
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(mScreenStateReceiver);
        } catch (Throwable t) {
            Log.w(TAG, "unregister screen state receiver failed", t);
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
            Log.w(TAG, "clear compare photo list on destroy failed", e);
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
            Log.w(TAG, "clear pen data on destroy failed", t);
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
                Log.e(TAG, "release camera helper failed", e);
            }
        }

        deletePhotos();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // The trim level is logged before the perf snapshot so both entries can be matched.
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "onTrimMemory level=" + level);
        } catch (Exception ignored) {
        }
        logPerf("onTrimMemory level=" + level);
        // 按内存紧张程度释放 Glide 缓存
        if (level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_COMPLETE) {
            try {
                // TRIM_MEMORY_RUNNING_CRITICAL and TRIM_MEMORY_COMPLETE drop Glide's whole memory
                // cache.
                Glide.get(this).clearMemory();
            } catch (Exception e) {
                Log.w(TAG, "glide clearMemory failed", e);
            }
        } else if (level >= TRIM_MEMORY_BACKGROUND) {
            try {
                Glide.get(this).trimMemory(level);
            } catch (Exception e) {
                Log.w(TAG, "glide trimMemory failed", e);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "onLowMemory");
        try {
            // On low memory the Glide memory cache is cleared in full.
            Glide.get(this).clearMemory();
        } catch (Exception e) {
            Log.w(TAG, "glide clearMemory failed", e);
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
            Log.e(TAG, "show photo in main view failed", t);
            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "Show photo in main view failed: " + filePath + " : " + t);

            if (afterShown != null) afterShown.run();
        }
    }

    private void clearMainPhotoView() {
        try {
            // The pending Glide request is cleared before the drawable is nulled, so a late load
            // cannot paint the old photo back.
            Glide.with(this).clear(mPictureView);
        } catch (Throwable t) {
            Log.w(TAG, "glide clear picture view failed", t);
        }
        try {
            mPictureView.setImageDrawable(null);
        } catch (Throwable t) {
            Log.w(TAG, "clear picture view failed", t);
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
            Log.w(TAG, "check usb device presence failed", t);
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
            Log.w(TAG, "request camera permission failed", t);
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
                if (cameraDevice.getProductId() == TARGET_CAMERA_PID) {
                    return cameraDevice;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "find target camera device failed", t);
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
        hideAllToolPanelExcept(PANEL_TYPE_SETUP);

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
        setToolMode(TOOL_DRAG);
    }

    public void onBtnMoveSelClick(View view) {
        // Only closes the panels; the tool mode is unchanged.
        hideAllToolPanel();
    }

    public void onBtnNoteClick(View view) {
        hideAllToolPanel();
        // Closes all panels and passes tool mode 1 to setToolMode.
        setToolMode(TOOL_NOTE);
    }

    public void onBtnNoteSelClick(View view) {
        // Closes every panel but this one, then toggles the note panel.
        hideAllToolPanelExcept(PANEL_TYPE_NOTE);

        if (mNotePanelLayout.getVisibility() == View.VISIBLE) {
            mNotePanelLayout.setVisibility(View.INVISIBLE);
        } else {
            mNotePanelLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onBtnEraserClick(View view) {
        hideAllToolPanel();
        // Closes all panels and passes tool mode 2 to setToolMode.
        setToolMode(TOOL_ERASER);
    }

    /*
     * Drives a USB camera screen: rotating the live preview or a still picture along with drawn pen
     * tracks, freezing and unfreezing the preview, capturing photos with one fallback retry, and
     * holding some buttons disabled during a launch warmup. procRotate chooses the target from
     * mOperView and view visibility, and each rotation then turns mActivePen about the same centre
     * shifted by mMoveX and mMoveY. Freeze and capture paths toggle button gates and post delayed work
     * on mHandler. Storage probes run on worker threads and reach the UI thread only by posting to
     * mHandler. Zoom helpers keep the camera and picture factors clamped to their bounds.
     */


    /**
     * 拍照按钮保护兜底：3 秒后无条件恢复，防止异常导致永久禁用
     */
    private static final long PHOTO_BTN_TIMEOUT_MS = 3000;

    /**
     * Hides tool panels other than the one numbered 2, then toggles the eraser panel; any state
     * other than VISIBLE, GONE included, counts as hidden and becomes VISIBLE.
     */
    public void onBtnEraserSelClick(View view) {

        hideAllToolPanelExcept(PANEL_TYPE_ERASER);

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
        if(OPER_VIEW_CMP_TEACH_THUMB == mOperView) { //CMPTeach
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
                msgHide.what = MSG_MSG_TIMESOUT;
                msgHide.arg1 = TV_MSG_FROZEN;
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
                msgHide.what = MSG_MSG_TIMESOUT;
                msgHide.arg1 = TV_MSG_UNFROZEN;
                mHandler.sendMessageDelayed(msgHide, 1000);

                mBtnFrozenTitle.setText(mContext.getResources().getString(R.string.frozen));
                mBtnFrozenLayout.setBackground(mContext.getResources().getDrawable(R.drawable.tb_frozen));

                mBtnFrozenLayout.setEnabled(false);
                setBtnPhotoEnable();
            }
        } catch (Exception e) {
            Log.e(TAG, "frozen/unfrozen failed", e);
            FileLogger.getInstance(this).log(TAG,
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
            Log.e(TAG, "reset freeze state failed", e);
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
                        File dir = PhotoDir.refresh(app);
                        FileLogger.getInstance(app).log(TAG,
                                "photo dir ready: " + dir + " (primary=" + PhotoDir.isPrimaryUsable() + ")");
                    } catch (Throwable t) {
                        FileLogger.getInstance(app).log(TAG,
                                "photo dir probe failed: " + t);
                    }
                }
            }, "PhotoDirProbe").start();
        } catch (Throwable e) {
            Log.e(TAG, "checkAppDirs failed", e);
        }
    }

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
        FileLogger.getInstance(this).log(TAG,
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
                    Log.w(TAG, "prepare storage dirs failed", t);
                }
                // Example: attempts 0, 1 and 2 each schedule a retry 3 s later and attempt 3 only
                // logs, so there are at most four probes and three retries.
                if (ready) {
                    FileLogger.getInstance(app).log(TAG,
                            "storage dirs prepared: " + PhotoDir.resolve(app)
                                    + " (primary=" + PhotoDir.isPrimaryUsable() + ")");
                    // 顺带做一次写入预热
                    try {
                        // Prewarm errors are swallowed; readiness already counts as success.
                        PhotoDir.prewarmWrite(PhotoDir.resolve(app));
                        FileLogger.getInstance(app).log(TAG,
                                "storage dirs prewarmed");
                    } catch (Throwable t) {
                        // 预热失败不影响主流程
                    }
                } else if (attempt < 3) {
                    FileLogger.getInstance(app).log(TAG,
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
                    FileLogger.getInstance(app).log(TAG,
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
            FileLogger.getInstance(this).log(TAG,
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

        FileLogger.getInstance(this).log(TAG,
                "Take photo: " + photoPath + " (primary=" + PhotoDir.isPrimaryUsable() + ")");
        note("Take photo");

        try {
            mCameraHelper.capturePicture(photoPath, mCameraRotationDegrees, new AbstractUVCCameraHandler.OnCaptureListener() {
                @Override
                public void onCaptureResult(String path) {
                    // A null path means the capture failed; a retry happens only if this capture
                    // has not retried yet and the primary directory is usable.
                    if (path == null) {
                        FileLogger.getInstance(USBCameraActivity.this).log(TAG,
                                "Take photo failed: capture returned null");
                        note("Take photo failed");
                        if (mPhotoRetryPending && PhotoDir.isPrimaryUsable()) {
                            // Cleared before retrying so the retry's own failure cannot start
                            // another retry.
                            mPhotoRetryPending = false;
                            File fallbackDir = PhotoDir.forceFallback(USBCameraActivity.this);
                            if (fallbackDir != null) {
                                String retryPath = fallbackDir.getPath() + "/" + System.currentTimeMillis() + "." + currentPhotoFormat;
                                FileLogger.getInstance(USBCameraActivity.this).log(TAG,
                                        "Take photo retry with fallback dir: " + retryPath);
                                try {
                                    // The retry's callback shows a message on failure and reports
                                    // success through onPhotoCaptured; the return after this call
                                    // skips the failure message below.
                                    mCameraHelper.capturePicture(retryPath, mCameraRotationDegrees, new AbstractUVCCameraHandler.OnCaptureListener() {
                                        @Override
                                        public void onCaptureResult(String retryPathResult) {
                                            if (retryPathResult == null) {
                                                FileLogger.getInstance(USBCameraActivity.this).log(TAG,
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
                                    Log.w(TAG, "capture retry failed", retryEx);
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
            Log.e(TAG, "capturePicture failed", e);
            FileLogger.getInstance(this).log(TAG,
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
        FileLogger.getInstance(this).log(TAG,
                "Photo saved: " + path);
        note("Photo saved");
        logPerf("Photo saved");
        mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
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

    /*
     * Runs the main USB camera screen: a live camera preview, a single-picture view and a
     * compare-teaching mode that shows photo thumbnails, each chosen by mOperView and by which view is
     * visible. The button handlers hide the tool panels, switch views and then start or stop the
     * preview through mCameraHelper. Zoom, rotation and pen offsets are kept in fields and read by the
     * auto-fit and real-size paths. Preview restarts are posted to mCameraView's queue so they run
     * after the layout changes. Each posted restart checks the mode and mIsSwitchingResolution again
     * before it calls startPreview.
     */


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

        if (OPER_VIEW_CMP_TEACH_THUMB == mOperView) {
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
        if (OPER_VIEW_CMP_TEACH_THUMB == mOperView) {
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
            Log.w(TAG, "dismiss about popup failed", t);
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
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_PHOTO_DIR);
        }

        // The picker opens only at a document URI of the external storage provider: "primary:"
        // and the folder's path below the storage root, the parent of the public Pictures folder.
        String path = folder.getPath();
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent() + "/";
        if (path.startsWith(root)) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", "primary:" + path.substring(root.length())));
        }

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
        Log.d(TAG, "onBtnCmpTeachClick()===in===");

        // 进入比对教学前，关闭所有 Loading Ring
        hideAllLoadingRing();

        // The reset must run while the view is still visible, because these checks read visibility
        // and the views are hidden a few lines below.
        if (mCameraView.getVisibility() == View.VISIBLE)
            cameraViewReset();
        else if (mPictureView.getVisibility() == View.VISIBLE)
            pictureViewReset();

        mOperView = OPER_VIEW_CMP_TEACH_THUMB;
        setListSelect(false);
        mCmpTeachPhotolist.clear();
        mPhotoAdapter.setIsCmpTeach(true);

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
                Log.d(TAG, "stopCameraPreviewForCompare()===in===");
                FileLogger.getInstance(this).log(TAG, "stop preview for compare teaching");
                try {
                    mCameraHelper.stopPreview();
                } catch (Exception e) {
                    Log.e(TAG, "stop preview for compare failed", e);
                }
            }
        }
    }

    /**
     * Restores the camera pen, then posts the restart to the view's queue. It does nothing when
     * mCameraHelper is null or the camera is not open.
     */
    private void startCameraPreviewAfterCompare() {
        Log.d(TAG, "startCameraPreviewAfterCompare()===in===");
        restoreCameraPen();
        FileLogger.getInstance(this).log(TAG, "start preview after compare teaching");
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
                        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "skip start preview after compare: back in picture/compare mode");
                        return;
                    }
                    // 分辨率切换中，放弃恢复
                    if (mIsSwitchingResolution) {
                        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "skip start preview after compare: resolution switching");
                        return;
                    }
                    // startPreview is called only when a surface texture exists and the preview is
                    // not already running. With no texture the task only logs and does not start
                    // the preview.
                    if (mUVCCameraView.getSurfaceTexture() != null) {
                        if (!mCameraHelper.isPreviewing()) {
                            try {
                                mCameraHelper.startPreview(mUVCCameraView);
                                FileLogger.getInstance(USBCameraActivity.this).log(TAG, "preview restarted after compare");
                            } catch (Exception e) {
                                Log.e(TAG, "start preview after compare failed", e);
                            }
                        }
                    } else {
                        if (!mCameraHelper.isPreviewing()) {
                            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "preview surface not ready, wait for callback");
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
                Log.d(TAG, "stopCameraPreviewForPicture()===in===");
                FileLogger.getInstance(this).log(TAG, "stop preview for picture preview");
                try {
                    mCameraHelper.stopPreview();
                } catch (Exception e) {
                    Log.e(TAG, "stop preview for picture failed", e);
                }
            }
        }
    }

    // Start camera preview after picture preview closed.
    private void startCameraPreviewAfterPicture() {
        // The photo button is turned on before the camera check, so it is enabled even if the
        // camera is closed.
        Log.d(TAG, "startCameraPreviewAfterPicture()===in===");
        restoreCameraPen();
        // 在预览恢复时才使拍照按钮可用
		setBtnPhotoEnable();
        if (mCameraHelper != null && isCameraOpened()) {
            FileLogger.getInstance(this).log(TAG, "start preview after picture preview");
            mCameraView.post(new Runnable() {
                @Override
                public void run() {
                    if (mUVCCameraView == null || mCameraHelper == null)
                        return;
                    // 如果当前在分辨率切换流程中，忽略本次回调
                    if (mIsSwitchingResolution) {
                        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "skip start preview after picture: resolution switching in progress");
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
                            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "preview restarted after picture");
                        } catch (Throwable t) {
                            Log.e(TAG, "start preview after picture failed", t);
                            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "start preview after picture failed: " + t.getMessage());
                        }
                    } else {
                        // Surface not ready or already previewing: rely on surface callback to start
                        if (!mCameraHelper.isPreviewing()) {
                            FileLogger.getInstance(USBCameraActivity.this).log(TAG, "preview surface not ready(picture), wait for callback");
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
        Log.d(TAG, "onBtnCmpTeachExitClick()===in===");

        mOperView = OPER_VIEW_NORMAL;
        setListSelect(false);
        clearCmpTeachPhotoList();
        mPhotoAdapter.setIsCmpTeach(false);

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
        // When no storage directory is available, the flag and the button are released here, before
        // any capture or timer is started.
        if (saveDir == null) {
            showShortMsg("存储目录不可用，请重试");
            mIsNoteSaving = false;
            resetNoteSaveButtonState();
            return;
        }
        // The file name is the current epoch time in milliseconds followed by the format
        // extension.
        String fileName = String.valueOf(System.currentTimeMillis());
        final String notePath = saveDir.getPath() + "/" + fileName + "." + currentPhotoFormat;
        FileLogger.getInstance(this).log(TAG, "Note save start: " + notePath + " (primary=" + PhotoDir.isPrimaryUsable() + ")");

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
        final long saveStartMs = mNoteSaveStartMs;
        mHandler.postDelayed(new Runnable() {
            // This timer fires ten seconds after every save start, whatever the outcome, and
            // clears only the flag, unless a later save has started since; the button's look is
            // left to the normal finish paths.
            @Override
            public void run() {
                if (mNoteSaveStartMs == saveStartMs) {
                    mIsNoteSaving = false;
                }
            }
        }, 10000L);

        // 先抓拍并合成批注，再按 rotation 旋转后保存
        int rotation = ((mCameraRotationDegrees % 360) + 360) % 360;
        FileLogger.getInstance(this).log(TAG, "Note save rotation=" + rotation);
        // The rotation has been normalised into 0..359, so -90 becomes ((-90 % 360) + 360) % 360 =
        // 270 and 450 becomes 90; attempt 0 starts the retry count.
        captureNoteFrame(notePath, invcvm, xOffset, yOffset, captureFrameWidth, captureFrameHeight, rotation, 0);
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
        Log.e(TAG, "note save failed: " + reason);
        FileLogger.getInstance(this).log(TAG, "Note save failed: " + reason);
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
                        FileLogger.getInstance(USBCameraActivity.this).log(TAG, "Note frame partial/gray, retry #" + (attempt + 1));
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
                                Log.w(TAG, "rotate note frame failed", t);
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
                        FileLogger.getInstance(USBCameraActivity.this).log(TAG,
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
                    Log.e(TAG, "note save failed", t);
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
                        FileLogger.getInstance(getApplicationContext()).log(TAG, (finalSaved ? "Note saved: " : ("Note save failed: " + (finalError == null ? "" : finalError))) + " " + notePath);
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
            FileLogger.getInstance(this).log(TAG,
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
                            FileLogger.getInstance(USBCameraActivity.this).log(TAG,
                                    "Note frame downsampled: sampleSize=" + sampleSize);
                        }
                        return bitmap;
                    }
                } catch (OutOfMemoryError oom) {
                    Log.w(TAG, "decode note frame OOM, sampleSize=" + sampleSize);
                } catch (Throwable t) {
                    Log.w(TAG, "decode note frame failed, sampleSize=" + sampleSize, t);
                    // Any other decode error ends the attempts at once, with no larger sample size
                    // tried.
                    return null;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "decode note frame failed", t);
        }
        return null;
    }

    /*
     * Shows a live USB camera preview or a still picture, overlays pen strokes on it, and handles
     * zoom, the comparison item's enlarge and shrink, and the tool panel selection markers. mOperView
     * holds the current mode, and mActivePen switches between the main window's pen and the comparison
     * item's pen. Zoom buttons first scale whichever view is visible. zoomPen then rescales the
     * strokes around the same pivot (view center plus mMoveX/mMoveY), and showZoomFactor shows a
     * percentage that message 21 hides again. onEnlargeBtnClick records the item's offsets and entry
     * rotation, and onSmallBtnClick writes the offsets and any added rotation back to the item.
     */


	/** Picks a power-of-two sample size so the decoded frame stays within a pixel budget that shrinks when free memory is low. */
	private int calcNoteFrameSampleSize(int width, int height) {
		// A value of 0 or less is not treated as low memory, so it falls through to the largest
		// budget.
		long availMb = PerfStats.availableMemoryMb(this);
		long maxDecodedPixels;
		if (availMb > 0 && availMb < 250) {
			maxDecodedPixels = 2000000L;
		} else if (availMb > 0 && availMb < 450) {
			maxDecodedPixels = 4000000L;
		} else {
			maxDecodedPixels = 20000000L;
		}
		// Multiplying as longs keeps large dimensions from overflowing int. For example, 4000x3000
		// gives 12,000,000 pixels.
		long totalPixels = (long) width * (long) height;
		// Zero or negative dimensions skip sampling.
		if (totalPixels <= 0) {
			return 1;
		}
		int inSampleSize = 1;
		// Doubles until the pixel count divided by size squared fits the budget. With a 4M budget
		// and 12M pixels, size 1 fails and size 2 gives 3M, so it returns 2. The loop stops at 16
		// even if the budget is still exceeded.
		while (inSampleSize < 16) {
			long scaledSquared = (long) inSampleSize * (long) inSampleSize;
			if (totalPixels / scaledSquared <= maxDecodedPixels) {
				break;
			}
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** Draws all pen strokes of mActivePen onto the given canvas, scaled from the source size to the destination size. */
	private void drawPenOnFrame(Canvas canvas, int destWidth, int destHeight,
	                             Matrix cameraTopLeftToScreenTopLeft,
	                             float cameraLeft, float cameraTop,
	                             int srcWidth, int srcHeight) {
		// With no active pen, nothing is drawn.
		if (mActivePen == null) return;
		// A source dimension of 0 or less falls back to a scale of 1 on that axis.
		float sx = (srcWidth > 0) ? ((float) destWidth / srcWidth) : 1f;
		float sy = (srcHeight > 0) ? ((float) destHeight / srcHeight) : 1f;
		// A stroke has a single width, so the two axis scales are averaged. For example, 1920x1080
		// drawn at 960x540 gives 0.5, so a width of 4 becomes 2, and the result is never below 1.
		float avgScale = (sx + sy) / 2f;

		Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setStrokeJoin(Paint.Join.ROUND);

		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setStyle(Paint.Style.FILL);

		float[] pt = new float[2];
		// The pen is locked for the whole loop, and the finally block unlocks it even if drawing
		// throws.
		mActivePen.Lock();
		try {
			int trackCount = mActivePen.GetTrackCount();
			for (int t = 0; t < trackCount; t++) {
				PenTrack track = mActivePen.GetTrack(t);
				// Tracks with no points array or no count are skipped.
				if (track == null || track.Points == null || track.Count <= 0) continue;

				pen.setColor(track.PenColor);
				fill.setColor(track.PenColor);
				float strokeW = Math.max(1.0f, track.PenWidth * avgScale);
				pen.setStrokeWidth(strokeW);

				float prevScreenX = 0, prevScreenY = 0;
				boolean hasPrev = false;

				for (int i = 0; i < track.Count; i++) {
					PenPoint op = track.Points[i];
					// A null point breaks the stroke, so the next point starts a new segment
					// instead of joining the last one.
					if (op == null) {
						hasPrev = false;
						continue;
					}
					// Points are stored relative to the camera origin. Adding cameraLeft/cameraTop
					// and mapping through the matrix gives screen coordinates, which are then
					// scaled to the destination size.
					pt[0] = op.x + cameraLeft;
					pt[1] = op.y + cameraTop;
					cameraTopLeftToScreenTopLeft.mapPoints(pt);

					float screenX = pt[0] * sx;
					float screenY = pt[1] * sy;

					// A track with one point is drawn as a dot whose diameter is the stroke width.
					// Longer tracks draw a line between each pair of consecutive non-null points.
					if (track.Count == 1) {
						canvas.drawCircle(screenX, screenY, strokeW / 2f, fill);
					} else if (hasPrev) {
						canvas.drawLine(prevScreenX, prevScreenY, screenX, screenY, pen);
					}
					prevScreenX = screenX;
					prevScreenY = screenY;
					hasPrev = true;
				}
			}
		} finally {
			mActivePen.Unlock();
		}
	}

	public void onBtnLocalFileClick(View view) {
		// Tool panels are hidden first, even when the click then stops at the full-list check or
		// the mIsSelectingImage guard.
		hideAllToolPanel();
		if (mPhotoList.size() >= PHOTO_LIST_MAX_NUM) {
			showLocalFileFullHint();
			return;
		}
		if (mIsSelectingImage) return;
		jumpToSelectImage();
	}

	/** Shows the "local files full" hint and hides it again after 5 seconds. */
	private void showLocalFileFullHint() {
		if (mLocalFileFullHint == null) return;
		mLocalFileFullHint.setVisibility(View.VISIBLE);
		// Removing the pending hide first means repeated clicks restart the 5-second timer instead
		// of stacking hides.
		mHandler.removeCallbacks(mLocalFileFullHintHideRunnable);
		mHandler.postDelayed(mLocalFileFullHintHideRunnable, 5000);
	}

	private int getStatusBarHeight() { 
      int result = 0; 
      // Looks up the platform's status bar dimension by name. If it is not found, the id is 0 and
      // the height stays 0.
      int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android"); 
      if (resourceId > 0) { 
          result = mContext.getResources().getDimensionPixelSize(resourceId); 
      } 
      return result; 
    }    	
    
    public void setEnlargeBtnVisible(boolean visible) {
    	if (visible) {
    		// Showing needs an item and its rect. Otherwise the method returns before the
    		// visibility changes, while hiding always takes effect.
    		if (mOperCmpTeachItem == null) return;
    		Rect mr = mOperCmpTeachItem.getOnScreenRect();
    		if (mr == null) return;

    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEnlargeBtn.getLayoutParams();
        	
        	int statusH = getStatusBarHeight();
    		        	
        	// Puts the button at the rect's bottom-left. For example, a bottom of 900, a button
        	// height of 60 and a status bar of 48 give a top of 792.
        	int top = mr.bottom - mEnlargeBtn.getHeight() - statusH;
        	lp.setMargins(mr.left, top, mr.left + mEnlargeBtn.getWidth(), top + mEnlargeBtn.getHeight());
        	mEnlargeBtn.setLayoutParams(lp);
    	}
    	
    	mEnlargeBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    
	public void onEnlargeBtnClick(View view) {
		Log.d(TAG, "onEnlargeBtnClick()===in===");

        // Each null check returns before any state changes, so a failed enlarge leaves the mode,
        // pen and offsets as they were.
        if (mOperCmpTeachItem == null) return;

        String imageUrl = mOperCmpTeachItem.getPictureUrl();
        if (imageUrl == null) return;

        Pen cmpPen = mOperCmpTeachItem.getPen();
        if (cmpPen == null) return;

        final int cmpRotation = mOperCmpTeachItem.getPictureRotationDegrees();
        // Saved before the picture loads so onSmallBtnClick can work out only the rotation added
        // while enlarged.
        mCmpTeachEnlargeEnterRotation = cmpRotation;

        // The pen and offsets switch at once, while the view changes wait for the callback below.
        setActivePen(cmpPen);

        mMoveX = mOperCmpTeachItem.getMoveX();
        mMoveY = mOperCmpTeachItem.getMoveY();

        // Runs after the photo is shown: reset, apply the entry rotation, set real size, then show
        // the zoom factor. mOperView becomes 2 only at the end.
        showPhotoInMainView(imageUrl, new Runnable() {
            @Override
            public void run() {
                mPictureView.setVisibility(View.VISIBLE);

                pictureViewReset(false);
                if (cmpRotation != 0) {
                    pictureViewRotationDegrees(cmpRotation);
                }
                pictureViewRealSize();

                showZoomFactor();

                mCmpTeachRootLayout.setVisibility(View.INVISIBLE);

                setEnlargeBtnVisible(false);
                mSmallBtn.setVisibility(View.VISIBLE);

                mOperView = OPER_VIEW_CMP_TEACH_LARGE;

                FileLogger.getInstance(USBCameraActivity.this).log(TAG,
                        "CmpTeach enlarge done: " + imageUrl + " rotation=" + cmpRotation);
            }
        });
	}

	public void onSmallBtnClick(View view) {
		Log.d(TAG, "onSmallBtnClick()===in===");

		// Hands drawing back to the main window's pen.
		setActivePen(mMainWndInfo.pen);
		
		if (mOperCmpTeachItem != null) {
    		mOperCmpTeachItem.setMoveX(mMoveX);
    		mOperCmpTeachItem.setMoveY(mMoveY);

    		// Apply only the rotation made while enlarged (delta from the entry rotation)
    		// to the CMP bean, since the bean already holds the entry rotation.
    		int delta = ((mPictureRotationDegrees - mCmpTeachEnlargeEnterRotation) % 360 + 360) % 360;
    		// For example, an entry rotation of 90 and a current rotation of 0 give
    		// ((0-90)%360+360)%360 = 270. A zero delta skips both the sync and the log.
    		if (delta != 0) {
    			mOperCmpTeachItem.pictureViewRotationDegrees(delta);
    			FileLogger.getInstance(USBCameraActivity.this).log(TAG,
    					"CmpTeach exit enlarge: sync rotation delta=" + delta
    					+ " -> bean=" + mOperCmpTeachItem.getPictureRotationDegrees());
    		}
    	}
		
		// Clears the enlarged picture before returning to the comparison layout, mode 1.
		mPictureView.setImageDrawable(null);
		mPictureView.setVisibility(View.INVISIBLE);

		mCmpTeachRootLayout.setVisibility(View.VISIBLE);

		setEnlargeBtnVisible(true);
		
		mSmallBtn.setVisibility(View.INVISIBLE);
		
		mOperView = OPER_VIEW_CMP_TEACH_THUMB;
	}

	/**
	 * These read single entries of the 3x3 matrix. MSCALE_X equals the scale only when there is no
	 * rotation or skew.
	 */
	private float getMatrixScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
	private float getMatrixTransX(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}
	private float getMatrixTransY(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_Y];
	}
	
    public void clearPen() {
    	mActivePen.Clear();
    }
    
    
	public void zoomPen() {	
		// Uses the same pivot as the view zooms, the center plus mMoveX/mMoveY, so the strokes
		// scale together with the image.
		int mainW = mDrawView.getWidth();
		int mainH = mDrawView.getHeight();
		int x = mainW / 2 + mMoveX;
		int y = mainH / 2 + mMoveY;
		
		// Passes the cumulative zoom factor, not the single step of 0.9 or 1.1.
		float z = isPicturePreviewMode() ? mPictureZoomFactor : mZoomFactor;
		
		mActivePen.ZoomAllTrack(x, y, z);
	}

	/**
	 * If the camera is closed or mulZoomFactor returns false, the transform is left alone, but the
	 * caller still runs zoomPen and showZoomFactor.
	 */
	private void cameraViewZoomOut() {
    	if( !isCameraOpened() ) {
        	return;
        }
		
		if ( !mulZoomFactor(mZoomFactor, 0.9f) ) return;
		
		float z = 0.9f;	
		
        Matrix matrix = new Matrix();
		mCameraView.getTransform(matrix);
		int viewWidth =  mCameraView.getWidth();
		int viewHeight =  mCameraView.getHeight();
		// postScale builds on the current transform, so steps compound: two zoom-outs give 0.81.
		matrix.postScale(z, z, viewWidth / 2 + mMoveX, viewHeight / 2 + mMoveY);
		mCameraView.setTransform(matrix);
		mCameraView.invalidate();
    }
	
	private void pictureViewZoomOut() {
		if ( !mulPictureZoomFactor(0.9f) ) return;
		
		float z = 0.9f;	
				
		Matrix matrix = mPictureView.getImageMatrix();
		int viewWidth =  mCameraView.getWidth();
		int viewHeight =  mCameraView.getHeight();
		matrix.postScale(z, z, viewWidth / 2 + mMoveX, viewHeight / 2 + mMoveY);
		// An ImageView uses its image matrix only with scale type MATRIX, so the type is set
		// before the matrix.
		mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
		mPictureView.setImageMatrix(matrix);
		mPictureView.invalidate();
	}
	
	public void onBtnZoomOutClick(View view) {
		// In comparison mode, zoom goes to the item as a change of -0.1 and returns, skipping the
		// views, the pen and the indicator.
		if (OPER_VIEW_CMP_TEACH_THUMB == mOperView) {
			if (mOperCmpTeachItem != null) mOperCmpTeachItem.addZoom(-0.1f);
			return;
		}
		
		// If both views are visible, the camera view wins.
		if (mCameraView.getVisibility() == View.VISIBLE) {
			cameraViewZoomOut();
	    } else if (mPictureView.getVisibility() == View.VISIBLE) {
			pictureViewZoomOut();
	    }
		
		zoomPen();
		
		showZoomFactor();
	}


	
    private void cameraViewZoomIn() {
    	if( !isCameraOpened() ) {
        	return;
        }
		
		if ( !mulZoomFactor(mZoomFactor, 1.1f) ) return;

		float z = 1.1f;	
			
        Matrix matrix = new Matrix();
		mCameraView.getTransform(matrix);
		int viewWidth =  mCameraView.getWidth();
		int viewHeight =  mCameraView.getHeight();
		matrix.postScale(z, z, viewWidth / 2 + mMoveX, viewHeight / 2 + mMoveY);
		mCameraView.setTransform(matrix);
		mCameraView.invalidate();
    }

	private void pictureViewZoomIn() {
		if ( !mulPictureZoomFactor(1.1f) ) return;
		
		float z = 1.1f;	
				
		Matrix matrix = mPictureView.getImageMatrix();
		int viewWidth =  mCameraView.getWidth();
		int viewHeight =  mCameraView.getHeight();
		matrix.postScale(z, z, viewWidth / 2 + mMoveX, viewHeight / 2 + mMoveY);
		mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
		mPictureView.setImageMatrix(matrix);
		mPictureView.invalidate();
	}
	
    public void onBtnZoomInClick(View view) {
		// Same as zoom out: in comparison mode the item gets +0.1, and nothing else changes.
		if (OPER_VIEW_CMP_TEACH_THUMB == mOperView) {
			if (mOperCmpTeachItem != null) mOperCmpTeachItem.addZoom(0.1f);
			return;
		}
		
		if (mCameraView.getVisibility() == View.VISIBLE) {
			cameraViewZoomIn();
	    } else if (mPictureView.getVisibility() == View.VISIBLE) {
			pictureViewZoomIn();
	    }
		
		zoomPen();
		
		showZoomFactor();
	}
    
    
    public void setLineSize(int width) {
    	// mPenWidth is set for any value, but only 0-3 move the marker onto the matching size
    	// icon. Other values leave the marker where it was.
    	this.mPenWidth = width;
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mNoteLineSizeSelect.getLayoutParams();
        switch (width) {
			case PEN_SIZE_SMALL:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_linesize_small);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_linesize_small);
				break;
			case PEN_SIZE_MIDDLE:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_linesize_middle);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_linesize_middle);
				break;
			case PEN_SIZE_MIDDLE_LARGE:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_linesize_middle_large);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_linesize_middle_large);
				break;
			case PEN_SIZE_LARGE:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_linesize_large);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_linesize_large);
				break;

			default:
				break;
		}
		mNoteLineSizeSelect.setLayoutParams(lp);
    }
    
    public void setPenColor(int color) {
    	// Colors 0-8 align the marker with their swatch. Other values change only mPenColor.
    	mPenColor = color;
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mNoteColorSelect.getLayoutParams();
        switch (color) {
			case PEN_COLOR_BLACK:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_black);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_black);
				break;
			case PEN_COLOR_WHITE:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_white);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_white);
				break;
			case PEN_COLOR_RED:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_red);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_red);
				break;
			case PEN_COLOR_BLUE:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_blue);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_blue);
				break;
			case PEN_COLOR_GREEN:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_green);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_green);
				break;	
			case PEN_COLOR_YELLOW:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_yellow);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_yellow);
		        break;
			case PEN_COLOR_PURPLE:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_purple);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_purple);
		        break;  
			case PEN_COLOR_CYAN:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_cyan);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_cyan);
		        break;  
			case PEN_COLOR_BROWN:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_brown);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_brown);
		        break;  
			default:
				break;
        }
        mNoteColorSelect.setLayoutParams(lp);
    }
    
    public void setEraserType(int type) {
    	mEraserType = type;
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEraserSelect.getLayoutParams();
        // Type 0 aligns the marker with the small eraser's right edge, and type 1 with the big
        // eraser's.
        switch (type) {
			case ERASER_TYPE_SMALL:
				lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_small_eraser);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_small_eraser);
				break;
			case ERASER_TYPE_BIG:
				lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_big_eraser);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_big_eraser);
				break;
		}
        mEraserSelect.setLayoutParams(lp);
    }
    
    public void setEraserSliderPos(int dragx) {
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEraserSlider.getLayoutParams();
		// The slider's position is its left margin, dragx pixels.
		lp.setMargins(dragx, 0, 0, 0);
		mEraserSlider.setLayoutParams(lp);
    }

    

    /**
     * Reads pointers 0 and 1, so callers must ensure two pointers are down.
     */
    private float getSpacing(MotionEvent event) {
	    // 两个触摸点在x方向的距离
	    float x = event.getX(0) - event.getX(1);
	    // 两个触摸点在y方向的距离
	    float y = event.getY(0) - event.getY(1);
	    return (float) Math.sqrt(x * x + y * y);
	}


	private void cameraViewMove(float newSpacing) {
		Matrix matrix = new Matrix();
		mCameraView.getTransform(matrix);
		
		// The scale step is the current zoom factor divided by newSpacing, applied around the
		// center-plus-offset pivot.
		float z = mZoomFactor / newSpacing;
		
		int viewWidth =  mCameraView.getWidth();
		int viewHeight =  mCameraView.getHeight();
		matrix.postScale(z, z, viewWidth/2 + mMoveX, viewHeight/2 + mMoveY);
		mCameraView.setTransform(matrix);
		mCameraView.invalidate();
    }
	
	private void pictureViewMove(float newSpacing) {
		Matrix matrix = mPictureView.getImageMatrix();
		
		float z = mPictureZoomFactor / newSpacing;
				
		int viewWidth =  mPictureView.getWidth();
		int viewHeight =  mPictureView.getHeight();
		matrix.postScale(z, z, viewWidth/2 + mMoveX, viewHeight/2 + mMoveY);  
		mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
		mPictureView.setImageMatrix(matrix);
		mPictureView.invalidate();
	}
	
	private void showZoomFactor(float zoom) {
		// The cast truncates, so 1.215 shows as 121%.
		int displayZoom = (int)(zoom * 100f);
		mMsgZoomFactor.setText(String.format("%d%%", displayZoom));
		mMsgZoomFactor.setVisibility(View.VISIBLE);
		
		// message 21 hides the zoom factor text again
		mHandler.removeMessages(MSG_MSG_ZOOMFACTOR_TIMESOUT);
		Message msg = new Message();
        msg.what = MSG_MSG_ZOOMFACTOR_TIMESOUT;
        msg.arg1 = TV_MSG_ZOOMFACTOR;
        mHandler.sendMessageDelayed(msg, 1000);
	}
	
	private void showZoomFactor() {
		// Shows the factor of whichever view is active, using the same test as zoomPen.
		float zoom =  isPicturePreviewMode() ? mPictureZoomFactor : mZoomFactor;
		showZoomFactor(zoom);
	}

    /*
     * Routes touch input for a USB camera viewer screen: one onTouch dispatches by view id, sending
     * draw-surface touches to a mode-dependent gesture handler and treating every other view as a
     * button or palette swatch. On the draw surface, the first finger down hides the tool panels
     * unless it lands inside one, then calls the drag, note or eraser down, move or up helper chosen
     * by mToolMode. A second finger switches to pinch mode, where the change in distance between the
     * fingers adjusts either the picture zoom or the camera zoom. The eraser slider is dragged
     * relative to a stored down position and clears the drawing near the end of its track. Menu and
     * tool buttons give pressed feedback by swapping title colours between press and release, and
     * recording starts or stops on release.
     */


    /**
     * Returns false for every view, so the view's own onTouchEvent and click handling still run
     * after this; whether later MOVE and UP events reach this listener depends on that view
     * consuming ACTION_DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            // mOperView values 0 and 2 share the normal handler, and 1 uses the thumb handler; any
            // other value leaves draw view touches unhandled. The boolean result of either handler
            // is discarded here.
            case R.id.draw_view:
                if (mOperView == OPER_VIEW_NORMAL) {
                    onTouchOperViewNormal(v, event);
                } else if (mOperView == OPER_VIEW_CMP_TEACH_LARGE) {
                    onTouchOperViewNormal(v, event);
                } else if (mOperView == OPER_VIEW_CMP_TEACH_THUMB) {
                    onTouchOperViewCmpTeachThumb(v, event);
                }
                break;
            case R.id.rl_eraser_slider_back:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only the down position is stored on press; the slider is not moved until the
                    // first MOVE arrives.
                    touchDownX = (int) event.getX();
                    touchDownY = (int) event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int newX = (int) event.getX() - touchDownX;
                    // The slider is positioned only when newX is above 0 and its right edge stays
                    // inside the track. For example, a press at x=20 followed by a move to x=120
                    // gives newX=100; with a 60 px slider on a 400 px track, 100+60<400, so it is
                    // placed at 100.
                    if ((newX > 0) && (newX + mEraserSlider.getWidth() < mEraserSliderBackLayout.getWidth())) {
                        setEraserSliderPos(newX);
                    }
                    // slider pushed to the end clears the drawing
                    if ((newX + mEraserSlider.getWidth() + 5) >= mEraserSliderBackLayout.getWidth()) {
                        // With a 60 px slider on a 400 px track, this clears once newX >= 335.
                        // That is five pixels before positioning stops. The test is independent of
                        // the one above, so every MOVE past the mark clears again and asks the
                        // draw view to render.
                        clearPen();
                        mDrawView.requestRender();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release always snaps the slider back to the start, whether or not the
                    // drawing was cleared.
                    setEraserSliderPos(0);
                }
                break;
            case R.id.iv_big_eraser:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Eraser size and palette swatches act on ACTION_DOWN only, so a tap applies
                    // the choice at once and the rest of that touch is ignored; 1 selects the big
                    // eraser and 0 the small one.
                    setEraserType(ERASER_TYPE_BIG);
                }
                break;
            case R.id.iv_small_eraser:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setEraserType(ERASER_TYPE_SMALL);
                }
                break;
            case R.id.iv_note_black:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pen colour indices run from 0 to 8 in the order of these swatch cases, black
                    // 0 through brown 8.
                    setPenColor(PEN_COLOR_BLACK);
                }
                break;
            case R.id.iv_note_white:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_WHITE);
                }
                break;
            case R.id.iv_note_red:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_RED);
                }
                break;
            case R.id.iv_note_blue:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_BLUE);
                }
                break;
            case R.id.iv_note_green:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_GREEN);
                }
                break;
            case R.id.iv_note_yellow:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_YELLOW);
                }
                break;
            case R.id.iv_note_purple:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_PURPLE);
                }
                break;
            case R.id.iv_note_cyan:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_CYAN);
                }
                break;
            case R.id.iv_note_brown:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(PEN_COLOR_BROWN);
                }
                break;
            case R.id.iv_note_linesize_small:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Line size indices run from 0 to 3, small to large, in the order of these
                    // cases.
                    setLineSize(PEN_SIZE_SMALL);
                }
                break;
            case R.id.iv_note_linesize_middle:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setLineSize(PEN_SIZE_MIDDLE);
                }
                break;
            case R.id.iv_note_linesize_middle_large:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setLineSize(PEN_SIZE_MIDDLE_LARGE);
                }
                break;
            case R.id.iv_note_linesize_large:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setLineSize(PEN_SIZE_LARGE);
                }
                break;
            case R.id.rl_btn_exit:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Menu buttons turn the title white on DOWN as pressed feedback and restore
                    // black on UP; only these two actions are checked, so any other action leaves
                    // the colour unchanged.
                    mBtnExitTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnExitTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_record:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnRecordTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnRecordTitle.setTextColor(getResources().getColor(R.color.BLACK));
                    // Recording starts on release rather than on press, after the title colour is
                    // restored; stopping follows the same order.
                    startScreenRecording();
                }
                break;
            case R.id.rl_btn_record_exit:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnRecordExitTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnRecordExitTitle.setTextColor(getResources().getColor(R.color.BLACK));
                    stopScreenRecording();
                }
                break;

            case R.id.rl_btn_cmp_teach:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnCmpTeachTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnCmpTeachTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_cmp_teach_exit:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnCmpTeachExitTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnCmpTeachExitTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;

            case R.id.rl_btn_autofit:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnAutoFitTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnAutoFitTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_zoom_in:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnZoomInTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnZoomInTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_zoom_out:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnZoomOutTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnZoomOutTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_hide:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnHideTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnHideTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_move:
                // The tool buttons test UP before DOWN, but the result is the same pressed-white,
                // released-black feedback as the menu buttons.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnMoveTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnMoveTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_move_sel:
                // The _sel variants use the reverse colours: DOWN turns the title black and UP
                // turns it white.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnMoveSelTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnMoveSelTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_eraser:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnEraserTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnEraserTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_eraser_sel:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnEraserSelTitle.setTextColor(getResources().getColor(R.color.WHITE));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnEraserSelTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_note:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnNoteTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnNoteTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_note_sel:
                // This case uses two separate ifs instead of else-if; an action cannot be both UP
                // and DOWN, so the effect matches the other cases.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnNoteSelTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnNoteSelTitle.setTextColor(getResources().getColor(R.color.BLACK));
                }
                break;
            case R.id.rl_btn_note_save:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnNoteSaveTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnNoteSaveTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_photo:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnPhotoTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnPhotoTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_rotate:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnRotateTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnRotateTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_expand:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnExpandTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnExpandTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_save:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnSaveTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnSaveTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_frozen:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnFrozenTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnFrozenTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_local_file:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnLocalFileTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnLocalFileTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_about:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnAboutTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnAboutTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
            case R.id.rl_btn_setup:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mBtnSetupTitle.setTextColor(getResources().getColor(R.color.BLACK));
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBtnSetupTitle.setTextColor(getResources().getColor(R.color.WHITE));
                }
                break;
        }
        // False is returned even for handled button presses, so this listener never consumes an
        // event.
        return false;
    }

    /**
     * check pos whether in note or eraser panel
     *
     * @param rawx take from event
     * @param rawy take from event
     * @return true:in the note or eraser panel,false not in
     */
    private boolean isTouchInVisibleToolPanel(float rawx, float rawy) {
        // The note panel is checked first; a hit on either visible panel is enough.
        if (isPointInPanel(mNotePanelLayout, rawx, rawy)) {
            return true;
        } else if (isPointInPanel(mEraserPanelLayout, rawx, rawy)) {
            return true;
        }
        return false;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, edges included. For
     * example, a panel at (100,200) sized 300x150 accepts raw x from 100 to 400 and y from 200 to
     * 350. A null panel, or one that is INVISIBLE or GONE, never counts as a hit.
     */
    private boolean isPointInPanel(View v, float rawx, float rawy) {
        if (v == null) {
            return false;
        }

        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }

        int location[] = new int[2];
        // getLocationOnScreen is needed because rawx and rawy come from getRawX and getRawY, which
        // are screen based rather than relative to the touched view.
        v.getLocationOnScreen(location);
        if ((rawx >= location[0]) && rawx <= (location[0] + v.getWidth())
                && rawy >= location[1] && rawy <= (location[1] + v.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * operation normal mode
     *
     * @param v     operation view
     * @param event info
     * @return true when the touch starts inside a visible tool panel, otherwise false
     */
    private boolean onTouchOperViewNormal(View v, MotionEvent event) {
        // Masking with ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP from a second finger are recognised in the branches below.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // A touch that starts on a visible note or eraser panel is left alone: the panels are
            // not hidden, no tool acts, and mTouchFingerType keeps its previous value.
            if (isTouchInVisibleToolPanel(event.getRawX(), event.getRawY())) {
                return true;
            }
            // Any touch on the drawing outside the panels closes them before the tool acts.
            hideAllToolPanel();

            // Marks a one-finger gesture; the tool helpers receive only pointer 0 coordinates from
            // getX and getY.
            mTouchFingerType = TOUCH_SINGLE_FINGER;
            switch (mToolMode) {
                case TOOL_DRAG:
                    touchDownDrag((int) event.getX(), (int) event.getY());
                    break;
                case TOOL_NOTE:
                    touchDownNote((int) event.getX(), (int) event.getY());
                    break;
                case TOOL_ERASER:
                    touchDownEraser((int) event.getX(), (int) event.getY());
                    break;
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // MOVE handling depends on mTouchFingerType. It is 0 after a POINTER_UP, and then
            // moves do nothing until the next ACTION_DOWN.
            if (mTouchFingerType == TOUCH_SINGLE_FINGER) {
                switch (mToolMode) {
                    case TOOL_DRAG:
                        touchMoveDrag((int) event.getX(), (int) event.getY());
                        break;
                    case TOOL_NOTE:
                        // add history point
                        feedHistoricalPoints(event);
                        // feedHistoricalPoints receives the event before the current point, so the
                        // samples batched since the last MOVE are handled first and the stroke
                        // stays in time order.
                        touchMoveNote((int) event.getX(), (int) event.getY());
                        break;
                    case TOOL_ERASER:
                        touchMoveEraser((int) event.getX(), (int) event.getY());
                        break;
                }
            } else if (mTouchFingerType == TOUCH_MULTI_FINGER) {
                switch (mToolMode) {
                    case TOOL_DRAG:
                        // pinch zoom of the picture or the camera preview
                        boolean bPictureView = mPictureView.getVisibility() == View.VISIBLE;
                        // The zoom value from before this step is kept so the move helpers can
                        // compare the old zoom with the new one.
                        float lastZoomFactor = bPictureView ? mPictureZoomFactor : mZoomFactor;
                        float nSpace = getSpacing(event);
                        // For example, fingers 300 px apart at POINTER_DOWN give a base of 300 and
                        // a unit of 100. Moving to 360 px gives an offset of 60 and a step of 0.6,
                        // while moving to 240 px gives a step of -0.6.
                        float nOffset = nSpace - fingerZoomSpacingBase;
                        if (bPictureView) {
                            // The base advances only when the zoom call reports success, so a
                            // rejected step keeps measuring from the old spacing. The break then
                            // leaves the switch, skipping the view move, pen zoom and zoom
                            // display.
                            if (addPictureZoomFactor(nOffset / fingerZoomSpacingUnit)) {
                                fingerZoomSpacingBase = nSpace;
                            } else {
                                break;
                            }
                        } else {
                            if (addZoomFactor(mZoomFactor, nOffset / fingerZoomSpacingUnit)) {
                                fingerZoomSpacingBase = nSpace;
                            } else {
                                break;
                            }
                        }
                        // Repositioning goes to the camera view when it is visible and otherwise
                        // to the picture view; in both cases the pen is then rescaled and the new
                        // factor shown.
                        if (mCameraView.getVisibility() == View.VISIBLE) {
                            cameraViewMove(lastZoomFactor);
                        } else if (mPictureView.getVisibility() == View.VISIBLE) {
                            pictureViewMove(lastZoomFactor);
                        }
                        zoomPen();
                        showZoomFactor();
                        break;
                    case TOOL_NOTE:
                        // With two fingers in note or eraser mode, drawing continues from pointer
                        // 0, without feeding historical points.
                        touchMoveNote((int) event.getX(), (int) event.getY());
                        break;
                    case TOOL_ERASER:
                        touchMoveEraser((int) event.getX(), (int) event.getY());
                        break;
                }
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // ACTION_UP means the last finger lifted; the up helper for the current mode runs
            // before the finger count is reset, so the next gesture starts clean.
            switch (mToolMode) {
                case TOOL_DRAG:
                    touchUpDrag((int) event.getX(), (int) event.getY());
                    break;
                case TOOL_NOTE:
                    touchUpNote((int) event.getX(), (int) event.getY());
                    break;
                case TOOL_ERASER:
                    touchUpEraser((int) event.getX(), (int) event.getY());
                    break;
            }
            mTouchFingerType = TOUCH_NO_FINGER;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger switches to pinch mode and records the starting distance; one third
            // of that distance is the spacing change that counts as a zoom step of 1.0.
            mTouchFingerType = TOUCH_MULTI_FINGER;
            fingerZoomSpacingBase = getSpacing(event);
            fingerZoomSpacingUnit = fingerZoomSpacingBase / 3;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one of two fingers ends the gesture entirely; moves from the remaining
            // finger are ignored until the next ACTION_DOWN.
            mTouchFingerType = TOUCH_NO_FINGER;
        }
        // Every action reaches this return of false; the only true result is the early return for
        // a DOWN inside a visible panel.
        return false;
    }

    /*
     * Handles touch input over a camera preview or picture and keeps a resolution picker for the
     * camera. Touches are routed by onTouchOperViewCmpTeachThumb according to the action, mToolMode
     * and how many fingers are down. They drag the selected comparison thumbnail, draw note strokes
     * into pen tracks, or erase tracks under an eraser cursor. The touch-down handlers store the
     * reference points (touchDownX/Y, touchPrevX/Y), the active track and the eraser cursor that the
     * move and up handlers later use. The resolution spinner never opens its own dropdown: a popup
     * list is shown instead, and a suppress flag makes sure a pick is applied only once.
     */

	private int touchPrevY = 0;
    /**
     * Attached only after the initial setSelection; mSuppressResolutionCallback mutes it without
     * detaching it.
     */
    class MySelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (mSuppressResolutionCallback) {
                return;
            }
            applyUserSelectedResolution(pos);
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

	/**
	 * Returns true only when the down lands on a visible tool panel, which consumes it; every
	 * other event returns false after being dispatched.
	 */
	private boolean onTouchOperViewCmpTeachThumb(View view, MotionEvent event) 
	{
        // Notes and the eraser act on the selected slot's own pen, in that slot's coordinates.
        if (mToolMode != TOOL_DRAG && mOperCmpTeachItem != null && mOperCmpTeachItem.getPen() != null)
        {
            mActivePen = mOperCmpTeachItem.getPen();
            Rect slot = mOperCmpTeachItem.getInWindowRect();
            event = MotionEvent.obtain(event);
            event.offsetLocation(-slot.left, -slot.top);
        }
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN/UP of any finger compare
        // correctly.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) 
		{
			// A touch on an open tool panel belongs to that panel and must not start a drag,
			// stroke or erase underneath it.
			if (isTouchInVisibleToolPanel(event.getRawX(), event.getRawY()))
			{
				return true;
			}
			hideAllToolPanel();

			// Marks a one-finger gesture so the following ACTION_MOVE events are dispatched.
			mTouchFingerType = TOUCH_SINGLE_FINGER;
            switch (mToolMode) 
			{
			case TOOL_DRAG:
	            touchDownDragOperViewCmpTeachThumb((int) event.getX(), (int) event.getY());
				break;
			case TOOL_NOTE:
	            touchDownNote((int) event.getX(), (int) event.getY());
			    break;
			case TOOL_ERASER:
	            touchDownEraser((int) event.getX(), (int) event.getY());
				break;
			}
        }
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
		{
			if (mTouchFingerType == TOUCH_SINGLE_FINGER)
			{
				switch (mToolMode) 
				{
				case TOOL_DRAG:
		            touchMoveDragOperViewCmpTeachThumb((int) event.getX(), (int) event.getY());
					break;
				case TOOL_NOTE:
		            touchMoveNote((int) event.getX(), (int) event.getY());
					break;
				case TOOL_ERASER:
		            touchMoveEraser((int) event.getX(), (int) event.getY());
					break;
				}
			}
			else if (mTouchFingerType == TOUCH_MULTI_FINGER)
			{
				// With two fingers, only the drag mode uses both pointers; note and eraser moves
				// still follow the primary pointer's coordinates.
				switch (mToolMode) 
				{
				case TOOL_DRAG:
				    touchMultiMoveDragOperViewCmpTeachThumb(event);
					break;
				case TOOL_NOTE:
		            touchMoveNote((int) event.getX(), (int) event.getY());
					break;
				case TOOL_ERASER:
		            touchMoveEraser((int) event.getX(), (int) event.getY());
					break;
				}
			}
        } 
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
		{
			// Up is dispatched whatever mTouchFingerType is, so the stroke or eraser cursor is
			// always closed when the last finger lifts.
			switch (mToolMode) 
			{
			case TOOL_DRAG:
				touchUpDragOperViewCmpTeachThumb((int) event.getX(), (int) event.getY());
				break;
			case TOOL_NOTE:
	            touchUpNote((int) event.getX(), (int) event.getY());
				break;
			case TOOL_ERASER:
	            touchUpEraser((int) event.getX(), (int) event.getY());
				break;
			}
            mTouchFingerType = TOUCH_NO_FINGER;
        }
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
		{
            // The two-pointer drag start runs in every tool mode, but it only acts when both
            // fingers hit the same thumbnail.
            mTouchFingerType = TOUCH_MULTI_FINGER;
			touchMultiDownDragOperViewCmpTeachThumb(event);
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
		{
            // Lifting one of two fingers stops all move handling until the next ACTION_DOWN, so
            // the remaining finger does not suddenly continue a one-finger drag.
            mTouchFingerType = TOUCH_NO_FINGER;
		}

		return false;
    }

	/**
	 * Finds the thumbnail under the finger in whichever of the 2- or 4-view layouts is visible. An
	 * index at or past the list size means nothing was hit, and then the current selection is left
	 * alone.
	 */
	private void touchDownDragOperViewCmpTeachThumb(int x, int y)
	{
		touchDownX = x;
		touchDownY = y;

		CmpTeachItemBean item = null;
		if (mCmpTeach2ThumbLayout.getVisibility() == View.VISIBLE)
		{
	        int index = getCmpTeachItemListIndex(mCmpTeach2ItemList, x, y);
Log.d(TAG, "touchDownDragOperViewCmpTeachThumb()==2=index:"+index);		
	        if (index < mCmpTeach2ItemList.size())
			{
	            item = mCmpTeach2ItemList.get(index);
			}
		}
		else if (mCmpTeach4ThumbLayout.getVisibility() == View.VISIBLE)
		{
	        int index = getCmpTeachItemListIndex(mCmpTeach4ItemList, x, y);
Log.d(TAG, "touchDownDragOperViewCmpTeachThumb()==4=index:"+index);		
	        if (index < mCmpTeach4ItemList.size())
			{
	            item = mCmpTeach4ItemList.get(index);
			}
		}

		if (item != null)
		{
		    // Changing the target deselects the old item, selects the new one and shows the
		    // enlarge button; touching the already selected item only restarts its drag.
		    if (item != mOperCmpTeachItem)
		    {
			    if (mOperCmpTeachItem != null)
			    {
		            mOperCmpTeachItem.setSelect(false);
			    }
				mOperCmpTeachItem = item;
		        mOperCmpTeachItem.setSelect(true);
				setEnlargeBtnVisible(true);
		    }
            mOperCmpTeachItem.onDownDrag(x, y);
		}
	}

	private void touchMoveDragOperViewCmpTeachThumb(int x, int y)
	{
	    if (mOperCmpTeachItem == null)
	    {
		    return;
	    }
		mOperCmpTeachItem.onMoveDrag(x, y);
	}

	/**
	 * Hit-tests pointer 0 and pointer 1 separately and starts a two-finger drag only when both
	 * land on the same thumbnail. Pointers on different thumbnails, or on none, change nothing.
	 */
	private void touchMultiDownDragOperViewCmpTeachThumb(MotionEvent event)
	{
		int x = (int) event.getX(0);
		int y = (int) event.getY(0);
		CmpTeachItemBean item1 = null;
		if (mCmpTeach2ThumbLayout.getVisibility() == View.VISIBLE)
		{
	        int index = getCmpTeachItemListIndex(mCmpTeach2ItemList, x, y);
	        if (index < mCmpTeach2ItemList.size())
			{
	            item1 = mCmpTeach2ItemList.get(index);
			}
		}
		else if (mCmpTeach4ThumbLayout.getVisibility() == View.VISIBLE)
		{
	        int index = getCmpTeachItemListIndex(mCmpTeach4ItemList, x, y);
	        if (index < mCmpTeach4ItemList.size())
			{
	            item1 = mCmpTeach4ItemList.get(index);
			}
		}

		x = (int) event.getX(1);
		y = (int) event.getY(1);
		CmpTeachItemBean item2 = null;
		if (mCmpTeach2ThumbLayout.getVisibility() == View.VISIBLE)
		{
	        int index = getCmpTeachItemListIndex(mCmpTeach2ItemList, x, y);
	        if (index < mCmpTeach2ItemList.size())
			{
	            item2 = mCmpTeach2ItemList.get(index);
			}
		}
		else if (mCmpTeach4ThumbLayout.getVisibility() == View.VISIBLE)
		{
	        int index = getCmpTeachItemListIndex(mCmpTeach4ItemList, x, y);
	        if (index < mCmpTeach4ItemList.size())
			{
				item2 = mCmpTeach4ItemList.get(index);
			}
		}

		if (item1 != null && item1 == item2)
		{
		    if (item1 != mOperCmpTeachItem)
		    {
			    if (mOperCmpTeachItem != null)
			    {
		            mOperCmpTeachItem.setSelect(false);
			    }
				mOperCmpTeachItem = item1;
		        mOperCmpTeachItem.setSelect(true);
				setEnlargeBtnVisible(true);
		    }
            mOperCmpTeachItem.onMultiDownDrag(event);
		}
	}

	private void touchMultiMoveDragOperViewCmpTeachThumb(MotionEvent event)
	{
	    if (mOperCmpTeachItem == null)
	    {
		    return;
	    }
		mOperCmpTeachItem.onMultiMoveDrag(event);
	}
    
	/**
	 * Only stores the reference point that touchMoveDrag measures its threshold against.
	 */
	private void touchDownDrag(int x, int y) 
	{
        touchDownX = x;
        touchDownY = y;
    }

	/**
	 * Starts a stroke: a new track takes the current color, width and zoom, is added to mActivePen
	 * and gets the down point as its first point. mActivePen must already exist.
	 */
	private void touchDownNote(int x, int y) 
	{
        touchDownX = x;
        touchDownY = y;
		touchPrevX = x;
		touchPrevY = y;

        // The track keeps the zoom that applied when it was drawn, picture zoom or camera zoom
        // depending on what is shown.
        float trackZoom = isPicturePreviewMode() ? mPictureZoomFactor : mZoomFactor;
		mActiveTrack = mActivePen.NewTrack(tPenColor[mPenColor], tPenWidth[mPenWidth], trackZoom);
		mActivePen.AddTrack(mActiveTrack);
		mActivePen.AddPoint(mActiveTrack, x, y);
        FileLogger.getInstance(this).log(TAG, "note down: x=" + x + " y=" + y
            + " penW=" + mActiveTrack.PenWidth + " trackZoom=" + mActiveTrack.ZoomFactor
            + " penId=" + System.identityHashCode(mActivePen) + " tracks=" + mActivePen.GetTrackCount()
            + " zoom=" + mZoomFactor + " operView=" + mOperView
            + " glIdle=" + (mDrawView != null ? mDrawView.getDrawFrameIdleMs() : -999L)
            + " frames=" + (mDrawView != null ? mDrawView.getFrameCount() : -1L));
		mPointIndex = 0;
		DrawActiveTrack();
		
		mDrawView.requestRender();
    }

	/**
	 * Erases the tracks under a cursor-sized rectangle centered on the finger and then shows the
	 * cursor there. Example: a 40x40 cursor at (100,80) gives l=80, t=60 and the rectangle
	 * (80,60)-(120,100).
	 */
	private void touchDownEraser(int x, int y) 
	{
        touchDownX = x;
        touchDownY = y;

		mEraserCursor = mEraserType == ERASER_TYPE_SMALL ? mSmallEraserCursor : mBigEraserCursor;
		if (mEraserCursor == null)
		{
		    return;
		}
		
		int w = mEraserCursor.getWidth();
		int h = mEraserCursor.getHeight();
        int l, t;
		l = x - w / 2;
		t = y - h / 2;
		Rect rect = new Rect(l, t, l + w, t + h);
		mActivePen.EraseTracks(rect);
		if (mActivePen.GetTrackCount() != 0)
		{
			mDrawView.requestRender();
		}
		
		setEraserCursorPosition(l, t);
		
		mEraserCursor.setVisibility(View.VISIBLE);
    }

	/**
	 * Pans only after the finger moves more than drag_min_space on either axis. Example: with a
	 * space of 10, a delta of (12,3) translates the matrix by (12,3); a delta of (6,6) does
	 * nothing.
	 */
	private void touchMoveDrag(int x, int y) 
	{
        int dragMinSpace = (int) getResources().getDimension(R.dimen.drag_min_space);
		int deltaX = x - touchDownX;
		int deltaY = y - touchDownY;
		if (Math.abs(deltaX) > dragMinSpace || Math.abs(deltaY) > dragMinSpace)
		{
            // Starts as identity and is replaced by the matrix of whichever view is visible; when
            // neither is visible the translation changes nothing on screen.
            Matrix tm = new Matrix();
		    if (mCameraView.getVisibility() == View.VISIBLE)
		    {
                mCameraView.getTransform(tm);//获取当前变换矩阵
		    }
		    else if (mPictureView.getVisibility() == View.VISIBLE)
		    {
                tm = mPictureView.getImageMatrix();//获取当前变换矩阵
		    }
            tm.postTranslate(deltaX, deltaY);//执行图片移动
		    if (mCameraView.getVisibility() == View.VISIBLE)
		    {
                mCameraView.setTransform(tm);//设置图片
				mCameraView.invalidate();
		    }
		    else if (mPictureView.getVisibility() == View.VISIBLE)
		    {
			    // MATRIX scale type is needed, or the ImageView ignores the matrix just set.
			    mPictureView.setScaleType(ImageView.ScaleType.MATRIX);
                mPictureView.setImageMatrix(tm);//设置图片
				mPictureView.invalidate();
		    }
			touchDownX = x;
			touchDownY = y;

			// Note tracks are shifted by the same delta as the image, so drawings stay over the
			// content they were drawn on.
			movePenX(deltaX);
			movePenY(deltaY);
			
			mMoveX += deltaX;
			mMoveY += deltaY;
		}
    }

	// Feeds the historical touch samples of a move event into the active note track.
	private void feedHistoricalPoints(MotionEvent event)
	{
	    if (event == null) return;
	    try
	    {
	        // Historical samples come oldest first; each one goes through touchMoveNote, which
	        // interpolates it and advances touchPrevX/Y, so fast strokes keep their shape.
	        int historySize = event.getHistorySize();
	        for (int i = 0; i < historySize; i++)
	        {
	            touchMoveNote((int) event.getHistoricalX(i), (int) event.getHistoricalY(i));
	        }
	    }
	    catch (Throwable t)
	    {
	        Log.w(TAG, "feed historical points failed", t);
	    }
	}

	/**
	 * Fills the gap from the previous point in steps of about 5 px along the longer axis. Example:
	 * from (0,0) to (12,3), count = 12/5 + 1 = 3 with steps of (4,1), adding (4,1), (8,2) and
	 * (12,3), and then (12,3) once more as the exact end point.
	 */
	private void touchMoveNote(int x, int y) 
	{
	    if (mPointIndex < 999998)
	    {
	        float fxSpace = x - touchPrevX;
            float fySpace = y - touchPrevY;
            // A zero move adds no points and skips the redraw.
            if (fxSpace != 0 || fySpace != 0)
            {
	            int count = 0;
	            if (Math.abs(fxSpace) > Math.abs(fySpace))
	            {
				    count = (int) (Math.abs(fxSpace) / 5);
	            }
	            else
	            {
				    count = (int) (Math.abs(fySpace) / 5);
	            }
	            count++;
	            float fx = touchPrevX;
	            float fy = touchPrevY;
	            int i = 0;
	            fxSpace /= count;
	            fySpace /= count;
	            for (i = 0; i < count; i++)
	            {
	          	    fx += fxSpace;
	          	    fy += fySpace;
				    mActivePen.AddPoint(mActiveTrack, (int) (fx + 0.5), (int) (fy + 0.5));
	            }
				mActivePen.AddPoint(mActiveTrack, x, y);

				DrawActiveTrack();
				mDrawView.requestRender();
            }
	    }
	    // Updated even when no points were added, so the next segment starts from the finger's
	    // real position.
	    touchPrevX = x;
	    touchPrevY = y;
    }

	/**
	 * Works like touchDownEraser, but only after the finger passes drag_min_space, and with the
	 * rectangle enlarged by 10 px on every side. Example: a 40x40 cursor at (100,80) erases
	 * (70,50)-(130,110).
	 */
	private void touchMoveEraser(int x, int y) 
	{
		// Picks a cursor when no eraser down has set one, so a move still has a size to erase
		// with.
		if (mEraserCursor == null)
		{
			mEraserCursor = mEraserType == ERASER_TYPE_SMALL ? mSmallEraserCursor : mBigEraserCursor;
			if (mEraserCursor == null)
			{
		        return;
			}
		}
		
        int dragMinSpace = (int) getResources().getDimension(R.dimen.drag_min_space);
		int deltaX = x - touchDownX;
		int deltaY = y - touchDownY;
		if (Math.abs(deltaX) <= dragMinSpace && Math.abs(deltaY) <= dragMinSpace)
		{
		    return;
		}
	    touchDownX = x;
	    touchDownY = y;
		int w = mEraserCursor.getWidth();
		int h = mEraserCursor.getHeight();
        int l, t;
		l = x - w / 2;
		t = y - h / 2;
		Rect rect = new Rect(l - 10, t - 10, l + w + 10, t + h + 10);
		mActivePen.EraseTracks(rect);
		
		setEraserCursorPosition(l, t);

		mDrawView.requestRender();
    }

	/**
	 * Only hides the cursor; mEraserCursor keeps its value, so a later move without a new down
	 * uses the same cursor.
	 */
	private void touchUpEraser(int x, int y) 
	{
	    if (mEraserCursor == null)
	    {
		    return;
	    }
		mEraserCursor.setVisibility(View.INVISIBLE);
    }
  
    
	/**
	 * Shifts every track of the active pen; together with movePenY it keeps notes aligned with a
	 * panned view.
	 */
	private void movePenX(int _xSpace)
	{
		mActivePen.MoveAllTrackX(_xSpace);
	}
    
	private void movePenY(int _ySpace)
	{
		mActivePen.MoveAllTrackY(_ySpace);
	}
    
	/**
	 * Places the cursor through its margins, so its layout params must be FrameLayout.LayoutParams
	 * or the cast throws.
	 */
	private void setEraserCursorPosition(int _left, int _top)
	{
		if (mEraserCursor == null)
		{
		    return;
		}
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mEraserCursor.getLayoutParams();
		lp.setMargins(_left, _top, _left + mEraserCursor.getWidth(), _top + mEraserCursor.getHeight());
		mEraserCursor.setLayoutParams(lp); 
	}

	/**
	 * The adapter starts with an empty list and only shows the selected text; touch handling is
	 * replaced so the custom popup opens instead.
	 */
	private void initResolutionSpinner()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, new ArrayList<String>());
		adapter.setDropDownViewResource(R.layout.item_dropdown);
		mSpinnerResolution.setAdapter(adapter);
		mSpinnerResolution.setSelection(0);
		mSpinnerResolution.setOnItemSelectedListener(new MySelectedListener());
		mSpinnerResolution.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The popup opens on release only, so a single tap shows it once and not on both
				// down and up.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					showResolutionPopup();
				}
				// Consume the touch so the Spinner never opens its own dropdown; the popup list is shown instead.
				return true;
			}
		});
	}

	/**
	 * Nothing is shown while the spinner is disabled or there are no resolutions to list.
	 */
	private void showResolutionPopup()
	{
		if (mSpinnerResolution != null && !mSpinnerResolution.isEnabled())
		{
			return;
		}
		if (mResolutionItems.isEmpty())
		{
			return;
		}

		// Closes a popup that is already open, so repeated taps never stack windows.
		dismissResolutionPopup();

		try
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Sizes are given in dp and converted with the screen density, so the popup has the
			// same physical size on every screen.
			int popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 168, dm);
			int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
			int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
			int maxPopupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, dm);
			int sideGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);

			View content = LayoutInflater.from(this).inflate(R.layout.layout_resolution_popup, null, false);
			mResolutionListView = content.findViewById(R.id.lv_resolution);
			mResolutionListView.setAdapter(new ArrayAdapter<ResolutionItem>(this, R.layout.item_resolution_dropdown, mResolutionItems));
			mResolutionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					dismissResolutionPopup();
					selectResolution(position);
				}
			});

			// Only an index that fits the current list is checked, so an out-of-range mResolution
			// never reaches the ListView.
			if (mResolution >= 0 && mResolution < mResolutionItems.size())
			{
				mResolutionListView.setItemChecked(mResolution, true);
				mResolutionListView.setSelection(mResolution);
			}

			int itemCount = mResolutionItems.size();
			// Rows plus one pixel between each pair and padding above and below, capped at 260 dp.
			// Example at density 1: 3 items give 120 + 2 + 16 = 138 px.
			int popupHeight = Math.min(itemHeight * itemCount + Math.max(itemCount - 1, 0) + verticalPadding * 2, maxPopupHeight);

			// A focusable window with a background and outside touches enabled closes when the
			// user taps outside it or presses back.
			mResolutionPopup = new PopupWindow(content, popupWidth, popupHeight, true);
			mResolutionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mResolutionPopup.setOutsideTouchable(true);
			mResolutionPopup.setFocusable(true);
			// Offsets the popup horizontally by the spinner's width plus a gap, and vertically by
			// its own negative height, so it appears beside the spinner and not over it.
			mResolutionPopup.showAsDropDown(mSpinnerResolution, mSpinnerResolution.getWidth() + sideGap, -popupHeight);
		}
		catch (Exception e)
		{
			Log.e(TAG, "show resolution popup failed", e);
			FileLogger.getInstance(this).log(TAG, "show resolution popup failed: " + e.getMessage());
		}
	}

	/**
	 * Clears both references after dismissing, so calling this again does nothing and
	 * showResolutionPopup always builds a new list.
	 */
	private void dismissResolutionPopup()
	{
		if (mResolutionPopup != null)
		{
			try
			{
				mResolutionPopup.dismiss();
			}
			catch (Exception e)
			{
				Log.w(TAG, "dismiss resolution popup failed", e);
			}
			mResolutionPopup = null;
			mResolutionListView = null;
		}
	}

	/**
	 * Out-of-range positions are ignored. The flag stays set until a runnable posted to the
	 * spinner runs, so a selection callback from setSelection that arrives before then is dropped
	 * and the direct call applies the resolution only once.
	 */
	private void selectResolution(int position)
	{
		if (position < 0 || position >= mResolutionItems.size())
		{
			return;
		}
		mSuppressResolutionCallback = true;
		mSpinnerResolution.setSelection(position, false);
		applyUserSelectedResolution(position);
		mSpinnerResolution.post(new Runnable()
		{
			@Override
			public void run()
			{
				mSuppressResolutionCallback = false;
			}
		});
	}

    /*
     * Drives a USB camera preview screen. It builds a resolution picker from the camera's supported
     * sizes, switches the preview size when a row is chosen, and saves the choice in shared
     * preferences so the next start reuses it. updateResolutionSpinner fills mResolutionItems and the
     * spinner and raises mIsInitializingResolutions, so the first selection only records an index.
     * setResolution later applies that index once the preview and surface are ready, then clears the
     * flag; applyUserSelectedResolution handles every later pick. A comparison mode holds up to four
     * captured photos, each paired with its own Pen and shown in a two-slot or four-slot thumbnail
     * layout depending on the count, while UVC key codes map to zoom, photo, freeze and rotate
     * actions.
     */


    /**
     * Applies a spinner pick after gating on initialization, an open camera, a switch in progress,
     * the index range and a repeat pick, then saves the size, starts the switch and resets the
     * view. resetFreezeState runs before the in-progress check, and mResolution is updated before
     * the range check, so even an out-of-range pick is remembered.
     */
    private void applyUserSelectedResolution(int pos) {
        // While initializing the ones from spinner, we should just use it as a
        // initial value but not really apply it
        if (mIsInitializingResolutions) {
            mResolution = pos;
            return;
        }
        // No usb camera device is open, so there is nothing to apply
        if (!isCameraOpened()) {
            return;
        }
        if(bVideoFrozen)  //如果是暂停状态，按其他任何按钮，回到实时状态
            resetFreezeState();
        if (mIsSwitchingResolution) {
            FileLogger.getInstance(this).log(TAG,
                    "ignore resolution switch: switching in progress, position=" + pos);
            return;
        }

        mResolution = pos;

        // Use the resolution directly attached to the selected spinner row.
        if (pos < 0 || pos >= mResolutionItems.size()) {
            return;
        }

        // Ignore a repeated selection of the same row within a short time
        long now = SystemClock.elapsedRealtime();
        if (pos == mLastSwitchPosition && (now - mLastSwitchMs) < RESOLUTION_SWITCH_MIN_INTERVAL) {
            FileLogger.getInstance(this).log(TAG,
                    "ignore duplicated resolution switch: position=" + pos);
            return;
        }

        mLastSwitchPosition = pos;
        mLastSwitchMs = now;

        ResolutionItem item = mResolutionItems.get(pos);
        int width = item.width;
        int height = item.height;

        FileLogger.getInstance(this).log(TAG, "User select resolution: " + width + "x" + height);
        // Saved before the switch, so the next start still chooses this size even if
        // updateResolution throws.
        saveResolution(width, height);

        // The loading ring, switch marker and first-frame watch surround the helper call. An
        // exception is only logged, and the view reset and delayed message below still run.
        try {
            showLoadingRing("resolution_switch");
            markResolutionSwitching();
            mCameraHelper.updateResolution(width, height, true);
            watchFirstFrameToHideLoading(1500L);
        } catch (Exception e) {
            Log.e(TAG, "updateResolution failed", e);
            FileLogger.getInstance(this).log(TAG, "updateResolution failed: " + e.getMessage());
        }
        cameraViewReset();
        mHandler.sendEmptyMessageDelayed(MSG_AUTOFIT_SCREEN, 500);
    }

    /**
     * Rebuilds the spinner from the camera's supported sizes. Returns false, leaving the spinner
     * and mResolutionItems untouched, when the camera reports no sizes or none of them match.
     */
    private boolean updateResolutionSpinner() {
        List<Size> sizes = mCameraHelper.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return false;
        }

        // display 3 required resolutions (1080P, 2160P, 3264x2448 ~800万像素)
        // plus nearest 1300万像素 and nearest 1600万像素 from supported list.
        Set<String> targetResolutions = new HashSet<>(Arrays.asList("1920x1080", "3840x2160", "3264x2448"));
        List<ResolutionItem> displaySizes = new ArrayList<>();
        Size nearest13m = null;
        Size nearest16m = null;
        long best13m = Long.MAX_VALUE;
        long best16m = Long.MAX_VALUE;

        // Exact string matches are kept as they are; other sizes compete for the two windows, and
        // each window keeps only the size closest to 13 or 16 million pixels. Example: 4160x3120
        // is 12,979,200 pixels with a diff of 20,800, so it falls in the 13M window; 4608x3456 is
        // 15,925,248 with a diff of 74,752, so it falls in the 16M window.
        for (Size size : sizes) {
            if (size == null) {
                continue;
            }
            String resolutionStr = size.width + "x" + size.height;
            // The cast to long before multiplying keeps large sizes from overflowing int.
            long pixelCount = (long) size.width * size.height;

            if (targetResolutions.contains(resolutionStr)) {
                displaySizes.add(new ResolutionItem(size.width, size.height, resolutionStr));
            } else if (pixelCount >= 12_800_000L && pixelCount <= 13_200_000L) {
                long diff = Math.abs(pixelCount - 13_000_000L);
                // The strict comparison keeps the first size seen when two are equally close.
                if (diff < best13m) {
                    best13m = diff;
                    nearest13m = size;
                }
            } else if (pixelCount >= 15_800_000L && pixelCount <= 16_200_000L) {
                long diff = Math.abs(pixelCount - 16_000_000L);
                if (diff < best16m) {
                    best16m = diff;
                    nearest16m = size;
                }
            }
        }

        if (nearest13m != null) {
            displaySizes.add(new ResolutionItem(nearest13m.width, nearest13m.height, "1300万"));
        }
        if (nearest16m != null) {
            displaySizes.add(new ResolutionItem(nearest16m.width, nearest16m.height, "1600万"));
        }

        if (displaySizes.isEmpty()) {
            return false;
        }

        // Sorts ascending by pixel count, so 1920x1080 (2,073,600), 3264x2448 (7,990,272) and
        // 3840x2160 (8,294,400) come before the 13M and 16M rows, whatever order the camera listed
        // them in.
        Collections.sort(displaySizes, new Comparator<ResolutionItem>() {
            @Override
            public int compare(ResolutionItem o1, ResolutionItem o2) {
                long pixels1 = (long) o1.width * o1.height;
                long pixels2 = (long) o2.width * o2.height;
                return Long.compare(pixels1, pixels2);
            }
        });

        ArrayAdapter<ResolutionItem> adapter = new ArrayAdapter<>(this, R.layout.item_select, displaySizes);
        adapter.setDropDownViewResource(R.layout.item_dropdown);
        mSpinnerResolution.setAdapter(adapter);
        // Filled after sorting so its indices match the adapter rows exactly.
        mResolutionItems.clear();
        mResolutionItems.addAll(displaySizes);
        int defaultIndex = selectDefaultOrSavedResolution(displaySizes);
        mResolution = defaultIndex;

        // The flag is raised before setSelection because a spinner can deliver its selection
        // callback later, after the new listener is attached; applyUserSelectedResolution then
        // only records the index instead of switching.
        mIsInitializingResolutions = true;
        mSpinnerResolution.setOnItemSelectedListener(null);
        mSpinnerResolution.setSelection(defaultIndex);
        mSpinnerResolution.setOnItemSelectedListener(new MySelectedListener());
        return true;
    }

    /**
     * Returns the saved size's row if it is present, otherwise the row nearest 13,000,000 pixels.
     * Example without a 13M row: 1080p, 3264x2448 and 2160p differ by 10,926,400, 5,009,728 and
     * 4,705,600, so index 2 wins. An empty list returns 0.
     */
    private int selectDefaultOrSavedResolution(List<ResolutionItem> displaySizes) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int savedWidth = prefs.getInt(KEY_RESOLUTION_WIDTH, -1);
        int savedHeight = prefs.getInt(KEY_RESOLUTION_HEIGHT, -1);

        // First priority: Use saved resolution if available
        if (savedWidth > 0 && savedHeight > 0) {
            for (int i = 0; i < displaySizes.size(); i++) {
                ResolutionItem item = displaySizes.get(i);
                if (item.width == savedWidth && item.height == savedHeight) {
                    return i;
                }
            }
        }

        // Second priority: Use default: 1300万像素 (around 13,000,000 total pixels)
        int defaultIndex = 0;
        long closestDiff = Long.MAX_VALUE;
        for (int i = 0; i < displaySizes.size(); i++) {
            ResolutionItem item = displaySizes.get(i);
            long pixels = (long) item.width * item.height;
            long diff = Math.abs(pixels - DEFAULT_CAMERA_PIXEL);
            if (diff < closestDiff) {
                closestDiff = diff;
                defaultIndex = i;
            }
        }
        return defaultIndex;
    }

    /**
     * apply writes asynchronously; these keys match the ones read by
     * selectDefaultOrSavedResolution and getSavedOrDefaultPreviewSize.
     */
    private void saveResolution(int width, int height) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
             .putInt(KEY_RESOLUTION_WIDTH, width)
             .putInt(KEY_RESOLUTION_HEIGHT, height)
             .apply();
    }

    /**
     * Reads the same keys as the spinner default but does not need the supported list, falling
     * back to a fixed 4160x3120 (12,979,200 pixels).
     */
    private Point getSavedOrDefaultPreviewSize() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int savedWidth = prefs.getInt(KEY_RESOLUTION_WIDTH, -1);
        int savedHeight = prefs.getInt(KEY_RESOLUTION_HEIGHT, -1);

        if (savedWidth > 0 && savedHeight > 0) {
            return new Point(savedWidth, savedHeight);
        }
        // Default to 4160x3120 (about 1300万像素) if no saved resolution
        return new Point(4160, 3120);
    }

    /**
     * Applies the stored spinner index to the camera. False means nothing was applied; true means
     * the size was set or was already current. Each early false leaves mIsInitializingResolutions
     * raised, so a later call still treats the switch as startup.
     */
    private boolean setResolution()
    {
        if (!isCameraOpened()) {
            return false;
        }
        // Wait until the default preview is running before switching.
        if (!mCameraHelper.isPreviewing()) {
            FileLogger.getInstance(this).log(TAG, "setResolution: wait default preview stable");
            return false;
        }
        if(bVideoFrozen)  //如果是暂停状态，按其他任何按钮，回到实时状态
            resetFreezeState();
        if (mUVCCameraView == null || mUVCCameraView.getSurfaceTexture() == null ||
                mCameraView.getWidth() <= 0 || mCameraView.getHeight() <= 0) {
            FileLogger.getInstance(this).log(TAG, "setResolution: surface not ready, retry later");
            return false;
        }

        // Clamps an index that no longer fits, for example 4 left over from a five-row list when
        // only three rows are now loaded.
        int cnt = mSpinnerResolution.getCount();
        if (mResolution >= cnt) {  //如果mResolution大于spinner中元素数量，将它的值变为0
            mResolution = 0;
        }

        // Get width and height directly from the selected item
        ResolutionItem resolution = (ResolutionItem) mSpinnerResolution.getItemAtPosition(mResolution);
        if (resolution == null) {
            return false;
        }
        int width = resolution.width;
        int height = resolution.height;

        // Check if this is the same as current resolution
        if (width == mCameraHelper.getPreviewWidth() && height == mCameraHelper.getPreviewHeight()) {
            FileLogger.getInstance(this).log(TAG, "Set resolution: " + width + "x" + height + " (same as current)");
            // At startup, force a reinit even if the preview size already matches.
            if (mIsInitializingResolutions) {
                    FileLogger.getInstance(this).log(TAG, "Set resolution: force reinit for startup");
                    markResolutionSwitching();
                mCameraHelper.updateResolution(width, height, true);
                cameraViewReset();
                mHandler.sendEmptyMessageDelayed(MSG_AUTOFIT_SCREEN, 500);
            }
            saveResolution(width, height);
            applyAnnotationDrawBudget(width, height);
            mIsInitializingResolutions = false;
            return true;
        }

        FileLogger.getInstance(this).log(TAG, "Set resolution: " + width + "x" + height);
        logNativeDiag("before-switch " + width + "x" + height);
        // Captured before the flag is cleared at the end, so only the first successful call after
        // the spinner is filled forces a full reinit.
        final boolean forceReinit = mIsInitializingResolutions;
        markResolutionSwitching();
        mCameraHelper.updateResolution(width, height, forceReinit);
        saveResolution(width, height);
        applyAnnotationDrawBudget(width, height);
        cameraViewReset();
        mHandler.sendEmptyMessageDelayed(MSG_AUTOFIT_SCREEN, 500);
        // A second diagnostic three seconds later lets native state be compared before and after
        // the switch.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logNativeDiag("after-switch");
            }
        }, 3000);
        mIsInitializingResolutions = false;
        return true;
    }

    /**
     * Marks every photo selected or unselected and redraws the list; an empty list returns early
     * so the adapter is not touched.
     */
    private void setListSelect(boolean bSelect)
    {
        if (mPhotoList.isEmpty()) {
            return;
        }
        for(PhotoItemBean item : mPhotoList) {
            item.selected = bSelect;
        }
        mPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Counts the selected photos in one linear pass.
     */
    private int getListSelectCount()
    {
        int nSelectCount = 0;
        for(PhotoItemBean item : mPhotoList) {
            if(item.selected) nSelectCount++;
        }
        return nSelectCount;
    }
    /**
     * Matches by identity, not equals, and returns the list size when the photo is not in the
     * list.
     */
    private int getCmpTeachPhotoListIndex(PhotoItemBean photoitem)
    {
        int nIndex = 0;
        for(PhotoItemBean item : mCmpTeachPhotolist) {
            if( item == photoitem)
                break;
            nIndex++;
        }
        return nIndex;
    }

    /**
     * Returns the first slot that contains the point, or the list size when none does, so callers
     * must check the result against the size.
     */
    private int getCmpTeachItemListIndex(List<CmpTeachItemBean> cmpTeachItemList, int x, int y)
    {
        int nIndex = 0;
        for(CmpTeachItemBean item : cmpTeachItemList) {
            if(item.isPointIn(x,y)) {
                break;
            }
            nIndex++;
        }
        return nIndex;
    }
    /**
     * Puts a photo in the next free slot with a cleared pen and writes it into both layouts. Once
     * the count exceeds the two-slot list, the four-slot layout is shown and a selection in slot 0
     * or 1 moves to the matching four-slot item. Example: with two two-slot items, adding a third
     * photo uses index 2, hides the two-slot view and shows the four-slot view.
     */
    private void addPhotoItemToCmpTeachList(PhotoItemBean photoitem)
    {
        if (CMP_TEACH_ITEM_LIST_MAX_NUM <= mCmpTeachPhotolist.size())  // 已达到最大分屏数量
            return;

        int nIndex = mCmpTeachPhotolist.size();
        Pen pen = mCmpTeachPenList.get(nIndex);
        FileLogger.getInstance(this).log(TAG, "CmpTeach add image: index=" + nIndex + " url=" + photoitem.imgUrl);
        note("CmpTeach add image: index=" + nIndex);
        logPerf("CmpTeach add image");
        // The pen is cleared because it may still hold strokes from a photo that used this slot
        // before.
        pen.Clear();
        mCmpTeachPhotolist.add(photoitem);
        if (mCmpTeach2ItemList.size() >= mCmpTeachPhotolist.size()) {
            mCmpTeach2ItemList.get(nIndex).setPictureUrlAndPen(photoitem.imgUrl, pen);
        }
        mCmpTeach4ItemList.get(nIndex).setPictureUrlAndPen(photoitem.imgUrl,pen);
        if (mCmpTeach2ItemList.size() >= mCmpTeachPhotolist.size()) {
            mCmpTeach2ThumbLayout.setVisibility(View.VISIBLE);
            mCmpTeach4ThumbLayout.setVisibility(View.INVISIBLE);
        }
        else {
            mCmpTeach2ThumbLayout.setVisibility(View.INVISIBLE);
            mCmpTeach4ThumbLayout.setVisibility(View.VISIBLE);
            if(null!=mOperCmpTeachItem) {
                if(mOperCmpTeachItem == mCmpTeach2ItemList.get(0))
                    mOperCmpTeachItem = mCmpTeach4ItemList.get(0);
                else if(mOperCmpTeachItem == mCmpTeach2ItemList.get(1))
                    mOperCmpTeachItem = mCmpTeach4ItemList.get(1);
            }
        }
        refreshCmpTeachSelectBorder();
    }
    /**
     * Removes a photo and shifts later ones down one slot in both layouts, blanking the freed tail
     * slot. Each pen moves with its photo, so annotations stay with their image, and the removed
     * photo's pen goes to the end of the pool. When the count fits the two-slot view again, a
     * selection in slot 0 or 1 is carried over and any other selection is dropped.
     */
    private void delPhotoItemFromCmpTeachList(PhotoItemBean photoitem)
    {
        int nIndex = getCmpTeachPhotoListIndex(photoitem);
        // An index equal to the list size means the photo is not in the list.
        if(mCmpTeachPhotolist.size() <= nIndex)
            return;
        mCmpTeachPhotolist.remove(nIndex);
        Pen pen = mCmpTeachPenList.get(nIndex);
        mCmpTeachPenList.remove(nIndex);
        mCmpTeachPenList.add(pen);

        for(int i=nIndex; i<mCmpTeach2ItemList.size(); i++) {
            CmpTeachItemBean cmpTeachItem = mCmpTeach2ItemList.get(i);
            if(i < mCmpTeachPhotolist.size()) {
                cmpTeachItem.setPictureUrlAndPen(mCmpTeachPhotolist.get(i).imgUrl,mCmpTeachPenList.get(i));
            }
            else {
                cmpTeachItem.setPictureUrlAndPen(null,null);
            }
        }

        for(int i=nIndex; i<mCmpTeach4ItemList.size(); i++) {
            CmpTeachItemBean cmpTeachItem = mCmpTeach4ItemList.get(i);
            if(i < mCmpTeachPhotolist.size()) {
                cmpTeachItem.setPictureUrlAndPen(mCmpTeachPhotolist.get(i).imgUrl, mCmpTeachPenList.get(i));
            }
            else {
                cmpTeachItem.setPictureUrlAndPen(null,null);
            }
        }

        if (mCmpTeach2ItemList.size() >= mCmpTeachPhotolist.size()) {
            mCmpTeach2ThumbLayout.setVisibility(View.VISIBLE);
            mCmpTeach4ThumbLayout.setVisibility(View.INVISIBLE);
            if(null!=mOperCmpTeachItem) {
                if(mOperCmpTeachItem == mCmpTeach4ItemList.get(0))
                    mOperCmpTeachItem = mCmpTeach2ItemList.get(0);
                else if(mOperCmpTeachItem == mCmpTeach4ItemList.get(1))
                    mOperCmpTeachItem = mCmpTeach2ItemList.get(1);
                else
                    mOperCmpTeachItem = null;
            }
        }
        else {
            mCmpTeach2ThumbLayout.setVisibility(View.INVISIBLE);
            mCmpTeach4ThumbLayout.setVisibility(View.VISIBLE);

        }
        refreshCmpTeachSelectBorder();
    }
    /**
     * Empties the comparison, blanks every slot and drops the selection; errors from clearing the
     * bitmap cache are swallowed so the reset always finishes. Pens are not cleared here;
     * addPhotoItemToCmpTeachList clears each one when it is reused.
     */
    private void clearCmpTeachPhotoList()
    {

        mCmpTeachPhotolist.clear();
        for(CmpTeachItemBean cmpTeachItem : mCmpTeach2ItemList) {
                cmpTeachItem.setPictureUrlAndPen(null,null);
        }
        for(CmpTeachItemBean cmpTeachItem : mCmpTeach4ItemList) {
            cmpTeachItem.setPictureUrlAndPen(null,null);
        }
        mOperCmpTeachItem = null;
        try {
            BitmapLoader.clearCache();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Outlines only the item identical to mOperCmpTeachItem, and none when it is null; failures
     * are logged instead of thrown.
     */
    private void refreshCmpTeachSelectBorder()
    {
        try {
            for(CmpTeachItemBean item : mCmpTeach2ItemList) {
                item.setSelect(item==mOperCmpTeachItem);
            }

            for(CmpTeachItemBean item : mCmpTeach4ItemList) {
                item.setSelect(item==mOperCmpTeachItem);
            }
        } catch (Exception ex) {
            Log.w(TAG, "refresh compare select border failed", ex);
        }
    }
    //////////////////////////////////////////////
    // UVC
    //////////////////////////////////////////////
    private void onUvcKeyZoom(float delta)
    {
        // In camera or gallery view, the zoom goes to the picture factor when the picture view is
        // visible and to the camera factor otherwise; the old factor is passed on so the view can
        // be repositioned relative to it. In thumbnail view only the selected slot zooms, and
        // nothing happens when no slot is selected.
        if(OPER_VIEW_NORMAL == mOperView || OPER_VIEW_CMP_TEACH_LARGE == mOperView) {
            boolean bPictureView = (mPictureView.getVisibility() == View.VISIBLE);
            float fOldFactor = bPictureView ? mPictureZoomFactor : mZoomFactor;
            boolean bAdded = bPictureView ? addPictureZoomFactor(delta)
                    : addZoomFactor(mZoomFactor, delta);
            // Stops when the add call reports false, leaving the view, pen and zoom display as
            // they were.
            if (!bAdded) {
                return;
            }
            if (mCameraView.getVisibility() == View.VISIBLE) {
                cameraViewMove(fOldFactor);
            } else if (mPictureView.getVisibility() == View.VISIBLE) {
                pictureViewMove(fOldFactor);
            }
            zoomPen();
            showZoomFactor();
        }
        else if(OPER_VIEW_CMP_TEACH_THUMB == mOperView) {
            if (null != mOperCmpTeachItem) {
                mOperCmpTeachItem.addZoom(delta);
            }
        }
    }
    /**
     * Maps UVC key codes to actions: 1 and 2 zoom by 0.1 up or down, 3 moves the task to the
     * background, 5 takes a photo, 6 and 16 rotate by 90 and 270, and 7 calls the freeze handler;
     * any other code is ignored.
     */
    private void procUvcKey(int nKey)
    {
        switch (nKey)
        {
            case UVC_KEY_ZOOM_IN: //放大
                onUvcKeyZoom(0.1f);
                break;
            case UVC_KEY_ZOOM_OUT: //缩小
                onUvcKeyZoom(-0.1f);
                break;
            case UVC_KEY_START: //返回
                moveTaskToBack(true);
                break;
            case UVC_KEY_PHOTO: //拍照
                // Button handlers are called here with a null view, so they must not rely on their
                // argument.
                onBtnPhotoClick(null);
                break;
            case UVC_KEY_CLOCKWISE:
                procRotate(90);
                break;
            case UVC_KEY_COUNTERCLOCKWISE:
                procRotate(270);
                break;
            case UVC_KEY_FREEZE: //暂停画面
                onBtnFrozenClick(null);
                break;
        }
    }

    //////////////////////////////////////////////////
    // 画图工具，公共函数
    //////////////////////////////////////////////////
    public void setToolMode(int nToolMode)
    {
        // Shows the selected variant of the chosen tool's button and the plain variant of the
        // other two. Any value other than 0, 1 or 2 changes nothing, including mToolMode.
        if (TOOL_DRAG == nToolMode) {
            mBtnMoveLayout.setVisibility(View.INVISIBLE);
            mBtnMoveSelLayout.setVisibility(View.VISIBLE);

            mBtnNoteLayout.setVisibility(View.VISIBLE);
            mBtnNoteSelLayout.setVisibility(View.INVISIBLE);

            mBtnEraserLayout.setVisibility(View.VISIBLE);
            mBtnEraserSelLayout.setVisibility(View.INVISIBLE);
            mToolMode = nToolMode;
        }
        else if (TOOL_NOTE == nToolMode) {
            mBtnMoveLayout.setVisibility(View.VISIBLE);
            mBtnMoveSelLayout.setVisibility(View.INVISIBLE);
            mBtnNoteLayout.setVisibility(View.INVISIBLE);
            mBtnNoteSelLayout.setVisibility(View.VISIBLE);
            mBtnEraserLayout.setVisibility(View.VISIBLE);
            mBtnEraserSelLayout.setVisibility(View.INVISIBLE);
            mToolMode = nToolMode;
        }
        else if (TOOL_ERASER == nToolMode) {
            mBtnMoveLayout.setVisibility(View.VISIBLE);
            mBtnMoveSelLayout.setVisibility(View.INVISIBLE);
            mBtnNoteLayout.setVisibility(View.VISIBLE);
            mBtnNoteSelLayout.setVisibility(View.INVISIBLE);
            mBtnEraserLayout.setVisibility(View.INVISIBLE);
            mBtnEraserSelLayout.setVisibility(View.VISIBLE);
            mToolMode = nToolMode;
        }
    }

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
            case PANEL_TYPE_SETUP :
                mNotePanelLayout.setVisibility(View.INVISIBLE);
                mEraserPanelLayout.setVisibility(View.INVISIBLE);
                break;
            case PANEL_TYPE_NOTE :
                mEraserPanelLayout.setVisibility(View.INVISIBLE);
                mSetupPanelLayout.setVisibility(View.INVISIBLE);
                break;
            case PANEL_TYPE_ERASER :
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
                    STORAGE_REQUEST_CODE);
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
                        .setMaxSelectImage(Math.max(1, PHOTO_LIST_MAX_NUM - mPhotoList.size()))
                        .startForResult(IMAGES_CODE);
            } catch (Exception e) {
                mIsSelectingImage = false;
                Log.e(TAG, "open image selector failed", e);
                FileLogger.getInstance(this).log(TAG, "open image selector failed: " + e.getMessage());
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
            // An empty grantResults array means the request was cancelled, which counts as denied.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
            }
            if (granted) {
                FileLogger.getInstance(this).log(TAG, "runtime permissions granted");
                if (mCameraHelper != null) {
                    mCameraHelper.registerUSB();
                    FileLogger.getInstance(this).log(TAG, "register USB monitor after runtime permission granted");
                }
            } else {
                FileLogger.getInstance(this).log(TAG, "runtime permissions denied");
                showShortMsg("需要相机、录音和存储权限才能正常使用");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGES_CODE) {
            // Cleared before the result code is checked, so a cancelled or empty pick also ends
            // the selecting state.
            mIsSelectingImage = false;
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    List<String> result = PictureSelector.obtainPathResult(data);
                    FileLogger.getInstance(this).log(TAG, "Add local images: count=" + (result == null ? 0 : result.size()));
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
                            if (mPhotoList.size() >= PHOTO_LIST_MAX_NUM) {
                                showShortMsg(getString(R.string.local_file_exceed_max));
                                break;
                            }
                            // The first argument is one more than the current count, so with 3
                            // thumbnails the new bean gets 4.
                            PhotoItemBean photoItem = new PhotoItemBean(mPhotoList.size() + 1, false, path);
                            mPhotoAdapter.addData(photoItem);
                            note("Add local image ok: #" + mPhotoList.size() + " " + path);
                        } catch (Throwable itemError) {
                            Log.e(TAG, "add single local image failed: " + path, itemError);
                            FileLogger.getInstance(this).log(TAG, "Add local image failed: " + path + " : " + itemError);
                            note("Add local image failed: " + path);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "add local images failed", t);
                    FileLogger.getInstance(this).log(TAG, "add local images failed: " + t.getMessage());
                    showShortMsg("添加图片失败，请重试");
                }
            }
        } else if (requestCode == REQUEST_MEDIA_PROJECTION) {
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
                    FileLogger.getInstance(this).log(TAG, "Screen recording started");
                    showShortMsg("开始录像");
                } catch (Exception e) {
                    Log.e(TAG, "start ScreenRecordService failed", e);
                    FileLogger.getInstance(this).log(TAG, "Screen recording start failed: " + e.getMessage());
                    resetRecordingUI();
                    showShortMsg("启动录屏失败：" + e.getMessage());
                }
            } else {
                // Clearing this flag lets the next tap on record start the whole check sequence
                // again.
                mIsRequestingRecord = false;
                FileLogger.getInstance(this).log(TAG, "Screen recording permission denied");
                showShortMsg("已取消录屏授权");
            }
        } else if (requestCode == REQUEST_OVERLAY_PERMISSION) {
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
            if (mOperView == OPER_VIEW_NORMAL) {
                onOperViewNormalItemClick(view, position);
            } else if (OPER_VIEW_CMP_TEACH_THUMB == mOperView) {
                onOperViewCmpTeachThumbItemClick(view, position);
            }
        } catch (Throwable t) {
            Log.e(TAG, "photo list item click failed", t);
            FileLogger.getInstance(this).log(TAG, "photo list item click failed: " + t.getMessage());
        }
    }

    public void onOperViewNormalItemClick(View view, int position) {
        // Out-of-range positions are ignored, which guards against clicks that arrive after the
        // list has shrunk.
        if (position < 0 || position >= mPhotoList.size()) return;
        final PhotoItemBean photoItem = mPhotoList.get(position);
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
                mPhotoAdapter.removeData(position);
            } else {
                // Selection is exclusive. Every item is cleared, then the clicked one gets the
                // opposite of its old state, so clicking the shown photo deselects it and brings
                // the camera back.
                boolean isSelected = photoItem.selected;
                for (PhotoItemBean item : mPhotoList) {
                    item.selected = false;
                }
                photoItem.selected = !isSelected;
                mPhotoAdapter.notifyDataSetChanged();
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
        if (position < 0 || position >= mPhotoList.size()) return;
        final PhotoItemBean photoItem = mPhotoList.get(position);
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
                mPhotoAdapter.removeData(position);
            } else {
                if (photoItem.selected == false) {
                    // Up to 4 photos can be compared. With 3 chosen a fourth is accepted; with 4
                    // chosen the click only shows the limit message.
                    if (CMP_TEACH_ITEM_LIST_MAX_NUM > mCmpTeachPhotolist.size()) {
                        photoItem.selected = true;
                        mPhotoAdapter.notifyDataSetChanged();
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
                    mPhotoAdapter.notifyDataSetChanged();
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
                Log.d(TAG, "playRecFile()=====0=====");
                startActivity(intent);
            } else {
                Log.d(TAG, "playRecFile()=====fail=====");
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
                Log.d(TAG, "openRecDir()=====0=====");
                startActivity(intent);
            } else {
                // 回退：以文件夹类型打开录像所在目录
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(contentUri, "resource/folder");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    Log.d(TAG, "openRecDir()=====1=====");
                    startActivity(intent);
                } else {
                    Log.d(TAG, "openRecDir()=====fail=====");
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
                Log.d(TAG, "=======open file=======");
                closeSaveDialog();
                playRecFile(mRecFilePath);
            }
        });
        ImageButton dirBtn = decorView.findViewById(R.id.save_btn_open_dir);
        dirBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "=======open file dir=======");
                closeSaveDialog();
                openRecDir(mRecFilePath);
            }
        });
        ImageButton exitBtn = decorView.findViewById(R.id.save_btn_exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "=======exit dialog=======");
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
                && !Settings.canDrawOverlays(this)) {
            // The flag is set before leaving for the overlay settings page. The code 1002 result
            // clears it and calls this method again.
            mIsRequestingRecord = true;
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            return;
        }

        // 3. 申请 MediaProjection 授权
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without a projection service it returns silently, with no message and no flag change.
        if (projectionManager == null) return;
        // The flag is set before the consent screen opens; the code 1001 result either starts the
        // service or reports the refusal, and the refusal or the end of that recording clears it.
        mIsRequestingRecord = true;
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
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
            Log.e(TAG, "stopService failed", e);
        }
        resetRecordingUI();
        FileLogger.getInstance(this).log(TAG, "Screen recording stopped, path=" + mRecFilePath);
        // The saved-file message appears only when a recording path is known, and shows just the
        // file name.
        if (mRecFilePath != null) {
            showShortMsg("录像已保存：" + new File(mRecFilePath).getName());
        }
        // The recording receiver armed the save dialog when the path came in; it shows once.
        if (mCanDispSaveDialog) {
            mCanDispSaveDialog = false;
            showSaveDialog();
        }
    }

    /**
     * 重置录屏相关状态：显示录像按钮，隐藏退出录像按钮。
     */
    private void resetRecordingUI() {
        // Both flags are cleared here, so it serves as the common reset after a stop and after a
        // failed start.
        mIsRecording = false;
        mIsRequestingRecord = false;
        // The record button comes back for the next recording and the stop button goes. The null
        // checks keep the call usable when the views are not bound.
        if (mBtnRecordLayout != null) mBtnRecordLayout.setVisibility(View.VISIBLE);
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
        return keyCode == UVC_KEY_ZOOM_IN || keyCode == UVC_KEY_ZOOM_OUT || keyCode == UVC_KEY_START
                || keyCode == UVC_KEY_FOCUS || keyCode == UVC_KEY_PHOTO || keyCode == UVC_KEY_CLOCKWISE
                || keyCode == UVC_KEY_COUNTERCLOCKWISE || keyCode == UVC_KEY_FREEZE || keyCode == UVC_KEY_RECORDING
                || keyCode == UVC_KEY_ON_LIGHT || keyCode == UVC_KEY_OFF_LIGHT || keyCode == UVC_KEY_ARM_OPEN
                || keyCode == UVC_KEY_ARM_CLOSE;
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
