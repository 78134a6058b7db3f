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
package com.dalvetor.usbcamera.view;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.BindView;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.bean.CmpTeachItemBean;
import com.dalvetor.usbcamera.bean.PhotoItemBean;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.utils.BitmapLoader;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.widget.PictureView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens for thumbnail clicks, touches, the camera dialog and camera view callbacks, so each of
 * those components calls back into this activity directly.
 */
public class USBCameraActivity extends AppCompatActivity implements RecycleAdapter.MyItemClickListener, View.OnTouchListener
                                         , CameraDialog.CameraDialogParent, CameraViewInterface.Callback

{
    /**
     * Every camera operation here goes through this helper, including updateResolution,
     * isPreviewing and getSupportedPreviewSizes.
     */
    private UVCCameraHelper mCameraHelper;
    @BindView(R.id.camera_view)
    public UVCCameraTextureView mCameraView;
    /**
     * setResolution checks this for a surface texture before it attempts any switch.
     */
    private CameraViewInterface mUVCCameraView;
    @BindView(R.id.picture_view)
    public PictureView mPictureView;
    private RecycleAdapter adapter;
    @BindView(R.id.spinner_resolution)
    public Spinner mSpinnerResolution;
    @BindView(R.id.rl_btn_eraser)
    public RelativeLayout mBtnEraserLayout;
    @BindView(R.id.rl_btn_eraser_sel)
    public RelativeLayout mBtnEraserSelLayout;
    @BindView(R.id.rl_btn_move)
    public RelativeLayout mBtnMoveLayout;
    @BindView(R.id.rl_btn_move_sel)
    public RelativeLayout mBtnMoveSelLayout;
    @BindView(R.id.rl_btn_note)
    public RelativeLayout mBtnNoteLayout;
    @BindView(R.id.rl_btn_note_sel)
    public RelativeLayout mBtnNoteSelLayout;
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
     * The live camera view and the picture view keep separate zoom levels; onUvcKeyZoom picks one
     * depending on whether the picture view is visible.
     */
    private float mZoomFactor =1.0f;
    private float mPictureZoomFactor =1.0f;
    /**
     * Set while the preview is paused; resolution changes call resetFreezeState first to return to
     * live video.
     */
    private boolean bVideoFrozen =false;
    /**
     * Selected drawing tool, with 0 for move, 1 for note and 2 for eraser, as written by
     * setToolMode.
     */
    private int mToolMode = 0;

    /**
     * Photo thumbnails backing the RecycleAdapter; setListSelect toggles every item's selected
     * flag at once.
     */
    private List<PhotoItemBean> list = new ArrayList<>();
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
    /**
     * Mirrors the spinner rows in the same sorted order, so a selected position maps straight to a
     * width and height.
     */
    private final List<ResolutionItem> mResolutionItems = new ArrayList<>();
    /**
     * When true, applyUserSelectedResolution logs the request and drops it.
     */
    private boolean mIsSwitchingResolution = false;
    /**
     * Position and elapsed-realtime time of the last accepted user switch; together they drop the
     * same row if it is picked again within 2500 ms.
     */
    private int mLastSwitchPosition = -1;
    private long mLastSwitchMs = 0;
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
            FileLogger.getInstance(this).log("USBCameraActivity",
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
        if (pos == mLastSwitchPosition && (now - mLastSwitchMs) < 2500) {
            FileLogger.getInstance(this).log("USBCameraActivity",
                    "ignore duplicated resolution switch: position=" + pos);
            return;
        }

        mLastSwitchPosition = pos;
        mLastSwitchMs = now;

        ResolutionItem item = mResolutionItems.get(pos);
        int width = item.width;
        int height = item.height;

        FileLogger.getInstance(this).log("USBCameraActivity", "User select resolution: " + width + "x" + height);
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
            Log.e("USBCameraActivity", "updateResolution failed", e);
            FileLogger.getInstance(this).log("USBCameraActivity", "updateResolution failed: " + e.getMessage());
        }
        cameraViewReset();
        mHandler.sendEmptyMessageDelayed(5, 500);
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
        SharedPreferences prefs = getSharedPreferences("USBCameraPrefs", MODE_PRIVATE);
        int savedWidth = prefs.getInt("resolution_width", -1);
        int savedHeight = prefs.getInt("resolution_height", -1);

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
            long diff = Math.abs(pixels - 13_000_000L);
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
        SharedPreferences prefs = getSharedPreferences("USBCameraPrefs", MODE_PRIVATE);
        prefs.edit()
             .putInt("resolution_width", width)
             .putInt("resolution_height", height)
             .apply();
    }

    /**
     * Reads the same keys as the spinner default but does not need the supported list, falling
     * back to a fixed 4160x3120 (12,979,200 pixels).
     */
    private Point getSavedOrDefaultPreviewSize() {
        SharedPreferences prefs = getSharedPreferences("USBCameraPrefs", MODE_PRIVATE);
        int savedWidth = prefs.getInt("resolution_width", -1);
        int savedHeight = prefs.getInt("resolution_height", -1);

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
            FileLogger.getInstance(this).log("USBCameraActivity", "setResolution: wait default preview stable");
            return false;
        }
        if(bVideoFrozen)  //如果是暂停状态，按其他任何按钮，回到实时状态
            resetFreezeState();
        if (mUVCCameraView == null || mUVCCameraView.getSurfaceTexture() == null ||
                mCameraView.getWidth() <= 0 || mCameraView.getHeight() <= 0) {
            FileLogger.getInstance(this).log("USBCameraActivity", "setResolution: surface not ready, retry later");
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
            FileLogger.getInstance(this).log("USBCameraActivity", "Set resolution: " + width + "x" + height + " (same as current)");
            // At startup, force a reinit even if the preview size already matches.
            if (mIsInitializingResolutions) {
                    FileLogger.getInstance(this).log("USBCameraActivity", "Set resolution: force reinit for startup");
                    markResolutionSwitching();
                mCameraHelper.updateResolution(width, height, true);
                cameraViewReset();
                mHandler.sendEmptyMessageDelayed(5, 500);
            }
            saveResolution(width, height);
            applyAnnotationDrawBudget(width, height);
            mIsInitializingResolutions = false;
            return true;
        }

        FileLogger.getInstance(this).log("USBCameraActivity", "Set resolution: " + width + "x" + height);
        logNativeDiag("before-switch " + width + "x" + height);
        // Captured before the flag is cleared at the end, so only the first successful call after
        // the spinner is filled forces a full reinit.
        final boolean forceReinit = mIsInitializingResolutions;
        markResolutionSwitching();
        mCameraHelper.updateResolution(width, height, forceReinit);
        saveResolution(width, height);
        applyAnnotationDrawBudget(width, height);
        cameraViewReset();
        mHandler.sendEmptyMessageDelayed(5, 500);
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
        if (list.isEmpty()) {
            return;
        }
        for(PhotoItemBean item : list) {
            item.selected = bSelect;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts the selected photos in one linear pass.
     */
    private int getListSelectCount()
    {
        int nSelectCount = 0;
        for(PhotoItemBean item : list) {
            if(item.selected) nSelectCount++;
        }
        return nSelectCount;
    }

    //////////////////////////////////////////////////
    // 协同教学
    //////////////////////////////////////////////////
    @BindView(R.id.ly_cmp_4_view)
    public LinearLayout mCmpTeach4ThumbLayout;
    /**
     * The two-slot and four-slot thumbnail item lists below feed these layouts; slot i in each
     * list shows mCmpTeachPhotolist entry i.
     */
    @BindView(R.id.ly_cmp_2_view)
    public LinearLayout mCmpTeach2ThumbLayout;
    private List<CmpTeachItemBean> mCmpTeach2ItemList = new ArrayList<>();
    private List<CmpTeachItemBean> mCmpTeach4ItemList = new ArrayList<>();
    /**
     * Photos in the comparison, at most four, in slot order.
     */
    private List<PhotoItemBean> mCmpTeachPhotolist = new ArrayList<>();
    /**
     * Pen pool indexed by slot, where the pen at index i belongs to photo i; it needs an entry for
     * every slot that addPhotoItemToCmpTeachList can fill.
     */
    private List<Pen> mCmpTeachPenList = new ArrayList<>();
    /**
     * Slot currently selected for zoom; refreshCmpTeachSelectBorder outlines it, and it is
     * remapped between the two layouts when the visible one changes.
     */
    private CmpTeachItemBean mOperCmpTeachItem;
    private int mOperView = 0;  // 0:摄像头 1:缩略图 2:图集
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
        if (4 <= mCmpTeachPhotolist.size())  // 已达到最大分屏数量
            return;

        int nIndex = mCmpTeachPhotolist.size();
        Pen pen = mCmpTeachPenList.get(nIndex);
        FileLogger.getInstance(this).log("USBCameraActivity", "CmpTeach add image: index=" + nIndex + " url=" + photoitem.imgUrl);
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
        // An index of four or more means the photo was not found in a full list.
        if(4 <= nIndex)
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
            Log.w("USBCameraActivity", "refresh compare select border failed", ex);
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
        if(0==mOperView || 2==mOperView) {
            boolean bHalf = (mPictureView.getVisibility() == View.VISIBLE);
            float fOldFactor = bHalf ? mPictureZoomFactor : mZoomFactor;
            boolean bAdded = bHalf ? addPictureZoomFactor(delta)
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
        else if(1==mOperView) {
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
            case 1: //放大
                onUvcKeyZoom(0.1f);
                break;
            case 2: //缩小
                onUvcKeyZoom(-0.1f);
                break;
            case 3: //返回
                moveTaskToBack(true);
                break;
            case 5: //拍照
                // Button handlers are called here with a null view, so they must not rely on their
                // argument.
                onBtnPhotoClick(null);
                break;
            case 6:
                procRotate(90);
                break;
            case 16:
                procRotate(270);
                break;
            case 7: //暂停画面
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
        if (0 == nToolMode) {
            mBtnMoveLayout.setVisibility(View.INVISIBLE);
            mBtnMoveSelLayout.setVisibility(View.VISIBLE);

            mBtnNoteLayout.setVisibility(View.VISIBLE);
            mBtnNoteSelLayout.setVisibility(View.INVISIBLE);

            mBtnEraserLayout.setVisibility(View.VISIBLE);
            mBtnEraserSelLayout.setVisibility(View.INVISIBLE);
            mToolMode = nToolMode;
        }
        else if (1 ==  nToolMode) {
            mBtnMoveLayout.setVisibility(View.VISIBLE);
            mBtnMoveSelLayout.setVisibility(View.INVISIBLE);
            mBtnNoteLayout.setVisibility(View.INVISIBLE);
            mBtnNoteSelLayout.setVisibility(View.VISIBLE);
            mBtnEraserLayout.setVisibility(View.VISIBLE);
            mBtnEraserSelLayout.setVisibility(View.INVISIBLE);
            mToolMode = nToolMode;
        }
        else if (2 ==  nToolMode) {
            mBtnMoveLayout.setVisibility(View.VISIBLE);
            mBtnMoveSelLayout.setVisibility(View.INVISIBLE);
            mBtnNoteLayout.setVisibility(View.VISIBLE);
            mBtnNoteSelLayout.setVisibility(View.INVISIBLE);
            mBtnEraserLayout.setVisibility(View.INVISIBLE);
            mBtnEraserSelLayout.setVisibility(View.VISIBLE);
            mToolMode = nToolMode;
        }
    }
}
