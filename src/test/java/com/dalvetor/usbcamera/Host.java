package com.dalvetor.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetor.usbcamera.view.USBCameraActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.dalvetor.usbcamera.utils.FileLogger;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    /**
     * Granted, camera plugged in (its sizes given by uvc.sizes when not null), launched, and past
     * the launch warm-up that holds some buttons.
     */
    public static ActivityController<USBCameraActivity> launchReady(String sizes) {
        if (sizes != null) System.setProperty("uvc.sizes", sizes);
        grantRuntimePermissions();
        plugCamera();
        ActivityController<USBCameraActivity> controller = launch();
        run(Duration.ofSeconds(10));
        return controller;
    }

    /** Ends the screen, so the next test starts without the camera helper of this one. */
    public static void end(ActivityController<USBCameraActivity> controller) {
        System.clearProperty("uvc.sizes");
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A tap: the control's click, where a user could reach it. */
    public static void tap(View control) {
        if (!control.isShown() || !control.isEnabled()) {
            throw new AssertionError("control can't be tapped: " + control);
        }
        control.performClick();
        run(Duration.ofMillis(100));
    }

    /** A touch on the control through the window: down and up at its centre. */
    public static void touch(Activity activity, View control) {
        int[] at = new int[2];
        control.getLocationInWindow(at);
        stroke(activity, at[0] + control.getWidth() / 2, at[1] + control.getHeight() / 2,
                at[0] + control.getWidth() / 2, at[1] + control.getHeight() / 2);
    }

    /** One finger through the window: down at the first point, moves, up at the last. */
    public static void stroke(Activity activity, int... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10L, action, xy[2 * i], xy[2 * i + 1], 0);
            activity.dispatchTouchEvent(e);
            e.recycle();
        }
        run(Duration.ofMillis(100));
    }

    /** Two fingers about (cx, cy), from distance `from` apart to `to` apart, then lifted. */
    public static void pinch(Activity activity, int cx, int cy, int from, int to) {
        long t = SystemClock.uptimeMillis();
        dispatch(activity, t, MotionEvent.ACTION_DOWN, 1, cx, cy, from);
        dispatch(activity, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from);
        for (int step = 1; step <= 4; step++) {
            dispatch(activity, t, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * step / 4);
        }
        dispatch(activity, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to);
        dispatch(activity, t, MotionEvent.ACTION_UP, 1, cx, cy, to);
        run(Duration.ofMillis(100));
    }

    private static void dispatch(Activity activity, long t, int action, int pointers, int cx, int cy, int distance) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -distance / 2f : distance / 2f);
            coords[i].y = cy;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, pointers, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The lines of the app's file log, once what was queued for it is written. */
    public static List<String> logLines() throws Exception {
        FileLogger logger = FileLogger.getInstance(RuntimeEnvironment.getApplication());
        logger.logSync("TEST", "read log");
        File file = ReflectionHelpers.getField(logger, "mFile");
        return Files.readAllLines(file.toPath());
    }

    /** Lets time pass until the app's worker threads bring about what is waited for. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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
