/*
 * Stand-in for the UVC camera library's camera handler (a device library that no registry
 * serves): only the capture listener, told the written path, or null when nothing was written.
 */
package com.serenegiant.usb.common;

public abstract class AbstractUVCCameraHandler {

    public interface OnCaptureListener {
        void onCaptureResult(String path);
    }
}
