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
     * Same values as the literals inside mGlWatchdogRunnable: more than 2000 ms without a drawn
     * frame triggers a restart, and checks repeat every 3000 ms, so editing only these constants
     * leaves the watchdog unchanged.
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
    // === 笔宽映射：序号 0, 1, 2, 3 对应的实际笔宽 ===
    private static final int[] tPenWidth = {4, 10, 15, 20};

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

    private Context mContext;
    private UVCCameraHelper mCameraHelper;
    private CameraViewInterface mUVCCameraView;
    private AlertDialog mDialog;
    private String mConnectedDevName;
    private String mPhotoPath;
    private CmpTeachItemBean mOperCmpTeachItem;
    private RecycleAdapter adapter;
    /**
     * Finger spacing recorded for pinch zoom and the spacing that counts as one zoom step; both
     * are used while mTouchFingerType is TOUCH_MULTI_FINGER.
     */
    private float fingerZoomSpacingBase;
    private float fingerZoomSpacingUnit;
    /**
     * Background thread and its handler; the handler can only be built once the thread has been
     * started, because its looper exists only after that.
     */
    private HandlerThread mUvcPuThread;
    private Handler mUvcPuHandler;

    /**
     * Camera preview and still picture keep separate rotations, so turning one leaves the other
     * unchanged.
     */
    private int mCameraRotationDegrees = 0;
    private int mPictureRotationDegrees = 0;
    // === RecycleView ===
    @BindView(R.id.recyclerview)
    public RecyclerView mRecyclerView;
    // === 照片板 ===
    @BindView(R.id.draw_view) public openGLView mDrawView;
    @BindView(R.id.fl_draw_view) public FrameLayout mDrawViewLayout;
    @BindView(R.id.camera_view) public UVCCameraTextureView mCameraView;
    @BindView(R.id.fl_camera_view) public FrameLayout mCameraViewLayout;
    @BindView(R.id.picture_view) public PictureView mPictureView;
    @BindView(R.id.fl_loading_ring) public FrameLayout mLoadingRingLayout;
    @BindView(R.id.loading_ring) public LoadingRingView mLoadingRingView;
    @BindView(R.id.ib_enlarge_btn)
    public ImageButton mEnlargeBtn;
    @BindView(R.id.ib_small_btn)
    public ImageButton mSmallBtn;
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
    @BindView(R.id.ly_cmp_2_view)
    public LinearLayout mCmpTeach2ThumbLayout;
    @BindView(R.id.ly_sub_2_0_view)
    public RelativeLayout mCmpTeachSub20Layout;
    @BindView(R.id.ly_sub_2_1_view)
    public RelativeLayout mCmpTeachSub21Layout;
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
    @BindView(R.id.tv_zoom_out)
    public TextView mBtnZoomOutTitle;
    @BindView(R.id.tv_photo)
    public TextView mBtnPhotoTitle;
    @BindView(R.id.tv_zoom_in)
    public TextView mBtnZoomInTitle;
    @BindView(R.id.tv_cmp_teach)
    public TextView mBtnCmpTeachTitle;
    @BindView(R.id.tv_move)
    public TextView mBtnMoveTitle;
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

    private boolean isRequest = false;

    private boolean mIsInitializingResolutions = false; // 分辨率列表初始化标志
    private int mResolution = 0;
    /**
     * Current zoom of the preview and of the still picture, both starting at 1.0 (no scaling).
     */
    private float mZoomFactor = 1.0f;
    private float mPictureZoomFactor = 1.0f;
    /**
     * Bounds of 0.3 to 3.0 for the preview zoom, so it ranges from 30% to 300% of its normal size.
     */
    private float MAX_ZOOM_FACTOR = 3.0f; // 最大放大3倍
    private float MIN_ZOOM_FACTOR = 0.3f; // 最小缩小到0.3倍
    /**
     * The same 0.3 to 3.0 bounds, kept apart for the picture zoom.
     */
    private float MAX_PICTURE_ZOOM_FACTOR = 3.0f; // 最大放大3倍
    private float MIN_PICTURE_ZOOM_FACTOR = 0.3f; // 最小缩小到0.3倍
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
                if (idleMs <= 2000L || now - mLastGlRestartMs <= 5000L) {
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
                mHandler.postDelayed(this, 3000L);
            }
        }
    };

    private boolean bVideoFrozen = false;
    private boolean mPhotoRetryPending = false;

    /**
     * Time when a note save began; 0 means none has been recorded.
     */
    private long mNoteSaveStartMs = 0L;

    // === 状态标志 ===
    private int DEFAULT_ROTATION_DEGREE = 0; // Default rotation is 0 degrees

/**
 * Extension without a leading dot, used as the default photo format.
 */
private String currentPhotoFormat = "jpg"; // 当前拍照格式

    /**
     * Starts in drag mode with red (index 2) pen color.
     */
    private int mToolMode = TOOL_DRAG;
    private int mPenColor = PEN_COLOR_RED;
    // === 默认笔宽为序号 MIDDLE_LARGE (2)，实际 tPenWidth[2] = 15 ===
    private int mPenWidth = PEN_SIZE_MIDDLE_LARGE;
    // === 默认橡皮擦大小为序号 BIG (1) ===
    private int mEraserType = ERASER_TYPE_BIG;
    private int mTouchFingerType = TOUCH_NO_FINGER;
    private int touchDownX = 0, touchDownY = 0;
    private int touchPrevX = 0, touchPrevY = 0;
    /**
     * Rectangles collected for clipping the drawing area.
     */
    private List<Rect> mClipRects = new ArrayList<>();
    private WndInfo mMainWndInfo = new WndInfo();
    private WndInfo mMainWndInfoBak = new WndInfo();
    private Pen mActivePen = null;
    private Pen mPicturePen = null;
    private PenTrack mActiveTrack = null;
    /**
     * Position within the current pen track for the next point.
     */
    private int mPointIndex = 0;
    /**
     * Points to mSmallEraserCursor or mBigEraserCursor according to mEraserType; null until one is
     * chosen.
     */
    private ImageView mEraserCursor = null;
    // === 照片列表 ===
    private List<PhotoItemBean> list = new ArrayList<>();
    private AlertDialog dialog = null;
    private Matrix mPictureMatrix = new Matrix();
    /**
     * Scale factor defaulting to 1.0, so values multiplied by it are unchanged until it is set.
     */
    private float mDesity = 1.0f;
    // === 弹窗成员 ===
    private PopupWindow mMainPop = null;        // 主菜单悬浮窗
    private PopupWindow mAboutPopup = null;     // “关于”信息悬浮窗
    private TextView mTvMsgZoomFactor = null;   // 显示缩放因子的悬浮窗 TextView
    /**
     * Click guards; while one is false, further taps on its button are meant to be ignored.
     */
    private boolean isRotateBtnClickable = true;
    private boolean isFrozenBtnClickable = true;
    private boolean isClickable = true;

    private PopupWindow mResolutionPopup = null;
    private ListView mResolutionListView = null;
    /**
     * Final list backing the resolution popup list, so it is cleared and refilled rather than
     * replaced.
     */
    private final List<ResolutionItem> mResolutionItems = new ArrayList<>();
    /**
     * While true, resolution selection events are to be skipped, so refilling the list does not
     * trigger a switch.
     */
    private boolean mSuppressResolutionCallback = false;
    private boolean mIsSwitchingResolution = false;
    /**
     * -1 means no switch has happened yet, because list positions start at 0.
     */
    private int mLastSwitchPosition = -1;
    /**
     * Starts at 0, so the first switch always clears RESOLUTION_SWITCH_MIN_INTERVAL.
     */
    private long mLastSwitchMs = 0L;

    /**
     * Immutable pairing of a preview size with its list label; toString returns only the label,
     * which is the text an ArrayAdapter shows for each row.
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

}
