/*
 * Stand-in for the UVC camera library's helper (a device library that no registry serves): one
 * per process, it joins the USB monitor, the opened camera and the camera view. It reports USB
 * events to the app's OnMyDevConnectListener (a device that opens is connected; one that cannot
 * is reported as a failed connect), starts and stops the preview on the view, switches the
 * preview size, freezes, reads and writes the device's registers, and captures the current frame
 * to a JPEG on a worker thread.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.FileOutputStream;
import java.util.List;

public class UVCCameraHelper {

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    private static UVCCameraHelper sInstance;

    private USBMonitor mMonitor;
    private volatile UVCCamera mCamera;
    private CameraViewInterface mView;

    private UVCCameraHelper() {
    }

    public static synchronized UVCCameraHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UVCCameraHelper();
        }
        return sInstance;
    }

    /** The stand-in's frames are bitmaps, with no wire format (MJPEG or YUV) to choose. */
    public void setDefaultFrameFormat(int format) {
    }

    public void initUSBMonitor(Activity activity, CameraViewInterface view, final OnMyDevConnectListener listener) {
        mView = view;
        if (mMonitor != null) {
            mMonitor.destroy();
        }
        mMonitor = new USBMonitor(activity, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                listener.onAttachDev(device);
            }

            @Override
            public void onDettach(UsbDevice device) {
                listener.onDettachDev(device);
            }

            @Override
            public void onConnect(UsbDevice device, UVCCamera camera) {
                mCamera = camera;
                if (camera != null && mView != null && mView.hasSurface()) {
                    camera.startPreview(mView);
                }
                listener.onConnectDev(device, camera != null);
            }

            @Override
            public void onDisconnect(UsbDevice device, UVCCamera camera) {
                mCamera = null;
                listener.onDisConnectDev(device);
            }
        });
    }

    public USBMonitor getUSBMonitor() {
        return mMonitor;
    }

    public void registerUSB() {
        if (mMonitor != null) mMonitor.register();
    }

    public void unregisterUSB() {
        if (mMonitor != null) mMonitor.unregister();
    }

    public boolean isCameraOpened() {
        return mCamera != null;
    }

    public boolean isPreviewing() {
        UVCCamera camera = mCamera;
        return camera != null && camera.isPreviewing();
    }

    public void startPreview(CameraViewInterface view) {
        mView = view;
        if (mCamera != null) mCamera.startPreview(view);
    }

    public void stopPreview() {
        if (mCamera != null) mCamera.stopPreview();
    }

    public List<Size> getSupportedPreviewSizes() {
        UVCCamera camera = mCamera;
        return camera == null ? null : camera.getSupportedSizeList();
    }

    public int getPreviewWidth() {
        UVCCamera camera = mCamera;
        return camera == null ? 0 : camera.getPreviewWidth();
    }

    public int getPreviewHeight() {
        UVCCamera camera = mCamera;
        return camera == null ? 0 : camera.getPreviewHeight();
    }

    /**
     * Switches the preview to width x height; the preview restarts when it was running or when
     * forced, so the new size reaches the view.
     */
    public void updateResolution(int width, int height, boolean force) {
        UVCCamera camera = mCamera;
        if (camera == null) return;
        if (!force && width == camera.getPreviewWidth() && height == camera.getPreviewHeight()) return;
        boolean wasPreviewing = camera.isPreviewing();
        camera.stopPreview();
        camera.setPreviewSize(width, height);
        if ((wasPreviewing || force) && mView != null && mView.hasSurface()) {
            camera.startPreview(mView);
        }
    }

    public void frozen(CameraViewInterface view) {
        if (mCamera != null) mCamera.setFrozen(true);
    }

    public void unfrozen(CameraViewInterface view) {
        if (mCamera != null) mCamera.setFrozen(false);
    }

    public int getModelValue(int register) {
        UVCCamera camera = mCamera;
        return camera == null ? 0 : camera.getModelValue(register);
    }

    public void setModelValue(int register, int value) {
        UVCCamera camera = mCamera;
        if (camera != null) camera.setModelValue(register, value);
    }

    /** Writes the current frame, turned by rotation degrees, as a JPEG; reports path or null. */
    public void capturePicture(final String path, final int rotation,
                               final AbstractUVCCameraHandler.OnCaptureListener listener) {
        final UVCCamera camera = mCamera;
        new Thread(() -> {
            String result = null;
            try {
                Bitmap frame = camera == null ? null : camera.captureFrame();
                if (frame != null) {
                    if (rotation % 360 != 0) {
                        Matrix m = new Matrix();
                        m.postRotate(rotation);
                        frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), m, false);
                    }
                    try (FileOutputStream out = new FileOutputStream(path)) {
                        if (frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) result = path;
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("UVCCameraHelper", "capture failed: " + e);
            }
            if (listener != null) listener.onCaptureResult(result);
        }, "uvc-capture").start();
    }

    public void closeCamera() {
        mCamera = null;
        if (mMonitor != null) mMonitor.closeCamera();
    }

    public void release() {
        closeCamera();
        if (mMonitor != null) {
            mMonitor.destroy();
            mMonitor = null;
        }
        mView = null;
    }
}
