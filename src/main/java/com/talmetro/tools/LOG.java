/*
 * Forwards each message to android.util.Log at the chosen level. The tag comes from the passed
 * class's simple name, so callers never build tags. The three-argument forms join their middle
 * string and the message as "tag: msg".
 */
package com.talmetro.tools;

import android.util.Log;

/**
 * Static logging forwarded to android.util.Log with the caller's simple class name as the tag. A
 * tag string given by the caller is put in front of the message.
 */
public class LOG {
    private static String sFileTitle;

    public static void setFileTitle(String title) {
        sFileTitle = title;
    }

    public static void d(Class<?> c, String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.d(c.getSimpleName(), String.valueOf(msg));
    }

    public static void d(Class<?> c, String tag, String msg) {
        Log.d(c.getSimpleName(), tag + ": " + msg);
    }

    public static void i(Class<?> c, String tag, String msg) {
        Log.i(c.getSimpleName(), tag + ": " + msg);
    }

    public static void w(Class<?> c, String msg) {
        Log.w(c.getSimpleName(), String.valueOf(msg));
    }

    public static void w(Class<?> c, String tag, String msg) {
        Log.w(c.getSimpleName(), tag + ": " + msg);
    }

    public static void e(Class<?> c, String msg) {
        Log.e(c.getSimpleName(), String.valueOf(msg));
    }

    public static void e(Class<?> c, String tag, String msg) {
        Log.e(c.getSimpleName(), tag + ": " + msg);
    }
}
