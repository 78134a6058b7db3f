/*
 * Writes a one-line snapshot of the system crash and ANR directories to the log under the EVIDENCE
 * tag. For each of three fixed directories it records absent, no-permission, or a file count. It
 * also collects names and modification times of files changed in the last 7 days. The scanned
 * directories are only read, and the context is used only to reach FileLogger.
 */
package com.dalvetor.usbcamera.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 只读地"取证"系统留下的崩溃/ANR 痕迹：扫描 tombstones / anr / dropbox 三个
 * 日志目录的文件数量与最近 7 天内修改过的文件，写入 [EVIDENCE] 前缀日志。
 * 目录不存在或无读权限时只记录对应状态。
 */
public final class CrashEvidence {

    private static final String[] DIRS = new String[] {
            "/data/tombstones",
            "/data/anr",
            "/data/system/dropbox",
    };

    private CrashEvidence() {}

    public static void collect(Context context) {
        try {
            StringBuilder sb = new StringBuilder();
            List<String> notables = new ArrayList<>();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (String dirPath : DIRS) {
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    sb.append(dirPath).append("=absent ");
                    continue;
                }
                // A directory that exists but cannot be read or listed is reported as
                // no-permission.
                File[] files = dir.canRead() ? dir.listFiles() : null;
                if (files == null) {
                    sb.append(dirPath).append("=no-permission ");
                    continue;
                }
                int count = files.length;
                sb.append(dirPath).append("=").append(count).append("files ");
                for (File f : files) {
                    // 7 days is 604,800,000 ms, measured against each file's lastModified.
                    if (f.isFile() && System.currentTimeMillis() - f.lastModified() < 7L * 24 * 3600 * 1000L) {
                        notables.add(f.getName() + "@" + fmt.format(new Date(f.lastModified())));
                        // The break exits only the inner loop, once 11 names are held. Each later
                        // directory with a recent file still adds one more name.
                        if (notables.size() > 10) break;
                    }
                }
            }
            String summary = "crash/anr evidence: " + sb.toString()
                    + " | recent7d=" + notables;
            FileLogger.getInstance(context).logSync("EVIDENCE", summary);
        } catch (Throwable t) {
            // A failure in this fallback logging is also swallowed, so collect never throws.
            try {
                FileLogger.getInstance(context).logSync("EVIDENCE",
                        "collect failed: " + t.getClass().getSimpleName());
            } catch (Throwable ignored) {
            }
        }
    }
}
