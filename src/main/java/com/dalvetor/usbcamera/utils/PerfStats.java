/*
 * One-line performance figures for the file log: Java heap, native heap, the system's available
 * memory and the number of live threads.
 */
package com.dalvetor.usbcamera.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public final class PerfStats {

    private static final long MB = 1024L * 1024L;

    private PerfStats() {
    }

    public static String snapshot(Context context) {
        Runtime rt = Runtime.getRuntime();
        long heapUsed = (rt.totalMemory() - rt.freeMemory()) / MB;
        return "heap=" + heapUsed + "/" + (rt.maxMemory() / MB) + "MB"
                + " native=" + (Debug.getNativeHeapAllocatedSize() / MB) + "MB"
                + " avail=" + availableMemoryMb(context) + "MB"
                + " threads=" + Thread.activeCount();
    }

    /** The system's available memory in MB; 0 or less when it cannot be read. */
    public static long availableMemoryMb(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info.availMem / MB;
        } catch (Throwable t) {
            return -1;
        }
    }
}
