/*
 * Robolectric tests that drive USBCameraActivity as a user would, through Host's taps, window
 * touches, strokes, pinches and timed runs of the main looper. Each test starts from launch,
 * inherited from ScreenTest, which takes a comma-separated list of camera sizes or null. Results
 * are read from the activity's public views, from its private fields through ReflectionHelpers,
 * from its shared preferences, from the UVCCameraHelper singleton and from UVCCamera's stream
 * diagnostics. Each Host action ends with a 100 ms run, so work posted by a click or touch has
 * landed before the next assertion. Tests about what survives a restart destroy the controller and
 * launch the screen again.
 */
package com.dalvetor.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;

import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.draw.PenTrack;
import com.dalvetor.usbcamera.utils.PhotoDir;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The camera jobs, driven from the launched screen with the stand-in camera plugged in. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest extends ScreenTest {

    /**
     * Register the test writes to, to play a key pressed on the camera. The test expects the
     * screen to act on the value and then set the register back to 0.
     */
    private static final int KEY_REGISTER = 0x80000100;

    /**
     * The assertions read the preview size and the opened and previewing state from this helper.
     */
    private final UVCCameraHelper camera = UVCCameraHelper.getInstance();
    /**
     * Read fresh on every call, so each assertion sees the pen as it is after the last action,
     * including after a detach.
     */
    private Pen pen() {
        return ReflectionHelpers.getField(activity, "mActivePen");
    }

    /**
     * The preferences file the tests read to see what the screen stored for the next start.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("USBCameraPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Mapping frame points through this matrix gives where they appear on screen; mapRadius(1)
     * gives its scale.
     */
    private Matrix cameraTransform() {
        return activity.mCameraView.getTransform(null);
    }

    /**
     * Picks a size from the setup panel, then checks that the camera switched to it and that a
     * fresh launch selects it again.
     */
    @Test
    public void resolutionPickSwitchesTheCameraAndIsChosenAgainAtTheNextStart() {
        launch(null);
        Host.tap(activity.mBtnSetupLayout);
        assertEquals(View.VISIBLE, activity.mSetupPanelLayout.getVisibility());
        // A touch through the window rather than a click, so the spinner's own touch handling
        // opens the list of sizes.
        Host.touch(activity, activity.mSpinnerResolution);
        ListView rows = ReflectionHelpers.getField(activity, "mResolutionListView");
        // With no size list given, the camera offers sizes of which the list shows five; the first
        // row is expected to be 1920x1080.
        assertEquals(5, rows.getCount());
        rows.performItemClick(null, 0, 0);
        // Three seconds let the camera restart at the new size before the preview is checked.
        Host.run(Duration.ofSeconds(3));

        assertEquals(1920, camera.getPreviewWidth());
        assertEquals(1080, camera.getPreviewHeight());
        assertTrue(camera.isPreviewing());
        assertEquals(1920, prefs().getInt("resolution_width", 0));
        assertEquals(1080, prefs().getInt("resolution_height", 0));

        // The relaunch neither grants nor plugs again: the device added on the first launch is
        // still on the USB manager.
        controller.pause().stop().destroy();
        controller = Host.launch();
        activity = controller.get();
        assertEquals("1920x1080", activity.mSpinnerResolution.getSelectedItem().toString());
        assertEquals(1920, camera.getPreviewWidth());
    }

    @Test
    public void cameraWithoutAnyWantedSizeLeavesTheListEmptyAndKeepsRetrying() {
        launch("640x480,1280x720");
        assertTrue(camera.isCameraOpened());
        assertEquals(0, activity.mSpinnerResolution.getCount());
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        // The test reads a pending message of code 2 on the screen's handler as the retry still
        // being scheduled.
        assertTrue(handler.hasMessages(2));
    }

    @Test
    public void freezeAndUnfreeze() {
        launch(null);
        Host.tap(activity.mBtnFrozenLayout);
        assertTrue(UVCCamera.getStreamDiag().contains("frozen=true"));
        assertEquals(activity.getString(R.string.unfrozen), activity.mBtnFrozenTitle.getText().toString());
        assertFalse(activity.mBtnPhotoLayout.isEnabled());
        assertEquals(View.VISIBLE, activity.mMsgFrozen.getVisibility());
        Host.run(Duration.ofMillis(1100));
        assertEquals(View.INVISIBLE, activity.mMsgFrozen.getVisibility());

        Host.tap(activity.mBtnFrozenLayout);
        assertTrue(UVCCamera.getStreamDiag().contains("frozen=false"));
        assertEquals(activity.getString(R.string.frozen), activity.mBtnFrozenTitle.getText().toString());
        assertTrue(activity.mBtnPhotoLayout.isEnabled());
        assertEquals(View.VISIBLE, activity.mMsgUnFrozen.getVisibility());
        Host.run(Duration.ofMillis(1100));
        assertEquals(View.INVISIBLE, activity.mMsgUnFrozen.getVisibility());
    }

    @Test
    public void zoomStepsPinchFitRealSizeAndDragWithTheMoveTool() {
        launch("1920x1080");
        Host.tap(activity.mBtnRealSizeLayout);
        assertEquals("100%", activity.mMsgZoomFactor.getText().toString());
        Host.tap(activity.mBtnZoomInLayout);
        assertEquals("110%", activity.mMsgZoomFactor.getText().toString());
        // At 110% the view transform scales a unit length to 1.1, so 100% is scale 1.
        assertEquals(1.1f, cameraTransform().mapRadius(1f), 0.001f);
        Host.tap(activity.mBtnZoomOutLayout);
        assertEquals("99%", activity.mMsgZoomFactor.getText().toString());
        for (int i = 0; i < 30; i++) Host.tap(activity.mBtnZoomInLayout);
        assertEquals("300%", activity.mMsgZoomFactor.getText().toString());
        for (int i = 0; i < 30; i++) Host.tap(activity.mBtnZoomOutLayout);
        assertEquals("30%", activity.mMsgZoomFactor.getText().toString());

        Host.tap(activity.mBtnAutoFitLayout);
        // 40% is what auto-fit gives for a 1920x1080 frame in the test's window.
        assertEquals("40%", activity.mMsgZoomFactor.getText().toString());
        Host.pinch(activity, 640, 360, 200, 260);
        // 130% is the fingers' distance ratio, 260 / 200 = 1.3, as a percentage.
        assertEquals("130%", activity.mMsgZoomFactor.getText().toString());

        // A note, then the move tool: the picture and the note move by the same offset.
        Host.tap(activity.mBtnNoteLayout);
        // Three points: a press at (300, 300), a move to (340, 300) and a release there.
        Host.stroke(activity, 300, 300, 340, 300, 340, 300);
        Host.tap(activity.mBtnMoveLayout);
        // The note's first point, taken before the drag so the offset can be measured.
        float[] before = {pen().GetTrack(0).Points[0].x, pen().GetTrack(0).Points[0].y};
        float[] origin = {0, 0};
        cameraTransform().mapPoints(origin);
        // The drag goes from (500, 400) to (550, 440), an offset of (50, 40). Both the frame
        // origin and the note's first point must move by that offset, within half a pixel.
        Host.stroke(activity, 500, 400, 530, 420, 550, 440, 550, 440);
        float[] moved = {0, 0};
        cameraTransform().mapPoints(moved);
        assertEquals(50f, moved[0] - origin[0], 0.5f);
        assertEquals(40f, moved[1] - origin[1], 0.5f);
        assertEquals(before[0] + 50f, pen().GetTrack(0).Points[0].x, 0.5f);
        assertEquals(before[1] + 40f, pen().GetTrack(0).Points[0].y, 0.5f);
    }

    @Test
    public void rotateTurnsPictureAndNotesAndIsKeptAcrossStarts() {
        launch(null);
        assertEquals(90, (int) ReflectionHelpers.getField(activity, "mCameraRotationDegrees"));
        Host.tap(activity.mBtnNoteLayout);
        int cx = activity.mDrawView.getWidth() / 2, cy = activity.mDrawView.getHeight() / 2;
        // The stroke starts 100 px right of the draw view's centre.
        Host.stroke(activity, cx + 100, cy, cx + 150, cy, cx + 150, cy);
        float[] corner = {0, 0};
        cameraTransform().mapPoints(corner);

        Host.tap(activity.mBtnRotateLayout);
        float[] turned = {0, 0};
        cameraTransform().mapPoints(turned);
        // A quarter turn clockwise about the view centre.
        assertEquals(cx - (corner[1] - cy), turned[0], 1f);
        assertEquals(cy + (corner[0] - cx), turned[1], 1f);
        PenTrack track = pen().GetTrack(0);
        assertEquals(cx, track.Points[0].x, 1f);
        // A quarter turn clockwise moves (cx + 100, cy) to (cx, cy + 100): the offset (100, 0)
        // becomes (0, 100).
        assertEquals(cy + 100, track.Points[0].y, 1f);
        assertEquals(180, prefs().getInt("camera_rotation", -1));

        controller.pause().stop().destroy();
        controller = Host.launch();
        activity = controller.get();
        assertEquals(180, (int) ReflectionHelpers.getField(activity, "mCameraRotationDegrees"));
    }

    @Test
    public void photoGoesToThePhotoFolderAndTheStripUpToTen() {
        launch("1920x1080");
        Host.tap(activity.mBtnPhotoLayout);
        // Host.until polls for up to 20 s, since the photo is written by the app's worker threads.
        Host.until(() -> activity.mRecyclerView.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, activity.mPhotoListPanelLayout.getVisibility());
        File photo = new File((String) ReflectionHelpers.getField(activity, "mPhotoPath"));
        assertEquals(PhotoDir.resolve(activity), photo.getParentFile());
        // More than 8 KiB, so the file holds a real encoded frame, not an empty one.
        assertTrue(photo.length() > 8 * 1024);
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // Turned by the camera's rotation (90 degrees for this camera).
        assertEquals(1080, saved.getWidth());
        assertEquals(1920, saved.getHeight());
        // The folder button opens the document picker at the photo folder.
        Host.tap(activity.findViewById(R.id.tv_pic_folder));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures/vsky/photo"),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        // Before each further shot the test lets 3 s pass, then waits until the strip shows i
        // photos.
        for (int i = 2; i <= 10; i++) {
            Host.run(Duration.ofSeconds(3));
            Host.tap(activity.mBtnPhotoLayout);
            final int n = i;
            Host.until(() -> activity.mRecyclerView.getAdapter().getItemCount() == n);
        }
        assertEquals(10, activity.mRecyclerView.getAdapter().getItemCount());
        Host.run(Duration.ofSeconds(3));
        Host.tap(activity.mBtnPhotoLayout);
        // The eleventh shot leaves the strip at ten and only raises the limit toast.
        Host.until(() -> activity.getString(R.string.photo_list_exceed_max).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, activity.mRecyclerView.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.photo_list_exceed_max), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notesTakeTheChosenColourAndLineSize() {
        launch(null);
        Host.tap(activity.mBtnNoteLayout);
        Host.tap(activity.mBtnNoteSelLayout);
        assertEquals(View.VISIBLE, activity.mNotePanelLayout.getVisibility());
        Host.touch(activity, activity.mNoteColorBlue);
        Host.touch(activity, activity.mNoteLineSizeLarge);
        // 200 ms let the selection markers settle on the chosen colour and size.
        Host.run(Duration.ofMillis(200));
        assertEquals(activity.mNoteColorBlue.getLeft(), activity.mNoteColorSelect.getLeft());
        assertEquals(activity.mNoteLineSizeLarge.getLeft(), activity.mNoteLineSizeSelect.getLeft());

        Host.stroke(activity, 300, 300, 320, 310, 360, 330, 360, 330);
        assertEquals(View.INVISIBLE, activity.mNotePanelLayout.getVisibility());
        assertEquals(1, pen().GetTrackCount());
        PenTrack track = pen().GetTrack(0);
        // The track colour and width the test expects for blue and the large size.
        assertEquals(Color.rgb(0x1d, 0x20, 0x88), track.PenColor);
        assertEquals(20f, track.PenWidth, 0f);
        assertEquals(300f, track.Points[0].x, 0f);
        // The track keeps the stroke's first and last x exactly.
        assertEquals(360f, track.Points[track.Count - 1].x, 0f);
    }

    @Test
    public void eraserRemovesStrokesUnderItAndTheSliderClearsAll() {
        launch(null);
        Host.tap(activity.mBtnNoteLayout);
        Host.stroke(activity, 200, 200, 400, 200, 400, 200);
        Host.stroke(activity, 200, 400, 400, 400, 400, 400);
        Host.tap(activity.mBtnEraserLayout);
        // The big eraser across the middle of the first stroke splits it in two.
        Host.stroke(activity, 300, 200, 300, 205);
        // Two tracks plus one split gives three.
        assertEquals(3, pen().GetTrackCount());
        Host.tap(activity.mBtnEraserSelLayout);
        Host.touch(activity, activity.mSmallEraser);
        // A one-pixel rub with the small eraser through the middle of the second stroke splits it
        // too, giving four.
        Host.stroke(activity, 300, 400, 301, 400);
        assertEquals(4, pen().GetTrackCount());

        Host.tap(activity.mBtnEraserSelLayout);
        int[] at = new int[2];
        activity.mEraserSliderBackLayout.getLocationInWindow(at);
        int y = at[1] + 20;
        // Dragging the slider across its bar, from 5 to 235 px at 20 px down, removes every track
        // and sets the slider back to margin 0.
        Host.stroke(activity, at[0] + 5, y, at[0] + 120, y, at[0] + 235, y, at[0] + 235, y);
        assertEquals(0, pen().GetTrackCount());
        assertEquals(0, ((android.widget.RelativeLayout.LayoutParams) activity.mEraserSlider.getLayoutParams()).leftMargin);
    }

    @Test
    public void savedNotesHoldTheFrameWithTheStrokesWhereTheyWereDrawn() {
        launch("1920x1080");
        Host.tap(activity.mBtnNoteSaveLayout);
        assertEquals("暂无批注内容", ShadowToast.getTextOfLatestToast());

        // A red stroke over the white bar at the frame's top left.
        float[] at = {120, 200};
        // Frame point (120, 200) mapped to screen; the stroke runs 20 px above and below it.
        cameraTransform().mapPoints(at);
        Host.tap(activity.mBtnNoteLayout);
        Host.stroke(activity, (int) at[0], (int) at[1] - 20, (int) at[0], (int) at[1] + 20, (int) at[0], (int) at[1] + 20);
        File dir = PhotoDir.resolve(activity);
        Host.tap(activity.mBtnNoteSaveLayout);
        // Waits for the toast that starts with the saved-notes prefix, since the save ends on a
        // worker thread.
        Host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("批注已保存"));
        File[] saved = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        Bitmap note = BitmapFactory.decodeFile(saved[0].getPath());
        // The frame is turned a quarter clockwise: frame (120, 200) lands at (1080 - 200, 120).
        assertEquals(1080, note.getWidth());
        int stroke = note.getPixel(1080 - 200, 120);
        assertTrue(Color.red(stroke) > 180 && Color.green(stroke) < 80 && Color.blue(stroke) < 80);
        // Pixel (880, 60) is frame point (60, 200), to the left of the stroke on the same bar, and
        // must still be bright.
        int beside = note.getPixel(1080 - 200, 60);
        assertTrue(Color.green(beside) > 150);
    }

    @Test
    public void cameraKeysAreDispatchedOnce() {
        launch("1920x1080");
        Host.tap(activity.mBtnRealSizeLayout);
        camera.setModelValue(KEY_REGISTER, 1);
        Host.run(Duration.ofMillis(500));
        assertEquals("110%", activity.mMsgZoomFactor.getText().toString());
        // The register reads 0 again, so the same press can't act a second time.
        assertEquals(0, camera.getModelValue(KEY_REGISTER));
        camera.setModelValue(KEY_REGISTER, 2);
        Host.run(Duration.ofMillis(500));
        assertEquals("100%", activity.mMsgZoomFactor.getText().toString());

        camera.setModelValue(KEY_REGISTER, 6);
        Host.run(Duration.ofMillis(500));
        assertEquals(180, (int) ReflectionHelpers.getField(activity, "mCameraRotationDegrees"));
        camera.setModelValue(KEY_REGISTER, 16);
        Host.run(Duration.ofMillis(500));
        assertEquals(90, (int) ReflectionHelpers.getField(activity, "mCameraRotationDegrees"));

        camera.setModelValue(KEY_REGISTER, 7);
        Host.run(Duration.ofMillis(500));
        assertTrue(UVCCamera.getStreamDiag().contains("frozen=true"));
        // A second passes before 7 is sent again, which toggles the stream back.
        Host.run(Duration.ofMillis(1000));
        camera.setModelValue(KEY_REGISTER, 7);
        Host.run(Duration.ofMillis(500));
        assertTrue(UVCCamera.getStreamDiag().contains("frozen=false"));

        camera.setModelValue(KEY_REGISTER, 5);
        Host.until(() -> activity.mRecyclerView.getAdapter().getItemCount() == 1);
        assertEquals(1, activity.mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void leavingStopsThePreviewComingBackResumesItAndDetachCleansUp() {
        launch(null);
        controller.pause().stop();
        assertFalse(camera.isPreviewing());
        controller.start().resume();
        Host.run(Duration.ofSeconds(2));
        assertTrue(camera.isPreviewing());

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.run(Duration.ofMillis(200));
        assertFalse(camera.isPreviewing());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.run(Duration.ofSeconds(2));
        assertTrue(camera.isPreviewing());

        Host.tap(activity.mBtnNoteLayout);
        Host.stroke(activity, 200, 200, 300, 200, 300, 200);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = usb.getDeviceList().get(Host.CAMERA_NAME);
        // The device leaves the USB manager before the detach broadcast, so anything the screen
        // asks of the bus no longer lists it.
        shadowOf(usb).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Host.run(Duration.ofSeconds(2));
        assertFalse(camera.isCameraOpened());
        assertFalse(camera.isPreviewing());
        // A detach also clears every note.
        assertEquals(0, pen().GetTrackCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("detach confirmed"));

        UsbDevice again = Host.plugCamera();
        // A fresh device is plugged in and announced. The screen must open it, preview, and select
        // a size again.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, again));
        Host.run(Duration.ofSeconds(3));
        assertTrue(camera.isCameraOpened());
        assertTrue(camera.isPreviewing());
        assertNotNull(activity.mSpinnerResolution.getSelectedItem());
    }
}
