/*
 * Plain data holder for one row of the list built by MoreAppsHelper.getAppInfos: icon resource,
 * title, description and two package names, which are null for the closing entry.
 */
package com.torvelor.turtlewalksinphone.moreapps;

public class AppInfo {
    public AppInfo(int iconResId, String title, String description, String packageName, String altPackageName) {
        this.packageName = packageName;
        this.altPackageName = altPackageName;
        this.iconResId = iconResId;
        this.title = title;
        this.description = description;
    }

    public int iconResId;
    public String description;
    public String title;
    public String packageName;
    public String altPackageName;
}
