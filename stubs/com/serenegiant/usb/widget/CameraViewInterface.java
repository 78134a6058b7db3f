/*
 * Stand-in for the UVC camera library's camera view interface (a device library that no registry
 * serves): the surface callbacks and the members the app and the helper call.
 */
package com.serenegiant.usb.widget;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface CameraViewInterface {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setCallback(Callback callback);

    SurfaceTexture getSurfaceTexture();

    boolean hasSurface();

    /** Told by the camera when a preview of that size starts, and when each frame comes. */
    void onPreviewStarted(int width, int height);

    void onFrame();
}
