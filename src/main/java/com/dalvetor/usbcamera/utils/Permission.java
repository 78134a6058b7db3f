/*
 * The runtime permissions the app needs: camera, microphone and storage. checkPermission asks for
 * the missing ones with request code 5, which USBCameraActivity.onRequestPermissionsResult handles.
 */
package com.dalvetor.usbcamera.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class Permission {

    private static final int REQUEST_CODE = 5;

    /**
     * The request lists the missing entries in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private Permission() {
    }

    /**
     * True only when none of the three permissions is missing.
     */
    public static boolean isPermissionGranted(Activity activity) {
        return missing(activity).isEmpty();
    }

    /**
     * When nothing is missing, no request is made and no result callback follows.
     */
    public static void checkPermission(Activity activity) {
        List<String> missing = missing(activity);
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * Built fresh on each call. For example, with only the camera granted it holds RECORD_AUDIO
     * and WRITE_EXTERNAL_STORAGE.
     */
    private static List<String> missing(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String p : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        return missing;
    }
}
