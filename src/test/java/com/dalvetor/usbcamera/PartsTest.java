/*
 * Unit checks, run under Robolectric against the application context, cover the drawing pen and
 * its tracks, window-info cloning, the photo-strip adapter, the exit-state record, EXIF-aware
 * bitmap loading, the photo folder choice and the file logger. Each test builds its own inputs and
 * reads the results back through the classes' public calls. Two tests also reach further: the
 * exit-state test writes the heartbeat into the shared preferences directly, and the logger test
 * reads the logged lines back through the test host. The exit-state test depends on the order of
 * its calls, since each verdict reflects what the step before it left behind.
 */
package com.dalvetor.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;

import com.dalvetor.usbcamera.adapter.RecycleAdapter;
import com.dalvetor.usbcamera.bean.PhotoItemBean;
import com.dalvetor.usbcamera.draw.Pen;
import com.dalvetor.usbcamera.draw.PenTrack;
import com.dalvetor.usbcamera.draw.WndInfo;
import com.dalvetor.usbcamera.utils.AppExitState;
import com.dalvetor.usbcamera.utils.BitmapLoader;
import com.dalvetor.usbcamera.utils.FileLogger;
import com.dalvetor.usbcamera.utils.PhotoDir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules carried by the parts outside the activity, through their own code. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * Robolectric's application, whose preferences, cache directory and external folders the tests
     * below use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Adds a horizontal track at height y through the given x values, in order, and returns it;
     * the zoom test expects NewTrack's second argument, the width, to double from 10 to 20.
     */
    private static PenTrack line(Pen pen, int y, int... xs) {
        PenTrack t = pen.NewTrack(0xFFFF0000, 10f, 1f);
        for (int x : xs) pen.AddPoint(t, x, y);
        pen.AddTrack(t);
        return t;
    }

    @Test
    public void penEraseSplitsTrackIntoRunsOutsideTheRect() {
        Pen pen = new Pen();
        // The first line has seven points at y 50. The rect covers x 35 to 55 and y 0 to 100, so
        // 40 and 50 fall inside and leave the runs 10, 20, 30 and 60, 70.
        line(pen, 50, 10, 20, 30, 40, 50, 60, 70);
        // This line lies at y 500, outside the rect, so it survives whole and ends up third.
        line(pen, 500, 10, 20);
        pen.EraseTracks(new Rect(35, 0, 55, 100));
        // Two pieces plus the untouched line give three tracks.
        assertEquals(3, pen.GetTrackCount());
        // Pieces land right after the erased track, the later run first; each is padded to 3k+1.
        assertEquals(60f, pen.GetTrack(0).Points[0].x, 0f);
        assertEquals(10f, pen.GetTrack(1).Points[0].x, 0f);
        assertEquals(30f, pen.GetTrack(1).Points[2].x, 0f);
        // The three-point run 10, 20, 30 grows to 4 points, the nearest count of the form 3k+1
        // with k = 1.
        assertEquals(4, pen.GetTrack(1).Count);
        assertEquals(500f, pen.GetTrack(2).Points[0].y, 0f);
        Rect range = new Rect();
        pen.GetRange(range);
        // The range spans every remaining point: x from 10 to 70 and y from 50 to 500.
        assertEquals(new Rect(10, 50, 70, 500), range);
    }

    @Test
    public void wndInfoCloneGetsItsOwnRect() {
        WndInfo source = new WndInfo();
        Rect rect = source.wndRect;
        rect.set(1, 2, 3, 4);
        // The copy must get its own Rect, so moving the copy's window by 10, 10 leaves the source
        // at 1, 2, 3, 4.
        WndInfo copy = (WndInfo) source.clone();
        copy.wndRect.offset(10, 10);
        assertEquals(new Rect(1, 2, 3, 4), source.wndRect);
        // The source also keeps the very Rect object it had, so a reference taken before cloning
        // still sees its window.
        assertTrue(rect == source.wndRect);
    }

    @Test
    public void penZoomIsAbsoluteAndQuarterTurnsReturnToZero() {
        Pen pen = new Pen();
        // One point at (110, 0), 10 to the right of the zoom centre (100, 0).
        PenTrack t = line(pen, 0, 110);
        pen.ZoomAllTrack(100, 0, 2f);
        // Zoom is absolute: a second factor of 2 gives 100 + 10 × 2 = 120 again, not 140, and the
        // width stays 20 instead of 40.
        pen.ZoomAllTrack(100, 0, 2f);
        assertEquals(120f, t.Points[0].x, 0.01f);
        assertEquals(20f, t.PenWidth, 0.01f);

        // A quarter turn about (100, 0) takes (120, 0) to (100, 20), and the rotation counter
        // becomes 1.
        pen.RotateAllTrackDegrees(90, 100, 0);
        assertEquals(1, pen.GetRotation());
        assertEquals(100f, t.Points[0].x, 0.01f);
        assertEquals(20f, t.Points[0].y, 0.01f);
        // A second quarter turn takes (100, 20) to (80, 0).
        pen.RotateAllTrackDegrees(90, 100, 0);
        assertEquals(80f, t.Points[0].x, 0.01f);
        assertEquals(0f, t.Points[0].y, 0.01f);
        // Resetting about the same centre undoes both turns, returning the point to (120, 0) and
        // the counter to 0.
        pen.resetAllTrackRotation(100, 0);
        assertEquals(0, pen.GetRotation());
        assertEquals(120f, t.Points[0].x, 0.01f);
        assertEquals(0f, t.Points[0].y, 0.01f);
        // A negative quarter turn wraps the counter to 3 rather than -1, and takes (120, 0) to
        // (100, -20).
        pen.RotateAllTrackDegrees(-90, 100, 0);
        assertEquals(3, pen.GetRotation());
        assertEquals(-20f, t.Points[0].y, 0.01f);
    }

    @Test
    public void recycleAdapterRemoveRenumbersFromOne() {
        List<PhotoItemBean> items = new ArrayList<>();
        // Four items numbered 1 to 4, with paths /p1 to /p4.
        for (int i = 1; i <= 4; i++) items.add(new PhotoItemBean(i, false, "/p" + i));
        // Removing position 1 changes the caller's own list: /p2 goes, and the rest are renumbered
        // 1, 2, 3 instead of keeping 1, 3, 4.
        new RecycleAdapter(context, items).removeData(1);
        assertEquals(Arrays.asList("/p1", "/p3", "/p4"), Arrays.asList(items.get(0).imgUrl, items.get(1).imgUrl, items.get(2).imgUrl));
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(items.get(0).number, items.get(1).number, items.get(2).number));
    }

    @Test
    public void appExitStateVerdicts() {
        // A marked clean exit makes the next start report clean.
        AppExitState.markCleanExit(context);
        assertTrue(AppExitState.onProcessStart(context).contains("(clean)"));
        // Still "running" with a fresh heartbeat: the process vanished while working.
        assertTrue(AppExitState.onProcessStart(context).contains("(crash)"));
        // With the heartbeat backdated by 300 000 ms, five minutes, the running state reads as
        // killed rather than crash. commit writes synchronously, so the next read sees the change.
        context.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putLong("heartbeat_ms", System.currentTimeMillis() - 300_000L).commit();
        assertTrue(AppExitState.onProcessStart(context).contains("(killed)"));
        // A crash mark yields a verdict naming a Java crash.
        AppExitState.markCrashExit(context);
        assertTrue(AppExitState.onProcessStart(context).contains("Java"));
    }

    @Test
    public void bitmapLoaderRotatesByExifAndSamples() throws Exception {
        File f = new File(context.getCacheDir(), "exif.jpg");
        // A 400 × 200 JPEG with no orientation tag.
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            src.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(0, BitmapLoader.readExifRotation(f.getPath()));
        // A request for 100 × 100 yields width 200, half of 400, so the decoder halves the source
        // here rather than matching the request exactly.
        Bitmap sampled = BitmapLoader.decodeSampled(f.getPath(), 100, 100, true);
        assertEquals(200, sampled.getWidth());

        ExifInterface exif = new ExifInterface(f.getPath());
        // Tagging the file as rotated 90 degrees changes what readExifRotation returns and makes
        // decodeFull swap the sides, giving 200 × 400.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, BitmapLoader.readExifRotation(f.getPath()));
        Bitmap full = BitmapLoader.decodeFull(f.getPath());
        assertEquals(200, full.getWidth());
        assertEquals(400, full.getHeight());
    }

    @Test
    public void photoDirFallsBackWhenSharedFolderCannotBeWritten() throws Exception {
        // With writable shared storage, the primary folder ends in Pictures/vsky/photo and is
        // reported usable.
        File primary = PhotoDir.refresh(context);
        assertTrue(PhotoDir.isPrimaryUsable());
        assertTrue(primary.getPath().endsWith("Pictures/vsky/photo"));

        // A plain file where the vsky folder should be leaves the shared folder unusable.
        File vsky = primary.getParentFile();
        // File.delete only removes empty folders, so the children go first, then photo, then vsky
        // itself.
        for (File c : vsky.listFiles()) c.delete();
        primary.delete();
        vsky.delete();
        // A regular file named vsky blocks the folder, so the next refresh has to fall back.
        assertTrue(vsky.createNewFile());
        File dir = PhotoDir.refresh(context);
        assertFalse(PhotoDir.isPrimaryUsable());
        assertNotEquals(primary, dir);
        // The fallback sits under the app's own external Pictures folder.
        assertTrue(dir.getPath().startsWith(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath()));
        // ensureForCapture hands out the same fallback, and it exists as a directory afterwards.
        assertEquals(dir, PhotoDir.ensureForCapture(context));
        assertTrue(dir.isDirectory());
    }

    @Test
    public void fileLoggerWritesTimestampedLinesInOrder() throws Exception {
        FileLogger logger = FileLogger.getInstance(context);
        // The three calls use the tags A, NOTE and B; logSync is the last call, and the lines are
        // read back right after it.
        logger.log("A", "first");
        logger.note("second");
        logger.logSync("B", "third");
        List<String> lines = Host.logLines();
        // n is the last index; the three entries sit at n-3 to n-1, so one more line follows them
        // and is not checked.
        int n = lines.size() - 1;
        // Each line starts with a timestamp of the form year-month-day hour:minute:second.millis,
        // then the tag in brackets and the message.
        assertTrue(lines.get(n - 3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[A\\] first"));
        assertTrue(lines.get(n - 2).endsWith("[NOTE] second"));
        assertTrue(lines.get(n - 1).endsWith("[B] third"));
    }
}
