/*
 * Handles touch input over a camera preview or picture and keeps a resolution picker for the
 * camera. Touches are routed by onTouchOperViewCmpTeachThumb according to the action, mToolMode
 * and how many fingers are down. They drag the selected comparison thumbnail, draw note strokes
 * into pen tracks, or erase tracks under an eraser cursor. The touch-down handlers store the
 * reference points (touchDownX/Y, touchPrevX/Y), the active track and the eraser cursor that the
 * move and up handlers later use. The resolution spinner never opens its own dropdown: a popup
 * list is shown instead, and a suppress flag makes sure a pick is applied only once.
 */
package com.dalvetor.usbcamera.view;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import butterknife.BindView;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.bean.CmpTeachItemBean;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.draw.PenTrack;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.widget.PictureView;
import java.util.ArrayList;
import java.util.List;

public class USBCameraActivity extends AppCompatActivity  implements RecycleAdapter.MyItemClickListener, View.OnTouchListener, CameraDialog.CameraDialogParent, CameraViewInterface.Callback
{

	/**
	 * Stroke widths in pixels, indexed by mPenWidth; the default index 2 gives new tracks a width
	 * of 15.
	 */
	private static final int[] tPenWidth = { 4, 10, 15, 20 };

	@BindView(R.id.iv_big_eraser_cursor)
	public ImageView mBigEraserCursor;
	@BindView(R.id.camera_view)
	public UVCCameraTextureView mCameraView;
	@BindView(R.id.ly_cmp_2_view)
	public LinearLayout mCmpTeach2ThumbLayout;
	@BindView(R.id.ly_cmp_4_view)
	public LinearLayout mCmpTeach4ThumbLayout;
	@BindView(R.id.draw_view)
	public openGLView mDrawView;
	@BindView(R.id.picture_view)
	public PictureView mPictureView;
	@BindView(R.id.iv_small_eraser_cursor)
	public ImageView mSmallEraserCursor;
	@BindView(R.id.spinner_resolution)
	public Spinner mSpinnerResolution;

	/**
	 * Index of the current resolution in mResolutionItems; the popup checks and scrolls to this
	 * row when it opens.
	 */
	private int mResolution = 0;

	/**
	 * Zoom stored in each new note track while the camera is shown; mPictureZoomFactor is used
	 * instead in picture preview mode.
	 */
	private float mZoomFactor = 1.0f;  

	private float mPictureZoomFactor = 1.0f;

	/**
	 * Running total of the pan offsets that touchMoveDrag applied to the view matrix and pen
	 * tracks.
	 */
	private int mMoveX = 0;
	private int mMoveY = 0;

	/**
	 * Chooses the touch handler: 0 drags thumbnails, 1 draws notes, 2 erases.
	 */
	private int mToolMode = 0;
	private int mPenColor = 2;

	private int mPenWidth = 2;

	/**
	 * 0 selects the small eraser cursor; any other value selects the big one.
	 */
	private int mEraserType = 1;

	/**
	 * 0 = no tracked gesture, 1 = one finger down, 2 = a second pointer went down; moves are
	 * ignored while it is 0.
	 */
	private int mTouchFingerType = 0;
	/**
	 * Reference point for drag and eraser thresholds; the move handlers reset it once a move
	 * passes the threshold, so each delta counts from the last applied position.
	 */
	private int touchDownX = 0;
	private int touchDownY = 0;
	/**
	 * Last finger position on the current note stroke; touchMoveNote interpolates from here.
	 */
	private int touchPrevX = 0;
	private int touchPrevY = 0;

	private Pen mActivePen = null;
	private PenTrack mActiveTrack = null;
	/**
	 * Reset to 0 at each note down; touchMoveNote adds points only while it is below 999998.
	 */
	private int mPointIndex = 0;
	/**
	 * Cursor picked at eraser down and reused by the move and up handlers.
	 */
	private ImageView mEraserCursor = null;

	// Popup list shown in place of the resolution spinner's own dropdown.
	private PopupWindow mResolutionPopup = null;
	private ListView mResolutionListView = null;
	private final List<ResolutionItem> mResolutionItems = new ArrayList<ResolutionItem>();
	/**
	 * Set while selectResolution changes the spinner itself, so the spinner's own selection
	 * callback does not apply the same resolution a second time.
	 */
	private boolean mSuppressResolutionCallback = false;

	class MySelectedListener implements AdapterView.OnItemSelectedListener 
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// The resolution was already applied by selectResolution; applying it here again would
			// repeat the change.
			if (mSuppressResolutionCallback) 
			{
				return;
			}
			applyUserSelectedResolution(position);
		}

		public void onNothingSelected(AdapterView<?> adapterView) 
		{

		}
	}

	private List<CmpTeachItemBean> mCmpTeach2ItemList = new ArrayList<CmpTeachItemBean>();
	private List<CmpTeachItemBean> mCmpTeach4ItemList = new ArrayList<CmpTeachItemBean>();
	private CmpTeachItemBean mOperCmpTeachItem;
	private int mOperView = 0;

	/**
	 * Returns true only when the down lands on a visible tool panel, which consumes it; every
	 * other event returns false after being dispatched.
	 */
	private boolean onTouchOperViewCmpTeachThumb(View view, MotionEvent event) 
	{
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
			mTouchFingerType = 1;
            switch (mToolMode) 
			{
			case 0:
	            touchDownDragOperViewCmpTeachThumb((int) event.getX(), (int) event.getY());
				break;
			case 1:
	            touchDownNote((int) event.getX(), (int) event.getY());
			    break;
			case 2:
	            touchDownEraser((int) event.getX(), (int) event.getY());
				break;
			}
        }
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
		{
			if (mTouchFingerType == 1)
			{
				switch (mToolMode) 
				{
				case 0:
		            touchMoveDragOperViewCmpTeachThumb((int) event.getX(), (int) event.getY());
					break;
				case 1:
		            touchMoveNote((int) event.getX(), (int) event.getY());
					break;
				case 2:
		            touchMoveEraser((int) event.getX(), (int) event.getY());
					break;
				}
			}
			else if (mTouchFingerType == 2)
			{
				// With two fingers, only the drag mode uses both pointers; note and eraser moves
				// still follow the primary pointer's coordinates.
				switch (mToolMode) 
				{
				case 0:
				    touchMultiMoveDragOperViewCmpTeachThumb(event);
					break;
				case 1:
		            touchMoveNote((int) event.getX(), (int) event.getY());
					break;
				case 2:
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
			case 0:
				touchUpDragOperViewCmpTeachThumb((int) event.getX(), (int) event.getY());
				break;
			case 1:
	            touchUpNote((int) event.getX(), (int) event.getY());
				break;
			case 2:
	            touchUpEraser((int) event.getX(), (int) event.getY());
				break;
			}
            mTouchFingerType = 0;
        }
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
		{
            // The two-pointer drag start runs in every tool mode, but it only acts when both
            // fingers hit the same thumbnail.
            mTouchFingerType = 2;
			touchMultiDownDragOperViewCmpTeachThumb(event);
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
		{
            // Lifting one of two fingers stops all move handling until the next ACTION_DOWN, so
            // the remaining finger does not suddenly continue a one-finger drag.
            mTouchFingerType = 0;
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
Log.d("USBCameraActivity", "touchDownDragOperViewCmpTeachThumb()==2=index:"+index);		
	        if (index < mCmpTeach2ItemList.size())
			{
	            item = mCmpTeach2ItemList.get(index);
			}
		}
		else if (mCmpTeach4ThumbLayout.getVisibility() == View.VISIBLE)
		{
	        int index = getCmpTeachItemListIndex(mCmpTeach4ItemList, x, y);
Log.d("USBCameraActivity", "touchDownDragOperViewCmpTeachThumb()==4=index:"+index);		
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
        FileLogger.getInstance(this).log("USBCameraActivity", "note down: x=" + x + " y=" + y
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

		mEraserCursor = mEraserType == 0 ? mSmallEraserCursor : mBigEraserCursor;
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
	        Log.w("USBCameraActivity", "feed historical points failed", t);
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
			mEraserCursor = mEraserType == 0 ? mSmallEraserCursor : mBigEraserCursor;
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
			mResolutionListView = (ListView) content.findViewById(R.id.lv_resolution);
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
			Log.e("USBCameraActivity", "show resolution popup failed", e);
			FileLogger.getInstance(this).log("USBCameraActivity", "show resolution popup failed: " + e.getMessage());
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
				Log.w("USBCameraActivity", "dismiss resolution popup failed", e);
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
		mSpinnerResolution.setSelection(position);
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

}
