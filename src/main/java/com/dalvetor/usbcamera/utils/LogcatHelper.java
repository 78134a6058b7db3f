/*
 * Reads this process's recent logcat lines for the on-screen log text.
 */
package com.dalvetor.usbcamera.utils;

import android.os.Process;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class LogcatHelper {

    private static final int MAX_LINES = 50;

    private LogcatHelper() {
    }

    /**
     * Runs logcat in dump mode (-d), so it exits once the log is printed. It uses time format,
     * takes the last 50 lines and keeps this process's id only, then copies the output line by
     * line.
     */
    public static String getLogText() {
        StringBuilder sb = new StringBuilder();
        try {
            java.lang.Process p = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-d", "-v", "time", "-t", String.valueOf(MAX_LINES), "--pid=" + Process.myPid()});
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            // Lines read before a failure stay in front of this message.
            sb.append("logcat unavailable: ").append(e.getMessage());
        }
        return sb.toString();
    }
}
