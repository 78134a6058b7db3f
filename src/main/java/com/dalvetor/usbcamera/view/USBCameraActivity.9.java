/*
 * Shows a live USB camera preview or a still picture, overlays pen strokes on it, and handles
 * zoom, the comparison item's enlarge and shrink, and the tool panel selection markers. mOperView
 * holds the current mode, and mActivePen switches between the main window's pen and the comparison
 * item's pen. Zoom buttons first scale whichever view is visible. zoomPen then rescales the
 * strokes around the same pivot (view center plus mMoveX/mMoveY), and showZoomFactor shows a
 * percentage that message 21 hides again. onEnlargeBtnClick records the item's offsets and entry
 * rotation, and onSmallBtnClick writes the offsets and any added rotation back to the item.
 */
package com.dalvetor.usbcamera.view;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.bean.CmpTeachItemBean;
import com.dalvetor.usbcamera.bean.PhotoItemBean;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.draw.PenPoint;
import com.dalvetor.usbcamera.draw.PenTrack;
import com.dalvetor.usbcamera.draw.WndInfo;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.PerfStats;
import com.dalvetor.usbcamera.widget.PictureView;
import java.util.ArrayList;
import java.util.List;

/**
 * The listener and callback interfaces let this activity receive item clicks, touches, camera
 * dialog calls and camera view callbacks directly.
 */
public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback {
	/**
	 * ButterKnife fills these view fields when binding runs, and until then they are null.
	 */
	@BindView(R.id.camera_view) 
	public UVCCameraTextureView mCameraView;
	
	@BindView(R.id.picture_view) 
	public PictureView mPictureView;

	@BindView(R.id.draw_view)
	public openGLView mDrawView;

	@BindView(R.id.ly_cmp_teach_root_view)
	public FrameLayout mCmpTeachRootLayout;

	@BindView(R.id.ib_enlarge_btn)
	public ImageButton mEnlargeBtn;

	@BindView(R.id.ib_small_btn)
	public ImageButton mSmallBtn;
	
	@BindView(R.id.tv_msg_zoom_factor) 
	public TextView mMsgZoomFactor;

	@BindView(R.id.iv_eraser_slider)
	public ImageView mEraserSlider;

	@BindView(R.id.iv_eraser_select)
	public ImageView mEraserSelect;

	@BindView(R.id.iv_note_color_select)
	public ImageView mNoteColorSelect;

	@BindView(R.id.iv_note_linesize_select)
	public ImageView mNoteLineSizeSelect;

	@BindView(R.id.tv_local_file_full_hint)
	public TextView mLocalFileFullHint;

	private Context mContext;

	/**
	 * The cumulative zoom of the camera preview, kept apart from mPictureZoomFactor so each view
	 * keeps its own scale. showZoomFactor and zoomPen choose between the two with
	 * isPicturePreviewMode.
	 */
	private float mZoomFactor = 1.0f;
	private float mPictureZoomFactor = 1.0f;

	/**
	 * Offset from the view center that serves as the pivot for every zoom and for zoomPen. Enlarge
	 * copies it from the comparison item, and shrink writes it back.
	 */
	private int mMoveX = 0;
	private int mMoveY = 0;

	/**
	 * On shrink this is compared with mCmpTeachEnlargeEnterRotation, so only the rotation added
	 * while enlarged is passed on to the item.
	 */
	private int mPictureRotationDegrees = 0;

	/**
	 * Selector indexes, not raw values: setPenColor knows 0-8, setLineSize knows 0-3 and
	 * setEraserType knows 0-1.
	 */
	private int mPenColor = 2;
	private int mPenWidth = 2;
	private int mEraserType = 1;

	/**
	 * Holds the main window's pen, which onSmallBtnClick makes active again.
	 */
	private WndInfo mMainWndInfo = new WndInfo();

	/**
	 * The pen that clearPen, zoomPen and drawPenOnFrame act on. It is swapped between the main pen
	 * and a comparison item's pen.
	 */
	private Pen mActivePen = null;

	/**
	 * Once this reaches 10 entries, the local file button shows the full hint instead of opening
	 * image selection.
	 */
	private List<PhotoItemBean> list = new ArrayList<PhotoItemBean>();


	private boolean mIsSelectingImage = false;

	private int mOperView = 0;  // 0-init, 1-cmp, 2-big pic

	private CmpTeachItemBean mOperCmpTeachItem = null;

	/**
	 * The comparison item's rotation when enlarge started, used as the baseline for the delta in
	 * onSmallBtnClick.
	 */
	private int mCmpTeachEnlargeEnterRotation = 0;

	/**
	 * Posted by showLocalFileFullHint. The null check lets it run even if the hint view was never
	 * bound.
	 */
	private final Runnable mLocalFileFullHintHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mLocalFileFullHint != null) mLocalFileFullHint.setVisibility(View.GONE);
		}
	};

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
		if (list.size() >= 10) {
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
		Log.d("USBCameraActivity", "onEnlargeBtnClick()===in===");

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

                mOperView = 2;

                FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity",
                        "CmpTeach enlarge done: " + imageUrl + " rotation=" + cmpRotation);
            }
        });
	}

	public void onSmallBtnClick(View view) {
		Log.d("USBCameraActivity", "onSmallBtnClick()===in===");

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
    			FileLogger.getInstance(USBCameraActivity.this).log("USBCameraActivity",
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
		
		mOperView = 1;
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
		if (1 == mOperView) {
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
		if (1 == mOperView) {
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
			case 0:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_linesize_small);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_linesize_small);
				break;
			case 1:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_linesize_middle);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_linesize_middle);
				break;
			case 2:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_linesize_middle_large);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_linesize_middle_large);
				break;
			case 3:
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
			case 0:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_black);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_black);
				break;
			case 1:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_white);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_white);
				break;
			case 2:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_red);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_red);
				break;
			case 3:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_blue);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_blue);
				break;
			case 4:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_green);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_green);
				break;	
			case 5:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_yellow);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_yellow);
		        break;
			case 6:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_purple);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_purple);
		        break;  
			case 7:
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.iv_note_cyan);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_note_cyan);
		        break;  
			case 8:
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
			case 0:
				lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_small_eraser);
				lp.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_small_eraser);
				break;
			case 1:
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
		float z = (float) mZoomFactor / newSpacing;
		
		int viewWidth =  mCameraView.getWidth();
		int viewHeight =  mCameraView.getHeight();
		matrix.postScale(z, z, viewWidth/2 + mMoveX, viewHeight/2 + mMoveY);
		mCameraView.setTransform(matrix);
		mCameraView.invalidate();
    }
	
	private void pictureViewMove(float newSpacing) {
		Matrix matrix = mPictureView.getImageMatrix();
		
		float z = (float) mPictureZoomFactor / newSpacing;
				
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
		mHandler.removeMessages(21);
		Message msg = new Message();
        msg.what = 21;
        msg.arg1 = 0;
        mHandler.sendMessageDelayed(msg, 1000);
	}
	
	private void showZoomFactor() {
		// Shows the factor of whichever view is active, using the same test as zoomPen.
		float zoom =  isPicturePreviewMode() ? mPictureZoomFactor : mZoomFactor;
		showZoomFactor(zoom);
	}
	
}
