package com.dalvetor.usbcamera;

import com.dalvetor.usbcamera.view.USBCameraActivity;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/** A test on the launched screen, ended after each test. */
public abstract class ScreenTest {

    protected ActivityController<USBCameraActivity> controller;
    protected USBCameraActivity activity;

    /** Launches past the warm-up with the camera's sizes given (null: the default list). */
    protected void launch(String sizes) {
        controller = Host.launchReady(sizes);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        Host.end(controller);
    }
}
