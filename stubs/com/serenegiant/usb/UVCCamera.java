/*
 * Stand-in for the UVC camera library's camera (a device library that no registry serves; the
 * real one streams frames from the USB device through native code). This one keeps what the app
 * asks of a camera: the supported sizes (a default list, or the system property uvc.sizes as
 * "WxH,WxH,..."), the preview size and state, frozen or not, the device's register map, and the
 * current frame: the image file named by the system property uvc.frame, else a colour-bar test
 * pattern at the preview size. Frames come every FRAME_MS on the main thread while previewing.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UVCCamera {

    private static final String DEFAULT_SIZES =
            "640x480,1280x720,1920x1080,2592x1944,3264x2448,3840x2160,4160x3120,4608x3456";
    private static final long FRAME_MS = 100L;
    private static final int[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
            Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};

    private static volatile UVCCamera sOpened;

    private final UsbDevice mDevice;
    private final Map<Integer, Integer> mRegisters = new HashMap<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mWidth;
    private int mHeight;
    private CameraViewInterface mView;
    private boolean mFrozen;
    private long mFrames;

    private final Runnable mFrameTick = new Runnable() {
        @Override
        public void run() {
            if (mView == null) return;
            if (!mFrozen) {
                mFrames++;
                mView.onFrame();
            }
            mMain.postDelayed(this, FRAME_MS);
        }
    };

    UVCCamera(UsbDevice device) {
        mDevice = device;
        Size first = getSupportedSizeList().get(0);
        mWidth = first.width;
        mHeight = first.height;
        sOpened = this;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<Size> getSupportedSizeList() {
        List<Size> sizes = new ArrayList<>();
        for (String s : System.getProperty("uvc.sizes", DEFAULT_SIZES).split(",")) {
            String[] wh = s.trim().split("x");
            sizes.add(new Size(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
        }
        return sizes;
    }

    public void setPreviewSize(int width, int height) {
        for (Size s : getSupportedSizeList()) {
            if (s.width == width && s.height == height) {
                mWidth = width;
                mHeight = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }

    public int getPreviewWidth() {
        return mWidth;
    }

    public int getPreviewHeight() {
        return mHeight;
    }

    public void startPreview(CameraViewInterface view) {
        stopPreview();
        mView = view;
        mFrozen = false;
        view.onPreviewStarted(mWidth, mHeight);
        mMain.postDelayed(mFrameTick, FRAME_MS);
    }

    public void stopPreview() {
        mMain.removeCallbacks(mFrameTick);
        mView = null;
    }

    public boolean isPreviewing() {
        return mView != null;
    }

    public void setFrozen(boolean frozen) {
        mFrozen = frozen;
    }

    public boolean isFrozen() {
        return mFrozen;
    }

    public synchronized int getModelValue(int register) {
        Integer v = mRegisters.get(register);
        return v == null ? 0 : v;
    }

    public synchronized void setModelValue(int register, int value) {
        mRegisters.put(register, value);
    }

    /** The current frame, or null when the frame file given by uvc.frame cannot be read. */
    public Bitmap captureFrame() {
        String file = System.getProperty("uvc.frame");
        if (file != null) {
            return BitmapFactory.decodeFile(file);
        }
        Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        float barWidth = mWidth / (float) BARS.length;
        for (int i = 0; i < BARS.length; i++) {
            paint.setColor(BARS[i]);
            canvas.drawRect(i * barWidth, 0, (i + 1) * barWidth, mHeight, paint);
        }
        // A dark ramp down the picture, so that it is not mistaken for a flat grey frame.
        for (int y = 0; y < mHeight; y += 8) {
            paint.setColor(Color.argb(160 * y / mHeight, 0, 0, 0));
            canvas.drawRect(0, y, mWidth, y + 8, paint);
        }
        return frame;
    }

    public void close() {
        stopPreview();
        if (sOpened == this) sOpened = null;
    }

    public static String getStreamDiag() {
        UVCCamera c = sOpened;
        if (c == null) return "stream: no camera open";
        return "stream: " + c.mDevice.getDeviceName() + " " + c.mWidth + "x" + c.mHeight
                + " previewing=" + c.isPreviewing() + " frozen=" + c.mFrozen + " frames=" + c.mFrames;
    }
}
