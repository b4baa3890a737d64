/*
 * One listed app keyed by an index that picks its drawable and, in MoreAppsHelper, its packages
 * and texts; the helper also stores its install flag and view here.
 */
package com.torvelor.turtlewalksinphone.moreapps;

import android.content.Context;

public class MoreAppEntry {
    public MoreAppEntry(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    /**
     * getIdentifier returns 0 when no drawable named apps_ plus the index exists.
     */
    public int getIconResId(Context ctx){
        return ctx.getResources().getIdentifier("apps_" + iconIndex, "drawable", ctx.getPackageName());
    }

    int iconIndex;
    int viewId;
    boolean installed;
}
