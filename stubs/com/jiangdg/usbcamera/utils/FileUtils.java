/*
 * Stand-in for the UVC camera library's stream file helper (a device library that no registry
 * serves). The library writes raw stream dumps through it; this stand-in writes none, so there is
 * never a file open to release.
 */
package com.jiangdg.usbcamera.utils;

public class FileUtils {

    public static void releaseFile() {
    }
}
