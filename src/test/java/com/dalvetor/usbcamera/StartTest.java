/*
 * Checks what a user finds on launch: with runtime permissions granted and the camera plugged in
 * before the screen starts, the camera is open and previewing, and the resolution spinner holds
 * five rows in strictly rising pixel count. The last of those rows, labelled 1300万, is selected
 * with a 4160x3120 preview, and the loading ring is gone. The controller is kept in a field so
 * tearDown can end the screen after each test.
 */
package com.dalvetor.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.dalvetor.usbcamera.view.USBCameraActivity;
import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<USBCameraActivity> controller;

    @After
    public void tearDown() {
        Host.end(controller);
    }

    @Test
    public void launchWithCameraPluggedInOpensAndPreviewsAtThirteenMegapixels() {
        Host.grantRuntimePermissions();
        Host.plugCamera();
        controller = Host.launch();
        USBCameraActivity activity = controller.get();

        UVCCameraHelper camera = UVCCameraHelper.getInstance();
        assertTrue(camera.isCameraOpened());
        assertTrue(camera.isPreviewing());
        Spinner rows = activity.mSpinnerResolution;
        assertEquals(5, rows.getCount());
        // Starting at 0 means the first row only needs a positive pixel count, for example 640x480
        // = 307200, and each later row must exceed the one before it.
        long previous = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            String[] wh = rowSize(activity, i);
            long pixels = Long.parseLong(wh[0]) * Long.parseLong(wh[1]);
            assertTrue(pixels > previous);
            previous = pixels;
        }
        assertEquals("1300万", rows.getSelectedItem().toString());
        // 4160 x 3120 = 12,979,200 pixels, which is the size the selected 1300万 label stands for.
        assertEquals(4160, camera.getPreviewWidth());
        assertEquals(3120, camera.getPreviewHeight());
        assertEquals(View.GONE, activity.mLoadingRingLayout.getVisibility());
    }

    /**
     * Reads the item's width and height fields by reflection, joins them as "WxH" and splits on x,
     * so it returns {width, height} as strings.
     */
    private static String[] rowSize(USBCameraActivity activity, int row) {
        Object item = activity.mSpinnerResolution.getItemAtPosition(row);
        return (org.robolectric.util.ReflectionHelpers.getField(item, "width") + "x"
                + org.robolectric.util.ReflectionHelpers.getField(item, "height")).split("x");
    }
}
