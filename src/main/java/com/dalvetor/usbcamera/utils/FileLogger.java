/*
 * The app's file log: one instance per process, appending timestamped lines to logs/app.log under
 * the app's external files directory (its internal files directory when there is none). log
 * queues the line for one background writer thread; logSync hands it to the same thread and waits
 * until it is written, so lines keep their order; note records an operation the user made.
 */
package com.dalvetor.usbcamera.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileLogger {

    private static FileLogger sInstance;

    private final File mFile;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FileLogger");
        t.setDaemon(true);
        return t;
    });

    private FileLogger(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        mFile = new File(new File(base, "logs"), "app.log");
    }

    public static synchronized FileLogger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FileLogger(context.getApplicationContext());
        }
        return sInstance;
    }

    public void log(String tag, String msg) {
        final String line = format(tag, msg);
        mWriter.execute(() -> append(line));
    }

    public void logSync(String tag, String msg) {
        final String line = format(tag, msg);
        try {
            mWriter.submit(() -> append(line)).get();
        } catch (Exception e) {
            append(line);
        }
    }

    public void note(String msg) {
        log("NOTE", msg);
    }

    private static String format(String tag, String msg) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " [" + tag + "] " + msg + "\n";
    }

    private synchronized void append(String line) {
        File dir = mFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(mFile, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.w("FileLogger", "write log failed: " + e);
        }
    }
}
