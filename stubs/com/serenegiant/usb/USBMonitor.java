/*
 * Stand-in for the UVC camera library's USB monitor (a device library that no registry serves).
 * Once registered it reports each device already in the platform's UsbManager and listens for the
 * attach and detach broadcasts. requestPermission opens the camera when UsbManager has granted the
 * device, and asks UsbManager otherwise, opening it when the grant comes. A detached open device
 * is closed and reported as disconnected, then as detached. Callbacks run on the main thread.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

public class USBMonitor {

    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        /** camera is null when the device could not be opened. */
        void onConnect(UsbDevice device, UVCCamera camera);

        void onDisconnect(UsbDevice device, UVCCamera camera);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mRegistered;
    private UVCCamera mCamera;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UVCCamera camera = mCamera;
                if (camera != null && camera.getDevice().getDeviceName().equals(device.getDeviceName())) {
                    camera.close();
                    mCamera = null;
                    mListener.onDisconnect(device, camera);
                }
                mListener.onDettach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(device);
                } else {
                    mListener.onConnect(device, null);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public synchronized void register() {
        if (mRegistered) return;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mReceiver, filter);
        mRegistered = true;
        for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
            mMain.post(() -> mListener.onAttach(device));
        }
    }

    public synchronized void unregister() {
        if (!mRegistered) return;
        mContext.unregisterReceiver(mReceiver);
        mRegistered = false;
    }

    public void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            mMain.post(() -> open(device));
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private void open(UsbDevice device) {
        if (mCamera == null || !mCamera.getDevice().getDeviceName().equals(device.getDeviceName())) {
            if (mCamera != null) mCamera.close();
            mCamera = new UVCCamera(device);
        }
        mListener.onConnect(device, mCamera);
    }

    /** Closes the open camera without a device event, as the app's closeCamera asks. */
    public void closeCamera() {
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
    }

    public void destroy() {
        unregister();
        closeCamera();
    }
}
