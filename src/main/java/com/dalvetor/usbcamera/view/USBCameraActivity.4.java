/*
 * Hosts the USB camera screen. onCreate binds the views and logs device and USB topology details.
 * It then prepares directories, views, pens and the resolution picker, sends touches on the draw
 * view and every toolbar control to this activity's single onTouch handler, and hands the camera
 * view to UVCCameraHelper for USB monitoring. Work that needs measured sizes waits for a one-shot
 * global layout listener, which sizes the draw view and then posts the tool mode and toolbar
 * centering. The camera rotation persists in SharedPreferences. Both camera and picture resets
 * keep the pen's offset, zoom and rotation in step with the displayed image.
 */
package com.dalvetor.usbcamera.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.bean.CmpTeachItemBean;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.utils.DeviceInfo;
import com.dalvetor.usbcamera.utils.FileLogger;

/**
 * One instance receives adapter item clicks, touches on every bound control, camera dialog
 * callbacks and camera view surface callbacks, so its handlers must tell their sources apart.
 */
public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

	@BindView(R.id.iv_big_eraser)
	public ImageView mBigEraser;
	@BindView(R.id.rl_btn_about)
	public RelativeLayout mBtnAboutLayout;
	@BindView(R.id.rl_btn_autofit)
	public RelativeLayout mBtnAutoFitLayout;
	@BindView(R.id.rl_btn_cmp_teach_exit)
	public RelativeLayout mBtnCmpTeachExitLayout;
	@BindView(R.id.rl_btn_cmp_teach)
	public RelativeLayout mBtnCmpTeachLayout;
	@BindView(R.id.rl_btn_eraser)
	public RelativeLayout mBtnEraserLayout;
	@BindView(R.id.rl_btn_eraser_sel)
	public RelativeLayout mBtnEraserSelLayout;
	@BindView(R.id.rl_btn_exit)
	public RelativeLayout mBtnExitLayout;
	@BindView(R.id.rl_btn_expand)
	public RelativeLayout mBtnExpandLayout;
	@BindView(R.id.rl_btn_frozen)
	public RelativeLayout mBtnFrozenLayout;
	@BindView(R.id.rl_btn_hide)
	public RelativeLayout mBtnHideLayout;
	@BindView(R.id.rl_btn_local_file)
	public RelativeLayout mBtnLocalFile;
	@BindView(R.id.rl_btn_move)
	public RelativeLayout mBtnMoveLayout;
	@BindView(R.id.rl_btn_move_sel)
	public RelativeLayout mBtnMoveSelLayout;
	@BindView(R.id.rl_btn_note)
	public RelativeLayout mBtnNoteLayout;
	@BindView(R.id.rl_btn_note_save)
	public RelativeLayout mBtnNoteSaveLayout;
	@BindView(R.id.rl_btn_note_sel)
	public RelativeLayout mBtnNoteSelLayout;
	@BindView(R.id.rl_btn_photo)
	public RelativeLayout mBtnPhotoLayout;
	@BindView(R.id.rl_btn_record_exit)
	public RelativeLayout mBtnRecordExitLayout;
	@BindView(R.id.rl_btn_record)
	public RelativeLayout mBtnRecordLayout;
	@BindView(R.id.rl_btn_rotate)
	public RelativeLayout mBtnRotateLayout;
	@BindView(R.id.rl_btn_save)
	public RelativeLayout mBtnSaveLayout;
	@BindView(R.id.rl_btn_setup)
	public RelativeLayout mBtnSetupLayout;
	@BindView(R.id.rl_btn_zoom_in)
	public RelativeLayout mBtnZoomInLayout;
	@BindView(R.id.rl_btn_zoom_out)
	public RelativeLayout mBtnZoomOutLayout;
	/**
	 * Singleton obtained in onCreate; it is usable only after initUSBMonitor has received the
	 * camera view and listener.
	 */
	private UVCCameraHelper mCameraHelper;
	@BindView(R.id.camera_view)
	public UVCCameraTextureView mCameraView;
	@BindView(R.id.fl_camera_view)
	public FrameLayout mCameraViewLayout;
	private Context mContext;
	@BindView(R.id.draw_view)
	public openGLView mDrawView;
	@BindView(R.id.ib_enlarge_btn)
	public ImageButton mEnlargeBtn;
	@BindView(R.id.rl_eraser_slider_back)
	public RelativeLayout mEraserSliderBackLayout;
	@BindView(R.id.iv_note_black)
	public ImageView mNoteColorBlack;
	@BindView(R.id.iv_note_blue)
	public ImageView mNoteColorBlue;
	@BindView(R.id.iv_note_brown)
	public ImageView mNoteColorBrown;
	@BindView(R.id.iv_note_cyan)
	public ImageView mNoteColorCyan;
	@BindView(R.id.iv_note_green)
	public ImageView mNoteColorGreen;
	@BindView(R.id.iv_note_purple)
	public ImageView mNoteColorPurple;
	@BindView(R.id.iv_note_red)
	public ImageView mNoteColorRed;
	@BindView(R.id.iv_note_white)
	public ImageView mNoteColorWhite;
	@BindView(R.id.iv_note_yellow)
	public ImageView mNoteColorYellow;
	@BindView(R.id.iv_note_linesize_large)
	public ImageView mNoteLineSizeLarge;
	@BindView(R.id.iv_note_linesize_middle)
	public ImageView mNoteLineSizeMiddle;
	@BindView(R.id.iv_note_linesize_middle_large)
	public ImageView mNoteLineSizeMiddleLarge;
	@BindView(R.id.iv_note_linesize_small)
	public ImageView mNoteLineSizeSmall;
	@BindView(R.id.ib_small_btn)
	public ImageButton mSmallBtn;
	@BindView(R.id.iv_small_eraser)
	public ImageView mSmallEraser;
	/**
	 * Same object as mCameraView, held through the interface type that setCallback and
	 * initUSBMonitor take.
	 */
	private CameraViewInterface mUVCCameraView;
	/**
	 * Filled by initCameraRotation before cameraViewReset applies it as a postRotate around the
	 * view center.
	 */
	private int mCameraRotationDegrees = 0;
	/**
	 * Used when no rotation has been stored or reading the preferences throws.
	 */
	private int DEFAULT_ROTATION_DEGREE = 0;
	/**
	 * Starting values for tool mode, pen color, pen width and eraser type; onCreate passes the
	 * last three to their setters, and the layout listener passes the tool mode to setToolMode.
	 */
	private int mToolMode = 0;
	private int mPenColor = 2;
	private int mPenWidth = 2;
	private int mEraserType = 1;
	/**
	 * Built once in onCreate; both of its buttons only dismiss it.
	 */
	private AlertDialog dialog = null;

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
		fl.log("USBCameraActivity", "App start, version=2.6.54");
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
			Log.w("USBCameraActivity", "register screen state receiver failed", t);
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

				RelativeLayout.LayoutParams enlargeBtnlayoutParams = (RelativeLayout.LayoutParams) mSmallBtn.getLayoutParams();
				int statusBarHeight = getStatusBarHeight();
				int left = mSmallBtn.getLeft();
				// Places the small button so its bottom sits one status-bar height above the draw
				// view's bottom edge. With 960, an 80 px button and a 48 px status bar, top is 832
				// and bottom is 912.
				int top = (int) (drawViewlayoutParams.height - mSmallBtn.getHeight() - statusBarHeight);
				int right = mSmallBtn.getRight();
				int bottom = (int) (mSmallBtn.getHeight() + top);
				enlargeBtnlayoutParams.setMargins(left, top, right, bottom);
				mSmallBtn.setLayoutParams(enlargeBtnlayoutParams);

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
	}

	/** Load previously-saved rotation angle from SharedPreferences. */
	private void initCameraRotation() {
		// Becomes -1 when the key is absent or the read throws, and that sends control to the
		// default branch.
		int saved;
		try {
			android.content.SharedPreferences prefs =
					getSharedPreferences("USBCameraPrefs", MODE_PRIVATE);
			saved = prefs.getInt("camera_rotation", -1);
		} catch (Throwable e) {
			saved = -1;
		}
		if (saved >= 0) {
			// Folds stored values into 0..359; for example, 450 becomes 90.
			mCameraRotationDegrees = saved % 360;
		} else {
			mCameraRotationDegrees = DEFAULT_ROTATION_DEGREE;
		}
	}

	/** Persist current rotation angle to SharedPreferences. */
	private void saveCameraRotation(int angle) {
		try {
			android.content.SharedPreferences prefs =
					getSharedPreferences("USBCameraPrefs", MODE_PRIVATE);
			// apply() writes in the background, and any exception is caught and only logged.
			prefs.edit().putInt("camera_rotation", angle % 360).apply();
		} catch (Throwable e) {
			Log.w("USBCameraActivity", "save camera rotation failed", e);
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
		Matrix mTransform = new Matrix();
		// After AutoFit, this matrix holds the fitted scale and offset that the rotation is
		// composed onto.
		mCameraView.getTransform(mTransform);
		// 获取当前矩阵的变换
		float[] mValues = new float[9];
		mTransform.getValues(mValues);
		// Index 0 of the matrix values is the x scale. It is read before postRotate, because after
		// a rotation that slot would hold the scale times the cosine of the angle.
		setZoomFactor(mValues[0]);

		// 设置旋转
		int mTextureWidth = mCameraView.getWidth();
		int mTextureHeight = mCameraView.getHeight();
		// Pivots on the view center with integer halves; a 1920x1080 view rotates about (960,
		// 540).
		mTransform.postRotate(mCameraRotationDegrees, mTextureWidth / 2, mTextureHeight / 2);
		// 让新的变换生效
		mCameraView.setTransform(mTransform);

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
		Log.e("USBCameraActivity", "screenW=" + dm.widthPixels + "screenH=" + dm.heightPixels);

		try {
			// A failure here is caught and logged, so view setup carries on with the view's own
			// ratio.
			mCameraView.setAutoFitWidthRatio(0.6f);
		}
		catch (Throwable t) {
			Log.w("USBCameraActivity", "set auto fit width ratio failed", t);
		}
		// 水平像素密度
		float xdpi = this.getResources().getDisplayMetrics().xdpi;
		// 垂直像素密度
		float ydpi = this.getResources().getDisplayMetrics().ydpi;
		Log.d("USBCameraActivity", "xdpi is " + xdpi);
		Log.d("USBCameraActivity", "ydpi is " + ydpi);
		// 密度
		float density = this.getResources().getDisplayMetrics().density;
		Log.d("USBCameraActivity", "desity=" + density);
		// 一寸屏幕上的像素点个数
		int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
		Log.d("USBCameraActivity", "densityDpi=" + densityDpi);
		// 字体
		float scaledDensity = this.getResources().getDisplayMetrics().scaledDensity;
		Log.d("USBCameraActivity", "scaledDensity=" + scaledDensity);
		// Kept for later conversions between dp and pixels.
		mDesity = this.getResources().getDisplayMetrics().density;

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		// Disable item animations.
		mRecyclerView.setItemAnimator(null);
		// The adapter wraps the list object itself, and this activity receives its item clicks.
		adapter = new RecycleAdapter(this, list);
		adapter.setOnItemClickListener(this);
		mRecyclerView.setAdapter(adapter);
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
		for (int i = 0; i < 4; i++) {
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

		mTvMsgZoomFactor = (TextView) view.findViewById(R.id.pop_tv_msg_zoom_factor);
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

}
