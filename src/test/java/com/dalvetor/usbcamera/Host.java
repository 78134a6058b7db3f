package com.dalvetor.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.dalvetor.usbcamera.view.USBCameraActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;

/** The host's part of a run: the user's grants, the camera on the USB bus, the launch, time. */
public final class Host {

    public static final String CAMERA_NAME = "/dev/bus/usb/001/002";

    private Host() {
    }

    public static void grantRuntimePermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A document camera (product id 0x1112) on the bus, its permission granted. */
    public static UsbDevice plugCamera() {
        Class<?> serialReader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(),
                "android.hardware.usb.IUsbSerialReader");
        UsbDevice camera = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, CAMERA_NAME),
                ClassParameter.from(int.class, 0x1D6B), ClassParameter.from(int.class, 0x1112),
                ClassParameter.from(int.class, 0xEF), ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "Camera maker"), ClassParameter.from(String.class, "Document camera"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(serialReader, Proxy.newProxyInstance(serialReader.getClassLoader(),
                        new Class<?>[]{serialReader}, (proxy, method, args) -> null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        return camera;
    }

    public static ActivityController<USBCameraActivity> launch() {
        ActivityController<USBCameraActivity> controller =
                Robolectric.buildActivity(USBCameraActivity.class).setup();
        run(Duration.ofSeconds(3));
        return controller;
    }

    /** Lets time pass on the main looper, with the app's worker threads finishing what they do. */
    public static void run(Duration time) {
        long steps = time.toMillis() / 100;
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
