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
package com.dalvetor.usbcamera.view;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.widget.PictureView;

/**
 * One onTouch implementation serves every view it is attached to, so each case below is keyed to a
 * layout id rather than to a separate listener object.
 */
public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener,
        View.OnTouchListener,
        CameraDialog.CameraDialogParent, CameraViewInterface.Callback {

    // preview view
    @BindView(R.id.camera_view)
    public UVCCameraTextureView mCameraView;
    /**
     * These views are filled in by ButterKnife's binding step, which needs non-private fields;
     * until binding has run they are null.
     */
    @BindView(R.id.picture_view)
    public PictureView mPictureView;
    @BindView(R.id.draw_view)
    public openGLView mDrawView;
    // menu button
    @BindView(R.id.tv_exit)
    public TextView mBtnExitTitle;
    @BindView(R.id.tv_record)
    public TextView mBtnRecordTitle;
    @BindView(R.id.tv_record_exit)
    public TextView mBtnRecordExitTitle;
    @BindView(R.id.tv_cmp_teach)
    public TextView mBtnCmpTeachTitle;
    @BindView(R.id.tv_cmp_teach_exit)
    public TextView mBtnCmpTeachExitTitle;
    // menu button
    @BindView(R.id.tv_zoom_out)
    public TextView mBtnZoomOutTitle;
    @BindView(R.id.tv_zoom_in)
    public TextView mBtnZoomInTitle;
    @BindView(R.id.tv_autofit)
    public TextView mBtnAutoFitTitle;
    @BindView(R.id.tv_local_file)
    public TextView mBtnLocalFileTitle;
    @BindView(R.id.tv_about)
    public TextView mBtnAboutTitle;
    @BindView(R.id.tv_setup)
    public TextView mBtnSetupTitle;
    // mode tool button
    @BindView(R.id.tv_eraser)
    public TextView mBtnEraserTitle;
    @BindView(R.id.tv_eraser_sel)
    public TextView mBtnEraserSelTitle;
    @BindView(R.id.tv_note)
    public TextView mBtnNoteTitle;
    @BindView(R.id.tv_note_sel)
    public TextView mBtnNoteSelTitle;
    @BindView(R.id.tv_move)
    public TextView mBtnMoveTitle;
    @BindView(R.id.tv_move_sel)
    public TextView mBtnMoveSelTitle;
    // feature button
    @BindView(R.id.tv_photo)
    public TextView mBtnPhotoTitle;
    @BindView(R.id.tv_rotate)
    public TextView mBtnRotateTitle;
    @BindView(R.id.tv_expand)
    public TextView mBtnExpandTitle;
    @BindView(R.id.tv_hide)
    public TextView mBtnHideTitle;
    @BindView(R.id.tv_frozen)
    public TextView mBtnFrozenTitle;
    @BindView(R.id.tv_save)
    public TextView mBtnSaveTitle;
    // draw panel ui
    @BindView(R.id.rl_note_panel)
    public RelativeLayout mNotePanelLayout;
    @BindView(R.id.rl_eraser_panel)
    public RelativeLayout mEraserPanelLayout;
    @BindView(R.id.rl_eraser_slider_back)
    public RelativeLayout mEraserSliderBackLayout;
    @BindView(R.id.iv_eraser_slider)
    public ImageView mEraserSlider;
    @BindView(R.id.tv_note_save)
    public TextView mBtnNoteSaveTitle;

    // camera zoom scale
    private float mZoomFactor = 1.0f;
    // picture zoom scale
    private float mPictureZoomFactor = 1.0f;

    // draw tool mode: 0 drag, 1 note, 2 eraser
    private int mToolMode = 0;

    // finger touch count: 0 none, 1 one finger, 2 two fingers
    private int mTouchFingerType = 0;
    // the base across scale
    private float fingerZoomSpacingBase = 0;
    // the across scale unit
    private float fingerZoomSpacingUnit = 0;

    /**
     * Finger position inside rl_eraser_slider_back at ACTION_DOWN, in that view's own coordinates;
     * later MOVE events subtract touchDownX so the slider follows the drag distance rather than
     * the absolute finger position.
     */
    private int touchDownX = 0, touchDownY = 0;

    // view operation mode: 0 and 2 use the normal handling, 1 the composite teach thumb handling
    private int mOperView = 0;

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
                if (mOperView == 0) {
                    onTouchOperViewNormal(v, event);
                } else if (mOperView == 2) {
                    onTouchOperViewNormal(v, event);
                } else if (mOperView == 1) {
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
                    setEraserType(1);
                }
                break;
            case R.id.iv_small_eraser:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setEraserType(0);
                }
                break;
            case R.id.iv_note_black:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pen colour indices run from 0 to 8 in the order of these swatch cases, black
                    // 0 through brown 8.
                    setPenColor(0);
                }
                break;
            case R.id.iv_note_white:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(1);
                }
                break;
            case R.id.iv_note_red:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(2);
                }
                break;
            case R.id.iv_note_blue:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(3);
                }
                break;
            case R.id.iv_note_green:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(4);
                }
                break;
            case R.id.iv_note_yellow:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(5);
                }
                break;
            case R.id.iv_note_purple:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(6);
                }
                break;
            case R.id.iv_note_cyan:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(7);
                }
                break;
            case R.id.iv_note_brown:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setPenColor(8);
                }
                break;
            case R.id.iv_note_linesize_small:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Line size indices run from 0 to 3, small to large, in the order of these
                    // cases.
                    setLineSize(0);
                }
                break;
            case R.id.iv_note_linesize_middle:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setLineSize(1);
                }
                break;
            case R.id.iv_note_linesize_middle_large:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setLineSize(2);
                }
                break;
            case R.id.iv_note_linesize_large:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setLineSize(3);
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
            mTouchFingerType = 1;
            switch (mToolMode) {
                case 0:
                    touchDownDrag((int) event.getX(), (int) event.getY());
                    break;
                case 1:
                    touchDownNote((int) event.getX(), (int) event.getY());
                    break;
                case 2:
                    touchDownEraser((int) event.getX(), (int) event.getY());
                    break;
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // MOVE handling depends on mTouchFingerType. It is 0 after a POINTER_UP, and then
            // moves do nothing until the next ACTION_DOWN.
            if (mTouchFingerType == 1) {
                switch (mToolMode) {
                    case 0:
                        touchMoveDrag((int) event.getX(), (int) event.getY());
                        break;
                    case 1:
                        // add history point
                        feedHistoricalPoints(event);
                        // feedHistoricalPoints receives the event before the current point, so the
                        // samples batched since the last MOVE are handled first and the stroke
                        // stays in time order.
                        touchMoveNote((int) event.getX(), (int) event.getY());
                        break;
                    case 2:
                        touchMoveEraser((int) event.getX(), (int) event.getY());
                        break;
                }
            } else if (mTouchFingerType == 2) {
                switch (mToolMode) {
                    case 0:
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
                    case 1:
                        // With two fingers in note or eraser mode, drawing continues from pointer
                        // 0, without feeding historical points.
                        touchMoveNote((int) event.getX(), (int) event.getY());
                        break;
                    case 2:
                        touchMoveEraser((int) event.getX(), (int) event.getY());
                        break;
                }
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // ACTION_UP means the last finger lifted; the up helper for the current mode runs
            // before the finger count is reset, so the next gesture starts clean.
            switch (mToolMode) {
                case 0:
                    touchUpDrag((int) event.getX(), (int) event.getY());
                    break;
                case 1:
                    touchUpNote((int) event.getX(), (int) event.getY());
                    break;
                case 2:
                    touchUpEraser((int) event.getX(), (int) event.getY());
                    break;
            }
            mTouchFingerType = 0;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger switches to pinch mode and records the starting distance; one third
            // of that distance is the spacing change that counts as a zoom step of 1.0.
            mTouchFingerType = 2;
            fingerZoomSpacingBase = getSpacing(event);
            fingerZoomSpacingUnit = fingerZoomSpacingBase / 3;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // Lifting one of two fingers ends the gesture entirely; moves from the remaining
            // finger are ignored until the next ACTION_DOWN.
            mTouchFingerType = 0;
        }
        // Every action reaches this return of false; the only true result is the early return for
        // a DOWN inside a visible panel.
        return false;
    }

}
