/*
 * Records how each process run ended in private SharedPreferences, so the next start can report
 * it. onProcessStart reads the stored exit state and heartbeat, builds a verdict string, then
 * overwrites both with running and the current time. heartbeat keeps refreshing the timestamp
 * while the process lives, and markCleanExit or markCrashExit stamp a final state. onProcessStart
 * has to run first in every process, because it is the only place that writes running. No method
 * lets an exception escape.
 */
package com.dalvetor.usbcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 进程存活心跳，用于【下次进程启动】向日志告知上次的退出性质。
 *
 * 覆盖 Java 侧无法捕获的场景：native 崩溃、系统杀进程时，
 * 只能靠"上次是否走到正常退出点 + 心跳是否刚停"这个时间线去反推。
 *
 * last_exit 取值语义：
 *  - running：进程活着（启动时写入）
 *  - clean：正常退出点 markCleanExit 写入
 *  - crash：Java 未捕获异常走 markCrashExit 写入
 *
 * 若下次启动时读到 last_exit=="running" 且心跳仍新鲜，说明上次进程是
 * 在工作途中突然消失的，多半为 native 崩溃/被系统强杀。
 */
public final class AppExitState {

    private static final String SP = "app_state";
    private static final String K_LAST_EXIT = "last_exit";
    private static final String K_HEARTBEAT = "heartbeat_ms";

    public static final String EXIT_RUNNING = "running";
    public static final String EXIT_CLEAN = "clean";
    public static final String EXIT_CRASH = "crash";

    /**
     * Applies only when last_exit is running. A heartbeat at most 60 s old gives the crash
     * verdict, and an older one gives killed. For example, a last heartbeat 45 s before this start
     * reports crash, and one 300 s before reports killed.
     */
    public static final long HEARTBEAT_STALE_MS = 60_000L;

    private AppExitState() {
    }

    public static String onProcessStart(Context context) {
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(SP, Context.MODE_PRIVATE);
            // A missing key defaults to clean, so a first install reports a normal exit. The 0
            // heartbeat default is read only when last_exit is running.
            String lastExit = sp.getString(K_LAST_EXIT, EXIT_CLEAN);
            long heartbeat = sp.getLong(K_HEARTBEAT, 0L);
            String verdict;
            if (EXIT_RUNNING.equals(lastExit)) {
                long age = System.currentTimeMillis() - heartbeat;
                verdict = age <= HEARTBEAT_STALE_MS
                        ? "上次疑似【崩溃】(crash): 退出前心跳距今仅 " + (age / 1000) + "s，说明进程还在工作就突然消失（多为 native 崩溃/被系统强杀）"
                        : "上次为【被系统回收/后台被杀】(killed): 退出前心跳已停止 " + (age / 1000) + "s，非崩溃";
            } else if (EXIT_CRASH.equals(lastExit)) {
                verdict = "上次为【Java 崩溃】(crash)";
            } else {
                verdict = "上次为【正常退出】(clean)";
            }
            // The verdict is built from the old values before they are replaced. The write uses
            // apply(), so it is asynchronous.
            sp.edit()
                    .putString(K_LAST_EXIT, EXIT_RUNNING)
                    .putLong(K_HEARTBEAT, System.currentTimeMillis())
                    .apply();
            return verdict;
        } catch (Throwable t) {
            return "exit state unavailable: " + t.getClass().getSimpleName();
        }
    }

    /**
     * Updates only the timestamp. It must be called more often than every 60 s, or a sudden death
     * looks like an idle kill.
     */
    public static void heartbeat(Context context) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(SP, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(K_HEARTBEAT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    public static void markCleanExit(Context context) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(SP, Context.MODE_PRIVATE)
                    .edit()
                    .putString(K_LAST_EXIT, EXIT_CLEAN)
                    .putLong(K_HEARTBEAT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The next start reports a Java crash whatever the heartbeat age, because only the running
     * state checks age.
     */
    public static void markCrashExit(Context context) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(SP, Context.MODE_PRIVATE)
                    .edit()
                    .putString(K_LAST_EXIT, EXIT_CRASH)
                    .putLong(K_HEARTBEAT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }
}
