package com.dalvetor.usbcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.dalvetor.usbcamera.utils.PhotoDir;
import com.dalvetor.usbcamera.view.USBCameraActivity;
import com.jiangdg.usbcamera.UVCCameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a user would on this host: the permissions granted, the document camera
 * plugged in, the screen launched and left running; then prints what the screen holds and saves
 * a picture of the window to target/start/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.grantRuntimePermissions();
        Host.plugCamera();
        USBCameraActivity activity = Host.launch().get();
        // Past the launch warm-up, so every button is as the user finds it.
        Host.run(Duration.ofSeconds(10));

        UVCCameraHelper camera = UVCCameraHelper.getInstance();
        Spinner rows = activity.mSpinnerResolution;
        System.out.println("camera opened : " + camera.isCameraOpened());
        System.out.println("previewing    : " + camera.isPreviewing());
        System.out.println("preview size  : " + camera.getPreviewWidth() + "x" + camera.getPreviewHeight());
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            list.append(i == rows.getSelectedItemPosition() ? " [" : " ").append(rows.getItemAtPosition(i))
                    .append(i == rows.getSelectedItemPosition() ? "]" : "");
        }
        System.out.println("resolutions   :" + list);
        System.out.println("loading ring  : " + (activity.mLoadingRingLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("photo folder  : " + PhotoDir.resolve(activity));
        System.out.println("log text      : " + activity.mLogText.getText());

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screen        : " + out.getAbsolutePath());
    }
}
