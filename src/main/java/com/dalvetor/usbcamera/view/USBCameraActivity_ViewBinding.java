/*
 * Looks up every view that USBCameraActivity uses by resource id and stores it straight into that
 * activity's fields, then clears those fields again when unbind is called. The one-argument
 * constructor hands the window's decor view to the two-argument constructor, which does all the
 * lookups through Butter Knife's Utils.findRequiredViewAsType. The only state the binding keeps is
 * its reference to the activity. That reference is set during construction and dropped in unbind,
 * so construction must come first and unbind can succeed only once. Every lookup is required, so
 * the layout in use must contain every id listed here with a matching view type.
 */
package com.dalvetor.usbcamera.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.widget.PictureView;

/**
 * Holds one activity between construction and unbind. Because it assigns the activity's fields
 * directly, each of those fields must be visible from this package and declared with a type that
 * the looked-up class can be assigned to.
 */
public class USBCameraActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind, then null. unbind reads it as the marker
   * for whether the bindings were already cleared.
   */
  private USBCameraActivity target;

  /**
   * Searches the whole window: the decor view is the root of the activity's view tree. The content
   * layout must already be set, or the required lookups below fail.
   */
  @UiThread
  public USBCameraActivity_ViewBinding(USBCameraActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Runs the lookups in a fixed order and fails at the first id that is missing from source or has
   * a view of the wrong class. Butter Knife reports both cases as an IllegalStateException. In
   * that case the activity is left with the fields before the failure filled and the rest
   * unchanged.
   */
  @UiThread
  public USBCameraActivity_ViewBinding(USBCameraActivity target, View source) {
    // The reference is stored before any lookup, so unbind later knows which activity's fields to
    // clear.
    this.target = target;

    // The quoted field text is used only in the error message when the lookup fails, so the lookup
    // itself does not depend on it. The declared class is checked against the view that is found.
    target.mCameraViewLayout = Utils.findRequiredViewAsType(source, R.id.fl_camera_view, "field 'mCameraViewLayout'", FrameLayout.class);
    target.mCameraView = Utils.findRequiredViewAsType(source, R.id.camera_view, "field 'mCameraView'", UVCCameraTextureView.class);
    target.mPictureView = Utils.findRequiredViewAsType(source, R.id.picture_view, "field 'mPictureView'", PictureView.class);
    // The enlarge and small image buttons are bound as separate required views. Both must exist in
    // the layout even if only one is visible at a time.
    target.mEnlargeBtn = Utils.findRequiredViewAsType(source, R.id.ib_enlarge_btn, "field 'mEnlargeBtn'", ImageButton.class);
    target.mSmallBtn = Utils.findRequiredViewAsType(source, R.id.ib_small_btn, "field 'mSmallBtn'", ImageButton.class);
    // Binds the root, the two-thumb and four-thumb containers and their sub-layouts. The
    // sub-layout ids follow the container size: 2_0 and 2_1 for two, 4_0 to 4_3 for four. Renaming
    // an id in the layout means updating it here too.
    target.mCmpTeachRootLayout = Utils.findRequiredViewAsType(source, R.id.ly_cmp_teach_root_view, "field 'mCmpTeachRootLayout'", FrameLayout.class);
    target.mCmpTeach2ThumbLayout = Utils.findRequiredViewAsType(source, R.id.ly_cmp_2_view, "field 'mCmpTeach2ThumbLayout'", LinearLayout.class);
    target.mCmpTeach4ThumbLayout = Utils.findRequiredViewAsType(source, R.id.ly_cmp_4_view, "field 'mCmpTeach4ThumbLayout'", LinearLayout.class);
    target.mCmpTeachSub20Layout = Utils.findRequiredViewAsType(source, R.id.ly_sub_2_0_view, "field 'mCmpTeachSub20Layout'", RelativeLayout.class);
    target.mCmpTeachSub21Layout = Utils.findRequiredViewAsType(source, R.id.ly_sub_2_1_view, "field 'mCmpTeachSub21Layout'", RelativeLayout.class);
    target.mCmpTeachSub40Layout = Utils.findRequiredViewAsType(source, R.id.ly_sub_4_0_view, "field 'mCmpTeachSub40Layout'", RelativeLayout.class);
    target.mCmpTeachSub41Layout = Utils.findRequiredViewAsType(source, R.id.ly_sub_4_1_view, "field 'mCmpTeachSub41Layout'", RelativeLayout.class);
    target.mCmpTeachSub42Layout = Utils.findRequiredViewAsType(source, R.id.ly_sub_4_2_view, "field 'mCmpTeachSub42Layout'", RelativeLayout.class);
    target.mCmpTeachSub43Layout = Utils.findRequiredViewAsType(source, R.id.ly_sub_4_3_view, "field 'mCmpTeachSub43Layout'", RelativeLayout.class);
    target.mDrawViewLayout = Utils.findRequiredViewAsType(source, R.id.fl_draw_view, "field 'mDrawViewLayout'", FrameLayout.class);
    // openGLView is used without an import. It resolves through Java's normal name lookup for this
    // package, so moving that class changes this line.
    target.mDrawView = Utils.findRequiredViewAsType(source, R.id.draw_view, "field 'mDrawView'", openGLView.class);
    // From here through the save button, most toolbar entries are a RelativeLayout paired with the
    // TextView holding its title. Each pair is looked up independently, so the order between them
    // does not matter.
    target.mBtnExitLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_exit, "field 'mBtnExitLayout'", RelativeLayout.class);
    target.mBtnExitTitle = Utils.findRequiredViewAsType(source, R.id.tv_exit, "field 'mBtnExitTitle'", TextView.class);
    target.mBtnSetupLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_setup, "field 'mBtnSetupLayout'", RelativeLayout.class);
    target.mBtnSetupTitle = Utils.findRequiredViewAsType(source, R.id.tv_setup, "field 'mBtnSetupTitle'", TextView.class);
    target.mBtnRecordLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_record, "field 'mBtnRecordLayout'", RelativeLayout.class);
    target.mBtnRecordTitle = Utils.findRequiredViewAsType(source, R.id.tv_record, "field 'mBtnRecordTitle'", TextView.class);
    // Several actions have a second, separate pair (record exit, move sel, note sel, eraser sel,
    // cmp teach exit). Each is bound as its own required view rather than derived from the first
    // pair.
    target.mBtnRecordExitLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_record_exit, "field 'mBtnRecordExitLayout'", RelativeLayout.class);
    target.mBtnRecordExitTitle = Utils.findRequiredViewAsType(source, R.id.tv_record_exit, "field 'mBtnRecordExitTitle'", TextView.class);
    target.mBtnMoveLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_move, "field 'mBtnMoveLayout'", RelativeLayout.class);
    target.mBtnMoveTitle = Utils.findRequiredViewAsType(source, R.id.tv_move, "field 'mBtnMoveTitle'", TextView.class);
    target.mBtnMoveSelLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_move_sel, "field 'mBtnMoveSelLayout'", RelativeLayout.class);
    target.mBtnMoveSelTitle = Utils.findRequiredViewAsType(source, R.id.tv_move_sel, "field 'mBtnMoveSelTitle'", TextView.class);
    target.mBtnNoteLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_note, "field 'mBtnNoteLayout'", RelativeLayout.class);
    target.mBtnNoteTitle = Utils.findRequiredViewAsType(source, R.id.tv_note, "field 'mBtnNoteTitle'", TextView.class);
    target.mBtnNoteSelLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_note_sel, "field 'mBtnNoteSelLayout'", RelativeLayout.class);
    target.mBtnNoteSelTitle = Utils.findRequiredViewAsType(source, R.id.tv_note_sel, "field 'mBtnNoteSelTitle'", TextView.class);
    target.mBtnEraserLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_eraser, "field 'mBtnEraserLayout'", RelativeLayout.class);
    target.mBtnEraserTitle = Utils.findRequiredViewAsType(source, R.id.tv_eraser, "field 'mBtnEraserTitle'", TextView.class);
    target.mBtnEraserSelLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_eraser_sel, "field 'mBtnEraserSelLayout'", RelativeLayout.class);
    target.mBtnEraserSelTitle = Utils.findRequiredViewAsType(source, R.id.tv_eraser_sel, "field 'mBtnEraserSelTitle'", TextView.class);
    target.mBtnRotateLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_rotate, "field 'mBtnRotateLayout'", RelativeLayout.class);
    target.mBtnRotateTitle = Utils.findRequiredViewAsType(source, R.id.tv_rotate, "field 'mBtnRotateTitle'", TextView.class);
    target.mBtnFrozenLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_frozen, "field 'mBtnFrozenLayout'", RelativeLayout.class);
    target.mBtnFrozenTitle = Utils.findRequiredViewAsType(source, R.id.tv_frozen, "field 'mBtnFrozenTitle'", TextView.class);
    target.mBtnPhotoLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_photo, "field 'mBtnPhotoLayout'", RelativeLayout.class);
    target.mBtnPhotoTitle = Utils.findRequiredViewAsType(source, R.id.tv_photo, "field 'mBtnPhotoTitle'", TextView.class);
    target.mBtnNoteSaveLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_note_save, "field 'mBtnNoteSaveLayout'", RelativeLayout.class);
    target.mBtnNoteSaveTitle = Utils.findRequiredViewAsType(source, R.id.tv_note_save, "field 'mBtnNoteSaveTitle'", TextView.class);
    // The real-size entry binds only its layout and has no title TextView. Adding one needs a
    // matching field on the activity and a clearing line in unbind.
    target.mBtnRealSizeLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_realsize, "field 'mBtnRealSizeLayout'", RelativeLayout.class);
    target.mBtnAutoFitLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_autofit, "field 'mBtnAutoFitLayout'", RelativeLayout.class);
    target.mBtnAutoFitTitle = Utils.findRequiredViewAsType(source, R.id.tv_autofit, "field 'mBtnAutoFitTitle'", TextView.class);
    target.mBtnExpandLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_expand, "field 'mBtnExpandLayout'", RelativeLayout.class);
    target.mBtnExpandTitle = Utils.findRequiredViewAsType(source, R.id.tv_expand, "field 'mBtnExpandTitle'", TextView.class);
    target.mBtnHideLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_hide, "field 'mBtnHideLayout'", RelativeLayout.class);
    target.mBtnHideTitle = Utils.findRequiredViewAsType(source, R.id.tv_hide, "field 'mBtnHideTitle'", TextView.class);
    target.mBtnCmpTeachLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_cmp_teach, "field 'mBtnCmpTeachLayout'", RelativeLayout.class);
    target.mBtnCmpTeachTitle = Utils.findRequiredViewAsType(source, R.id.tv_cmp_teach, "field 'mBtnCmpTeachTitle'", TextView.class);
    target.mBtnCmpTeachExitLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_cmp_teach_exit, "field 'mBtnCmpTeachExitLayout'", RelativeLayout.class);
    target.mBtnCmpTeachExitTitle = Utils.findRequiredViewAsType(source, R.id.tv_cmp_teach_exit, "field 'mBtnCmpTeachExitTitle'", TextView.class);
    target.mBtnSaveLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_save, "field 'mBtnSaveLayout'", RelativeLayout.class);
    target.mBtnSaveTitle = Utils.findRequiredViewAsType(source, R.id.tv_save, "field 'mBtnSaveTitle'", TextView.class);
    // Binds the note panel: four line-size images plus a selection marker, then nine colour images
    // plus their own selection marker. All fourteen must exist in the layout.
    target.mNotePanelLayout = Utils.findRequiredViewAsType(source, R.id.rl_note_panel, "field 'mNotePanelLayout'", RelativeLayout.class);
    target.mNoteLineSizeSmall = Utils.findRequiredViewAsType(source, R.id.iv_note_linesize_small, "field 'mNoteLineSizeSmall'", ImageView.class);
    target.mNoteLineSizeMiddle = Utils.findRequiredViewAsType(source, R.id.iv_note_linesize_middle, "field 'mNoteLineSizeMiddle'", ImageView.class);
    target.mNoteLineSizeMiddleLarge = Utils.findRequiredViewAsType(source, R.id.iv_note_linesize_middle_large, "field 'mNoteLineSizeMiddleLarge'", ImageView.class);
    target.mNoteLineSizeLarge = Utils.findRequiredViewAsType(source, R.id.iv_note_linesize_large, "field 'mNoteLineSizeLarge'", ImageView.class);
    target.mNoteLineSizeSelect = Utils.findRequiredViewAsType(source, R.id.iv_note_linesize_select, "field 'mNoteLineSizeSelect'", ImageView.class);
    target.mNoteColorBlack = Utils.findRequiredViewAsType(source, R.id.iv_note_black, "field 'mNoteColorBlack'", ImageView.class);
    target.mNoteColorWhite = Utils.findRequiredViewAsType(source, R.id.iv_note_white, "field 'mNoteColorWhite'", ImageView.class);
    target.mNoteColorRed = Utils.findRequiredViewAsType(source, R.id.iv_note_red, "field 'mNoteColorRed'", ImageView.class);
    target.mNoteColorBlue = Utils.findRequiredViewAsType(source, R.id.iv_note_blue, "field 'mNoteColorBlue'", ImageView.class);
    target.mNoteColorGreen = Utils.findRequiredViewAsType(source, R.id.iv_note_green, "field 'mNoteColorGreen'", ImageView.class);
    target.mNoteColorYellow = Utils.findRequiredViewAsType(source, R.id.iv_note_yellow, "field 'mNoteColorYellow'", ImageView.class);
    target.mNoteColorPurple = Utils.findRequiredViewAsType(source, R.id.iv_note_purple, "field 'mNoteColorPurple'", ImageView.class);
    target.mNoteColorCyan = Utils.findRequiredViewAsType(source, R.id.iv_note_cyan, "field 'mNoteColorCyan'", ImageView.class);
    target.mNoteColorBrown = Utils.findRequiredViewAsType(source, R.id.iv_note_brown, "field 'mNoteColorBrown'", ImageView.class);
    target.mNoteColorSelect = Utils.findRequiredViewAsType(source, R.id.iv_note_color_select, "field 'mNoteColorSelect'", ImageView.class);
    // The zoom-out title is bound before its layout, which appears further down. This works
    // because no lookup depends on another, so bindings can be reordered freely.
    target.mBtnZoomOutTitle = Utils.findRequiredViewAsType(source, R.id.tv_zoom_out, "field 'mBtnZoomOutTitle'", TextView.class);
    target.mBtnZoomInLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_zoom_in, "field 'mBtnZoomInLayout'", RelativeLayout.class);
    target.mBtnZoomInTitle = Utils.findRequiredViewAsType(source, R.id.tv_zoom_in, "field 'mBtnZoomInTitle'", TextView.class);
    target.mBtnAboutLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_about, "field 'mBtnAboutLayout'", RelativeLayout.class);
    target.mBtnAboutTitle = Utils.findRequiredViewAsType(source, R.id.tv_about, "field 'mBtnAboutTitle'", TextView.class);
    // Binds the setup panel together with the resolution Spinner and its title. The Spinner is
    // only located here; its adapter and listener are not set in this binding.
    target.mSetupPanelLayout = Utils.findRequiredViewAsType(source, R.id.rl_setup_panel, "field 'mSetupPanelLayout'", RelativeLayout.class);
    target.mBtnZoomOutLayout = Utils.findRequiredViewAsType(source, R.id.rl_btn_zoom_out, "field 'mBtnZoomOutLayout'", RelativeLayout.class);
    target.mSpinnerResolution = Utils.findRequiredViewAsType(source, R.id.spinner_resolution, "field 'mSpinnerResolution'", Spinner.class);
    target.mResolutionTitle = Utils.findRequiredViewAsType(source, R.id.tv_resolution, "field 'mResolutionTitle'", TextView.class);
    // Binds the eraser panel: small and big eraser images, the slider and its background layout, a
    // selection marker and the two cursor images.
    target.mEraserPanelLayout = Utils.findRequiredViewAsType(source, R.id.rl_eraser_panel, "field 'mEraserPanelLayout'", RelativeLayout.class);
    target.mSmallEraser = Utils.findRequiredViewAsType(source, R.id.iv_small_eraser, "field 'mSmallEraser'", ImageView.class);
    target.mBigEraser = Utils.findRequiredViewAsType(source, R.id.iv_big_eraser, "field 'mBigEraser'", ImageView.class);
    target.mEraserSliderBackLayout = Utils.findRequiredViewAsType(source, R.id.rl_eraser_slider_back, "field 'mEraserSliderBackLayout'", RelativeLayout.class);
    target.mEraserSlider = Utils.findRequiredViewAsType(source, R.id.iv_eraser_slider, "field 'mEraserSlider'", ImageView.class);
    target.mEraserSelect = Utils.findRequiredViewAsType(source, R.id.iv_eraser_select, "field 'mEraserSelect'", ImageView.class);
    target.mSmallEraserCursor = Utils.findRequiredViewAsType(source, R.id.iv_small_eraser_cursor, "field 'mSmallEraserCursor'", ImageView.class);
    target.mBigEraserCursor = Utils.findRequiredViewAsType(source, R.id.iv_big_eraser_cursor, "field 'mBigEraserCursor'", ImageView.class);
    // Binds the photo list panel, its local-file button and title, and the RecyclerView. No
    // adapter or layout manager is attached here.
    target.mPhotoListPanelLayout = Utils.findRequiredViewAsType(source, R.id.rl_photo_list_panel, "field 'mPhotoListPanelLayout'", RelativeLayout.class);
    target.mBtnLocalFile = Utils.findRequiredViewAsType(source, R.id.rl_btn_local_file, "field 'mBtnLocalFile'", RelativeLayout.class);
    target.mBtnLocalFileTitle = Utils.findRequiredViewAsType(source, R.id.tv_local_file, "field 'mBtnLocalFileTitle'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    // These TextViews are status and message labels bound by id. Their text and visibility are
    // left to the activity.
    target.mMsgFrozen = Utils.findRequiredViewAsType(source, R.id.tv_msg_frozen, "field 'mMsgFrozen'", TextView.class);
    target.mMsgUnFrozen = Utils.findRequiredViewAsType(source, R.id.tv_msg_unfrozen, "field 'mMsgUnFrozen'", TextView.class);
    target.mLogText = Utils.findRequiredViewAsType(source, R.id.tv_log, "field 'mLogText'", TextView.class);
    target.mMsgZoomFactor = Utils.findRequiredViewAsType(source, R.id.tv_msg_zoom_factor, "field 'mMsgZoomFactor'", TextView.class);
    target.mLocalFileFullHint = Utils.findRequiredViewAsType(source, R.id.tv_local_file_full_hint, "field 'mLocalFileFullHint'", TextView.class);
    target.mLoadingRingLayout = Utils.findRequiredViewAsType(source, R.id.fl_loading_ring, "field 'mLoadingRingLayout'", FrameLayout.class);
    // LoadingRingView, like openGLView, resolves without an import. This is the last lookup, so
    // every earlier id must have resolved for construction to finish.
    target.mLoadingRingView = Utils.findRequiredViewAsType(source, R.id.loading_ring, "field 'mLoadingRingView'", LoadingRingView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy lets the field be cleared right away while still reaching the activity's fields
    // below.
    USBCameraActivity target = this.target;
    // A second call throws IllegalStateException instead of silently doing nothing. For example,
    // calling unbind twice in one teardown path fails on the second call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The marker is cleared before the fields are nulled, so a call that throws partway through
    // still counts as unbound.
    this.target = null;

    // Each field set in the constructor is set back to null here, in the same order. After this
    // the activity no longer references these views. Any activity code that reads a field
    // afterwards gets null and must check for it.
    target.mCameraViewLayout = null;
    target.mCameraView = null;
    target.mPictureView = null;
    target.mEnlargeBtn = null;
    target.mSmallBtn = null;
    target.mCmpTeachRootLayout = null;
    target.mCmpTeach2ThumbLayout = null;
    target.mCmpTeach4ThumbLayout = null;
    target.mCmpTeachSub20Layout = null;
    target.mCmpTeachSub21Layout = null;
    target.mCmpTeachSub40Layout = null;
    target.mCmpTeachSub41Layout = null;
    target.mCmpTeachSub42Layout = null;
    target.mCmpTeachSub43Layout = null;
    target.mDrawViewLayout = null;
    target.mDrawView = null;
    target.mBtnExitLayout = null;
    target.mBtnExitTitle = null;
    target.mBtnSetupLayout = null;
    target.mBtnSetupTitle = null;
    target.mBtnRecordLayout = null;
    target.mBtnRecordTitle = null;
    target.mBtnRecordExitLayout = null;
    target.mBtnRecordExitTitle = null;
    target.mBtnMoveLayout = null;
    target.mBtnMoveTitle = null;
    target.mBtnMoveSelLayout = null;
    target.mBtnMoveSelTitle = null;
    target.mBtnNoteLayout = null;
    target.mBtnNoteTitle = null;
    target.mBtnNoteSelLayout = null;
    target.mBtnNoteSelTitle = null;
    target.mBtnEraserLayout = null;
    target.mBtnEraserTitle = null;
    target.mBtnEraserSelLayout = null;
    target.mBtnEraserSelTitle = null;
    target.mBtnRotateLayout = null;
    target.mBtnRotateTitle = null;
    target.mBtnFrozenLayout = null;
    target.mBtnFrozenTitle = null;
    target.mBtnPhotoLayout = null;
    target.mBtnPhotoTitle = null;
    target.mBtnNoteSaveLayout = null;
    target.mBtnNoteSaveTitle = null;
    target.mBtnRealSizeLayout = null;
    target.mBtnAutoFitLayout = null;
    target.mBtnAutoFitTitle = null;
    target.mBtnExpandLayout = null;
    target.mBtnExpandTitle = null;
    target.mBtnHideLayout = null;
    target.mBtnHideTitle = null;
    target.mBtnCmpTeachLayout = null;
    target.mBtnCmpTeachTitle = null;
    target.mBtnCmpTeachExitLayout = null;
    target.mBtnCmpTeachExitTitle = null;
    target.mBtnSaveLayout = null;
    target.mBtnSaveTitle = null;
    target.mNotePanelLayout = null;
    target.mNoteLineSizeSmall = null;
    target.mNoteLineSizeMiddle = null;
    target.mNoteLineSizeMiddleLarge = null;
    target.mNoteLineSizeLarge = null;
    target.mNoteLineSizeSelect = null;
    target.mNoteColorBlack = null;
    target.mNoteColorWhite = null;
    target.mNoteColorRed = null;
    target.mNoteColorBlue = null;
    target.mNoteColorGreen = null;
    target.mNoteColorYellow = null;
    target.mNoteColorPurple = null;
    target.mNoteColorCyan = null;
    target.mNoteColorBrown = null;
    target.mNoteColorSelect = null;
    // The zoom-out title and layout are cleared in the same split order in which they were bound.
    // Adding a binding means adding its null assignment here as well, or the activity keeps that
    // reference.
    target.mBtnZoomOutTitle = null;
    target.mBtnZoomInLayout = null;
    target.mBtnZoomInTitle = null;
    target.mBtnAboutLayout = null;
    target.mBtnAboutTitle = null;
    target.mSetupPanelLayout = null;
    target.mBtnZoomOutLayout = null;
    target.mSpinnerResolution = null;
    target.mResolutionTitle = null;
    target.mEraserPanelLayout = null;
    target.mSmallEraser = null;
    target.mBigEraser = null;
    target.mEraserSliderBackLayout = null;
    target.mEraserSlider = null;
    target.mEraserSelect = null;
    target.mSmallEraserCursor = null;
    target.mBigEraserCursor = null;
    target.mPhotoListPanelLayout = null;
    target.mBtnLocalFile = null;
    target.mBtnLocalFileTitle = null;
    target.mRecyclerView = null;
    target.mMsgFrozen = null;
    target.mMsgUnFrozen = null;
    target.mLogText = null;
    target.mMsgZoomFactor = null;
    target.mLocalFileFullHint = null;
    target.mLoadingRingLayout = null;
    // The last field is cleared. From here the binding can neither be reused nor unbound again,
    // since target is now null.
    target.mLoadingRingView = null;
  }
}
