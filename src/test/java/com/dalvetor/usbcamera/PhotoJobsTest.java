/*
 * Drives the launched camera screen through the photo strip, local image import and compare
 * teaching. The platform image picker is fed with JPEGs written to the cache directory, and the
 * picks come back as a ClipData result, after which the clock is run so the strip can load them.
 * The tests then tap strip rows, buttons and slot centres and check visibility, camera preview
 * state and, through reflection, the activity's private lists and selected item. Several steps run
 * the clock between taps, since picture loads and panel changes land later rather than inside the
 * tap.
 */
package com.dalvetor.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalvetor.usbcamera.bean.CmpTeachItemBean;
import com.dalvetor.usbcamera.bean.PhotoItemBean;
import com.dalvetor.usbcamera.draw.Pen;
import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The photo strip, local images and compare teaching, driven from the launched screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest extends ScreenTest {

    /**
     * The camera helper singleton, read only to check whether preview is running.
     */
    private final UVCCameraHelper camera = UVCCameraHelper.getInstance();
    @Before
    public void setUp() {
        // Each test starts from a freshly launched screen at 1920x1080.
        launch("1920x1080");
    }

    /** Picks images in the platform picker that the local-file button opens. */
    private void pickLocalImages(int count) throws Exception {
        // The local-file button sits in the expandable group, so the group is opened first when
        // the button is hidden.
        if (!activity.mBtnLocalFile.isShown()) Host.tap(activity.mBtnExpandLayout);
        Host.tap(activity.mBtnLocalFile);
        // The tap must request an image pick for a result; its intent is answered below.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        ClipData picked = null;
        for (int i = 0; i < count; i++) {
            File f = new File(activity.getCacheDir(), "local" + i + ".jpg");
            // Widths of 400, 410, 420 and so on tell the images apart, so local1.jpg is 410 pixels
            // wide.
            Bitmap b = Bitmap.createBitmap(400 + i * 10, 300, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFF000000 | (i * 40 << 8));
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            // The first item creates the ClipData and the rest are appended, the form a multiple
            // pick takes.
            if (picked == null) picked = new ClipData("images", new String[]{"image/jpeg"}, item);
            else picked.addItem(item);
        }
        Intent result = new Intent();
        result.setClipData(picked);
        // The result is delivered as RESULT_OK, and 500 ms of clock then let the import finish.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
        Host.run(Duration.ofMillis(500));
    }

    private List<PhotoItemBean> strip() {
        // The activity's own list behind the strip, read privately to check order and numbering.
        return ReflectionHelpers.getField(activity, "mPhotoList");
    }

    private View row(int position) {
        RecyclerView rv = activity.mRecyclerView;
        // Only rows already laid out have a view holder, so the position must be on screen.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on a thumbnail, or on its close mark. */
    private void tapRow(int position, boolean close) {
        View row = row(position);
        (close ? row.findViewById(R.id.fl_btn_close) : row).performClick();
        // Runs 200 ms of clock after the click so the row's effect lands before the next check.
        Host.run(Duration.ofMillis(200));
    }

    @Test
    public void stripShowsAPhotoInsteadOfTheCameraAndTheCloseMarkRenumbers() throws Exception {
        // Three picks open the strip panel and swap the expand button for the hide button.
        pickLocalImages(3);
        assertEquals(View.VISIBLE, activity.mPhotoListPanelLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.mBtnHideLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.mBtnExpandLayout.getVisibility());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((android.widget.ImageView) row(i).findViewById(R.id.iv_photo)).getDrawable());
        }

        // Tapping a thumbnail replaces the live camera with that photo: preview stops and the
        // capture button is disabled. The 410 width confirms that row 1 shows local1.jpg.
        tapRow(1, false);
        Host.until(() -> activity.mPictureView.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.mCameraView.getVisibility());
        assertFalse(camera.isPreviewing());
        assertFalse(activity.mBtnPhotoLayout.isEnabled());
        assertNotNull(activity.mPictureView.getDrawable());
        assertEquals(410, activity.mPictureView.getDrawable().getIntrinsicWidth());

        // Tapping the shown row again returns to the camera and restarts preview.
        tapRow(1, false);
        Host.run(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.mCameraView.getVisibility());
        assertEquals(View.INVISIBLE, activity.mPictureView.getVisibility());
        assertTrue(camera.isPreviewing());

        // Closing row 0 drops local0.jpg and renumbers the remaining two as 1 and 2.
        tapRow(0, true);
        Host.run(Duration.ofMillis(200));
        assertEquals(2, strip().size());
        assertEquals(1, strip().get(0).number);
        assertEquals(2, strip().get(1).number);
        assertTrue(strip().get(0).imgUrl.endsWith("local1.jpg"));

        // Hide collapses the panel and brings the expand button back.
        Host.tap(activity.mBtnHideLayout);
        assertEquals(View.INVISIBLE, activity.mPhotoListPanelLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.mBtnExpandLayout.getVisibility());
    }

    @Test
    public void localImagesUpToTenThenTheFullHint() throws Exception {
        // Of twelve picks only ten are kept, the last numbered 10, and a toast says the limit was
        // exceeded.
        pickLocalImages(12);
        assertEquals(10, strip().size());
        assertEquals(activity.getString(R.string.local_file_exceed_max), ShadowToast.getTextOfLatestToast());
        assertEquals(10, strip().get(9).number);

        // With the strip full, the local-file button opens no picker and shows a hint instead.
        Host.tap(activity.mBtnLocalFile);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, activity.mLocalFileFullHint.getVisibility());
        // Five seconds of clock are enough for the hint to hide itself.
        Host.run(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.mLocalFileFullHint.getVisibility());

        // The picture-folder link asks the platform to open a document.
        Host.tap(activity.findViewById(R.id.tv_pic_folder));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void compareTeachingSplitsSelectsEnlargesAndExits() throws Exception {
        pickLocalImages(5);
        // Entering compare teaching hides the camera, stops preview and disables capture and
        // freeze, while the strip stays open for choosing photos.
        Host.tap(activity.mBtnCmpTeachLayout);
        assertEquals(View.INVISIBLE, activity.mCameraView.getVisibility());
        assertEquals(View.VISIBLE, activity.mPhotoListPanelLayout.getVisibility());
        assertFalse(activity.mBtnPhotoLayout.isEnabled());
        assertFalse(activity.mBtnFrozenLayout.isEnabled());
        assertFalse(camera.isPreviewing());

        // Two chosen photos fill the two-way layout; four switch to the four-way layout, and a
        // fifth is refused with a toast.
        tapRow(0, false);
        tapRow(1, false);
        Host.run(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.mCmpTeach2ThumbLayout.getVisibility());
        tapRow(2, false);
        tapRow(3, false);
        Host.run(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.mCmpTeach4ThumbLayout.getVisibility());
        tapRow(4, false);
        assertEquals(activity.getString(R.string.cmp_teach_thumb_exceed_max), ShadowToast.getTextOfLatestToast());

        // A tap on the second slot selects it.
        View slot = activity.mCmpTeachSub41Layout;
        int[] at = new int[2];
        slot.getLocationInWindow(at);
        // Centre of the second slot in window coordinates; a stroke that starts and ends at one
        // point acts as a tap.
        int x = at[0] + slot.getWidth() / 2, y = at[1] + slot.getHeight() / 2;
        Host.stroke(activity, x, y, x, y);
        // The item being worked on is the second slot's, which holds the second photo chosen,
        // local1.jpg.
        CmpTeachItemBean item = ReflectionHelpers.getField(activity, "mOperCmpTeachItem");
        assertTrue(item.isSelect());
        assertEquals(View.VISIBLE, slot.findViewById(R.id.item_sel_border).getVisibility());
        assertTrue(item.getPictureUrl().endsWith("local1.jpg"));

        // Drag, rotate and zoom act on that slot's picture.
        View picture = slot.findViewById(R.id.item_picture_view);
        // The picture's matrix maps its origin before and after the drag, and the difference is
        // the move.
        float[] p0 = {0, 0};
        ((android.widget.ImageView) picture).getImageMatrix().mapPoints(p0);
        // Dragging from the slot centre by 30, 20 shifts that origin by the same amount, within
        // half a pixel.
        Host.stroke(activity, x, y, x + 30, y + 20, x + 30, y + 20);
        float[] p1 = {0, 0};
        ((android.widget.ImageView) picture).getImageMatrix().mapPoints(p1);
        assertEquals(30f, p1[0] - p0[0], 0.5f);
        assertEquals(20f, p1[1] - p0[1], 0.5f);
        // Rotate adds 90 degrees to the slot item; real size sets zoom to 1, and one zoom-in step
        // then gives 1.1.
        Host.tap(activity.mBtnRotateLayout);
        assertEquals(90, item.getPictureRotationDegrees());
        Host.tap(activity.mBtnRealSizeLayout);
        assertEquals(1f, item.getZoomFactor(), 0.001f);
        Host.tap(activity.mBtnZoomInLayout);
        assertEquals(1.1f, item.getZoomFactor(), 0.001f);

        // Notes drawn on the slot go to its pen.
        Host.tap(activity.mBtnNoteLayout);
        // A 40-pixel stroke centred on the slot. Its first point is stored at half the slot width
        // minus 20, so notes use slot-relative coordinates, not window ones.
        Host.stroke(activity, x - 20, y, x + 20, y, x + 20, y);
        Pen pen = item.getPen();
        assertEquals(1, pen.GetTrackCount());
        assertEquals(slot.getWidth() / 2 - 20f, pen.GetTrack(0).Points[0].x, 1f);

        // Enlarge shows that photo full size with its notes; small goes back to the split.
        Host.tap(activity.mEnlargeBtn);
        // Enlarging shows the slot's photo in the main picture view with the slot's pen as the
        // active pen, and mOperView goes from 1 to 2.
        Host.until(() -> activity.mPictureView.getVisibility() == View.VISIBLE);
        assertEquals(2, (int) ReflectionHelpers.getField(activity, "mOperView"));
        assertEquals(pen, ReflectionHelpers.getField(activity, "mActivePen"));
        assertEquals(View.VISIBLE, activity.mSmallBtn.getVisibility());
        // A turn made while enlarged stays with the item, so going small again shows 180 degrees
        // and mOperView returns to 1.
        Host.tap(activity.mBtnRotateLayout);
        Host.tap(activity.mSmallBtn);
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "mOperView"));
        assertEquals(View.VISIBLE, activity.mCmpTeachRootLayout.getVisibility());
        assertEquals(180, item.getPictureRotationDegrees());

        // Untapping the first photo moves the rest up, each with its notes.
        tapRow(0, false);
        // After row 0 is unpicked, local1.jpg heads the two-way list and keeps the same Pen
        // object; with three photos left, the two-photo layout stays hidden.
        Host.run(Duration.ofMillis(300));
        List<CmpTeachItemBean> twoWay = ReflectionHelpers.getField(activity, "mCmpTeach2ItemList");
        assertTrue(twoWay.get(0).getPictureUrl().endsWith("local1.jpg"));
        assertEquals(pen, twoWay.get(0).getPen());
        assertEquals(View.INVISIBLE, activity.mCmpTeach2ThumbLayout.getVisibility());
        // A photo picked and unpicked before its load runs leaves its slot empty.
        View fifth = activity.mRecyclerView.getLayoutManager().findViewByPosition(4);
        // The two clicks have no clock run between them, unlike tapRow, so the unpick happens
        // before the pick's load runs.
        fifth.performClick();
        fifth.performClick();
        Host.run(Duration.ofMillis(300));
        // Slot 43 of the four-way layout stays without a picture.
        assertNull(((android.widget.ImageView) activity.mCmpTeachSub43Layout.findViewById(R.id.item_picture_view)).getDrawable());

        // Exit restores the camera view, preview and the capture button once a second of clock has
        // run.
        Host.tap(activity.mBtnCmpTeachExitLayout);
        Host.run(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.mCameraView.getVisibility());
        assertEquals(View.INVISIBLE, activity.mCmpTeachRootLayout.getVisibility());
        assertTrue(camera.isPreviewing());
        assertTrue(activity.mBtnPhotoLayout.isEnabled());
    }
}
