/*
 * The application: the first code of every process. It reports how the last run ended, collects
 * the system's crash evidence, and marks a Java crash before the handler that was there takes it.
 */
package com.dalvetor.usbcamera;

import android.app.Application;

import com.dalvetor.usbcamera.utils.AppExitState;
import com.dalvetor.usbcamera.utils.CrashEvidence;
import com.dalvetor.usbcamera.utils.FileLogger;

public class UsbCameraApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // onProcessStart reads how the last run ended before it marks this one as running.
        String lastExit = AppExitState.onProcessStart(this);
        FileLogger.getInstance(this).log("APP", "process start, " + lastExit);
        CrashEvidence.collect(this);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            AppExitState.markCrashExit(this);
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }
}
