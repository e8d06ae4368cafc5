package com.calvotor.sxc.sxccommon;

/**
 * Logging helpers shared by the plug-ins. Each call hands on to android.util.Log.
 */
public class DebugUtil {

    public static class Log {

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void d(String tag, String msg, Throwable tr) {
            android.util.Log.d(tag, msg, tr);
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }
    }
}
