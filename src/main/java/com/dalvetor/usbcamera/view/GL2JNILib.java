/*
 * Declares static native functions for initializing, stepping, drawing line strips and clearing,
 * all bound to a native library.
 */
package com.dalvetor.usbcamera.view;

public class GL2JNILib {
    static {
        // Runs once when the class is first initialized, before any native method can be called.
        System.loadLibrary("native-lib");
    }

    public static native void init(int surfaceWidth, int surfaceHeight, int viewWidth, int viewHeight);
    public static native void step(int step);

    public static native void drawLines(float[] xs, float[] ys, int count, float width, int color, float tipLength);
    public static native void clear();
}
