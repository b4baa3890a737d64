/*
 * Reads and writes the app's persistent settings in one private SharedPreferences file, with a
 * static getter and setter per key. Each setter opens an editor, puts a single value and calls
 * commit. Each getter supplies its own default for a key that was never written. A few flags have
 * only a one-way setter, and the timestamp setters store System.currentTimeMillis(). nextTipIndex
 * both reads and advances a stored counter in one call.
 */
package com.torvelor.turtlewalksinphone;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * Stores the value as given, with no range check; getDelay returns 0 until this has been
     * called.
     */
    public static final void setDelay(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putInt("turtlewalksinphone.delay", value);
        // commit writes synchronously before returning and its boolean result is not read; every
        // setter in this class follows the same pattern.
        editor.commit();
    }

    public static final int getDelay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getInt("turtlewalksinphone.delay", 0);
    }

    /**
     * Uses its own key, separate from the one behind setDelay, so the custom delay and the chosen
     * delay are stored independently.
     */
    public static final void setCustomDelay(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putInt("turtlewalksinphone.delay.custom", value);
        editor.commit();
    }


    public static final int getCustomDelay(Context context) {
        // default is 15
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getInt("turtlewalksinphone.delay.custom", 15);
    }


    /**
     * Only ever writes true; nothing in this class clears the rated flag again.
     */
    public static final void setRated(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putBoolean("turtlewalksinphone.rated", true);
        editor.commit();
    }

    public static final boolean isRated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("turtlewalksinphone.rated", false);
    }

    /**
     * Records the time of the call in milliseconds; getRatedTime returns 0 when it was never
     * called, so the current time minus that value is the full time since the epoch.
     */
    public static final void setRatedTime(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putLong("turtlewalksinphone.rated.time", System.currentTimeMillis());
        editor.commit();
    }

    public static final long getRatedTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getLong("turtlewalksinphone.rated.time", 0);
    }

    public static final void setTransparentIcon(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putBoolean("turtlewalksinphone.transparent.icon", value);
        editor.commit();
    }

    public static final boolean isTransparentIcon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("turtlewalksinphone.transparent.icon", false);
    }

    /**
     * WearMessageListenerService reads this and forwards it to TurtleService as the
     * bundle.turtle_edge extra; getEdge returns 0 when it was never set.
     */
    public static final void setEdge(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putInt("turtlewalksinphone.edge", value);
        editor.commit();
    }

    public static final int getEdge(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getInt("turtlewalksinphone.edge", 0);
    }

    /**
     * A one-way flag like the rated one: it can be set to true but not cleared through this class.
     */
    public static final void setRunsAtLeastOnce(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putBoolean("turtlewalksinphone.runs.at.least.once", true);
        editor.commit();
    }

    public static final boolean hasRunAtLeastOnce(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("turtlewalksinphone.runs.at.least.once", false);
    }

    /**
     * WearMessageListenerService sets this to true right after it starts TurtleService from a
     * watch message.
     */
    public static final void setPressedStart(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putBoolean("turtlewalksinphone.pressed_start", value);
        editor.commit();
    }

    public static final boolean isPressedStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("turtlewalksinphone.pressed_start", false);
    }

    // returns the current tip index and stores the next one, wrapping at count
    public static final int nextTipIndex(Context context, int count) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        int counter = prefs.getInt("turtlewalksinphone.tip.counter", 0);
        int next;
        // With count 3, a stored 0 or 1 advances by one and a stored 2 wraps to 0, so successive
        // calls return 0, 1, 2, 0. A count of 1 or less always stores 0. A stored value left over
        // from a larger count, say 4 with count 3, is still returned once while 0 is stored.
        if (counter + 1 <= count - 1) {
            next = counter + 1;
        } else {
            next = 0;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("turtlewalksinphone.tip.counter", next);
        editor.commit();
        // Returns the value read before the write, not the one just stored.
        return counter;
    }

    /**
     * Defaults to 10 when unset, whereas TurtleService falls back to 0 when its start intent has
     * no size extra.
     */
    public static final int getTurtleSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getInt("turtlewalksinphone.turtlesize", 10);
    }

    public static final void setTurtleSize(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putInt("turtlewalksinphone.turtlesize", value);
        editor.commit();
    }

    public static final long getOtherGamesRotationTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        // MIN_VALUE marks "never rotated"; the caller then starts the rotation clock at the current
        // time.
        return prefs.getLong("turtlewalksinphone.othergamesrotationtime", Long.MIN_VALUE);
    }

    /**
     * Stores the current time, which replaces the MIN_VALUE marker returned before the first call.
     */
    public static final void markOtherGamesRotation(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putLong("turtlewalksinphone.othergamesrotationtime", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * A plain stored index with default 0; no wrapping or range check happens here.
     */
    public static final int getOtherGamesRotationIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getInt("turtlewalksinphone.othergamesrotationindex", 0);
    }

    public static final void setOtherGamesRotationIndex(Context context, int index) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putInt("turtlewalksinphone.othergamesrotationindex", index);
        editor.commit();
    }

    /**
     * Writes false because the key records whether the first run is still pending;
     * isFirstTimeAppRun reads true until this has been called.
     */
    public static final void setFirstTimeAppRunDone(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putBoolean("turtlewalksinphone.firstTimeAppRun", false);
        editor.commit();
    }

    public static final boolean isFirstTimeAppRun(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE);
        return prefs.getBoolean("turtlewalksinphone.firstTimeAppRun", true);
    }

    /**
     * Returns 0 until markRemoveAdsDialogShown has stored a time.
     */
    public static final long getLastRemoveAdsDialogTime(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("turtlewalksinphone.shared.name",
                Context.MODE_PRIVATE);
        return prefs.getLong("turtlewalksinphone.lastTimeRemoveAdsDialog", 0);
    }

    public static final void markRemoveAdsDialogShown(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "turtlewalksinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putLong("turtlewalksinphone.lastTimeRemoveAdsDialog", System
                .currentTimeMillis());
        editor.commit();
    }

}
