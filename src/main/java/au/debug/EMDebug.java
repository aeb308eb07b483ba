package au.debug;

import android.util.Log;

/**
 * Logging shortcuts through android.util.Log: error, warning, info and assert level.
 */
public class EMDebug {

    public static void _E(String tag, String message) {
        Log.e(tag, message);
    }

    public static void _W(String tag, String message) {
        Log.w(tag, message);
    }

    public static void _I(String tag, String message) {
        Log.i(tag, message);
    }

    public static void _A(String tag, String message) {
        Log.println(Log.ASSERT, tag, message);
    }
}
