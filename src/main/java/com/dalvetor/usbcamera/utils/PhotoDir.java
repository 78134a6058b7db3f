/*
 * The photo folder: Pictures/vsky/photo in shared storage, used while a probe file can be written
 * there, else vsky/photo under the app's own Pictures folder. The chosen folder is kept for the
 * process; refresh probes again, forceFallback leaves the shared folder for the rest of the run.
 */
package com.dalvetor.usbcamera.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PhotoDir {

    private static final String SUB_DIR = "vsky/photo";

    private static volatile File sDir;
    private static volatile boolean sPrimaryUsable;

    private PhotoDir() {
    }

    public static synchronized File refresh(Context context) {
        File primary = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SUB_DIR);
        sPrimaryUsable = isWritable(primary);
        sDir = sPrimaryUsable ? primary : fallback(context);
        return sDir;
    }

    public static File resolve(Context context) {
        File dir = sDir;
        return dir != null ? dir : refresh(context);
    }

    /** The folder to write a capture into, made if it went away; null when none can be written. */
    public static File ensureForCapture(Context context) {
        File dir = resolve(context);
        if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
            return dir;
        }
        return refresh(context);
    }

    public static synchronized File forceFallback(Context context) {
        sPrimaryUsable = false;
        sDir = fallback(context);
        return sDir;
    }

    public static boolean isPrimaryUsable() {
        return sPrimaryUsable;
    }

    public static boolean isReady() {
        return sDir != null;
    }

    public static void prewarmWrite(File dir) throws IOException {
        File probe = new File(dir, ".prewarm");
        try (FileOutputStream out = new FileOutputStream(probe)) {
            out.write(0);
        }
        probe.delete();
    }

    private static File fallback(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            base = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        File dir = new File(base, SUB_DIR);
        return isWritable(dir) ? dir : null;
    }

    private static boolean isWritable(File dir) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            prewarmWrite(dir);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
