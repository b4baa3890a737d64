/*
 * Starts the turtle overlay service when a paired wearable sends a message on the /button_pressed
 * path. On Android 6.0 and later, it first checks that the app may draw overlays and shows a toast
 * instead when it may not. The start intent carries zero delay values plus the icon, edge and size
 * settings from Preferences, and afterwards the pressed-start flag is stored.
 */
package com.torvelor.turtlewalksinphone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The path is matched ignoring case; any other path goes to the base listener.
        if (messageEvent.getPath().equalsIgnoreCase("/button_pressed")) {
            showTurtle();
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

    @TargetApi(23)
    private void showTurtle() {
        if (Build.VERSION.SDK_INT >= 23) {
            checkOverlayPermission();
        } else {
            startTurtleService();
        }

    }

    @TargetApi(23)
    private void checkOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.wearable_run_info, Toast.LENGTH_LONG).show();
        } else {
            startTurtleService();
        }
    }

    private void startTurtleService() {
        Intent intent = new Intent(this, TurtleService.class);
        intent.putExtra("bundle.delay.index", 0);
        intent.putExtra("bundle.delay.time", 0);
        intent.putExtra("bundle.transparent.icon", Preferences.isTransparentIcon(this));
        intent.putExtra("bundle.turtle_edge", Preferences.getEdge(this));
        intent.putExtra("bundle.turtle_size", Preferences.getTurtleSize(this));
        startService(intent);

        Preferences.setPressedStart(this, true);
    }


}
