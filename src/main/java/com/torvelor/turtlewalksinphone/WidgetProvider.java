/*
 * Gives every widget instance the appwidget layout, with its image view set to open
 * LoadingActivity when tapped.
 */
package com.torvelor.turtlewalksinphone;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // Every widget uses request code 0 and the same intent, so all of them get the same
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, new Intent(context, LoadingActivity.class), 0);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            remoteViews.setOnClickPendingIntent(R.id.iv_widget, pendingIntent);
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
    }
}
