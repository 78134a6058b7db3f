/*
 * Stand-in for the UVC camera library's camera chooser (a device library that no registry
 * serves): only the parent interface that the activity implements.
 */
package com.serenegiant.usb;

public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
