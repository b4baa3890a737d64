/*
 * Writes a message to the Android info log under the "Turtle" tag, but only while the enabled flag
 * is true.
 */
package com.torvelor.turtlewalksinphone;

import android.util.Log;

public class DebugLog {

    private static boolean enabled;

    public static final void log(String message) {
        if (enabled) {
            Log.i("Turtle", message);
        }
    }

}
