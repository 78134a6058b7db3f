/*
 * Text about the device for the start of the file log: the device, Android and app version and
 * the screen, and the USB devices attached with their vendor and product ids.
 */
package com.dalvetor.usbcamera.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Map;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String header(Context context) {
        // Stays "?" only when the package lookup throws; a null versionName still joins the text
        // as "null".
        String version = "?";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + ", app " + version
                + ", screen " + dm.widthPixels + "x" + dm.heightPixels + " @" + dm.densityDpi + "dpi";
    }

    /**
     * Lists each attached device as its name with vendor and product ids, joined by "; ". Returns
     * a fixed note when there is no USB service or no device.
     */
    public static String usbTopology(Context context) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb == null) {
            return "no usb service";
        }
        Map<String, UsbDevice> devices = usb.getDeviceList();
        if (devices == null || devices.isEmpty()) {
            return "no usb devices";
        }
        StringBuilder sb = new StringBuilder();
        for (UsbDevice d : devices.values()) {
            // The separator goes in only before the second and later entries.
            if (sb.length() > 0) sb.append("; ");
            // toHexString writes lower case with no padding: vendor id 165 prints as "VID=0xa5".
            sb.append(d.getDeviceName())
                    .append(" VID=0x").append(Integer.toHexString(d.getVendorId()))
                    .append(" PID=0x").append(Integer.toHexString(d.getProductId()));
        }
        return sb.toString();
    }
}
