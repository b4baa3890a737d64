/*
 * Shows a turtle overlay window above other apps and keeps the service in the foreground with an
 * ongoing notification while it is shown. onStartCommand copies the intent extras into fields and
 * posts message 1 (start) or 0 (stop) to a handler on a background HandlerThread. That handler
 * calls showNotification and showOverlay, or hideOverlay. The static overlayView is shared state:
 * null means no overlay exists, which gates both show methods so repeated starts add nothing.
 * onDestroy queues a hide and then quits the looper, in that order.
 */
package com.torvelor.turtlewalksinphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class TurtleService extends Service {

    /**
     * Static, so it outlives any single service instance; null means no overlay is currently
     * attached.
     */
    private static RelativeLayout overlayView = null;
    /**
     * The thread that added the overlay; hideOverlay clears the child views only when it runs on
     * this same thread or none is recorded.
     */
    private static Thread overlayThread = null;
    Notification notification = null;
    /**
     * Start parameters passed to FieldSurfaceView.setStartMode; they are replaced each time a
     * start intent carries extras.
     */
    private int delayIndex = 1;
    private int delayTime = 5;
    private boolean transparentIcon = false;
    private int turtleEdge = 0;
    private int turtleSize = 0;
    /**
     * When the last start intent set it, onStartCommand sends the stop message instead of the
     * start one.
     */
    private boolean stopService = false;

    FieldSurfaceView scanView;

    private MessageHandler handler;
    private Looper looper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler messages run on this thread's looper, so the overlay is shown and hidden off the
        // main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        looper = thread.getLooper();
        handler = new MessageHandler(looper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        DebugLog.log("Service: onDestroy()");
        // Message 0 makes the handler call hideOverlay on the looper thread before the quit posted
        // below runs.
        handler.sendEmptyMessage(0);
        // Queued after the hide request, so the looper thread ends once the overlay is gone.
        handler.post(new Runnable() {
            @Override
            public void run() {
                looper.quit();
            }
        });
        super.onDestroy();
    }

    /**
     * Synchronized with showOverlay on this instance, so a show and a hide never interleave on the
     * static fields.
     */
    public synchronized void hideOverlay() {
        if (overlayView != null) {

            scanView = overlayView.findViewById(R.id.view_Scan);
            // Stops the surface view's drawing before its window is removed.
            if (scanView != null) scanView.stopDrawing();

            if (overlayView.isShown()) {
                // From any thread other than the recorded one, the window is removed with its
                // children still attached.
                if (overlayThread != null) {
                    if (overlayThread == Thread.currentThread()) {
                        overlayView.removeAllViews();
                    }
                } else {
                    overlayView.removeAllViews();
                }

                // An exception from removeView is dropped, and the reference is cleared in either
                // case.
                try {
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlayView);
                } catch (Exception e) {
                    overlayView = null;
                }
            }
            // Cleared even when the view was not shown, so the next start message builds a fresh
            // overlay.
            overlayView = null;
        }
        overlayThread = null;
        // Leaves the foreground state and, because the argument is true, also removes the
        // notification posted by showNotification.
        stopForeground(true);
    }

    /**
     * Each missing key falls back to the field's initial value, so an extra absent from a later
     * intent resets that field instead of keeping the previous value.
     */
    private void readExtras(Bundle extras) {
        this.delayIndex = extras.getInt("bundle.delay.index", 1);
        this.delayTime = extras.getInt("bundle.delay.time", 5);
        this.transparentIcon = extras.getBoolean("bundle.transparent.icon", false);
        this.turtleEdge = extras.getInt("bundle.turtle_edge", 0);
        this.turtleSize = extras.getInt("bundle.turtle_size", 0);
        this.stopService = extras.getBoolean("bundle.stop_service", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an intent without extras leaves every field at
        // its previous value, including stopService.
        if (intent != null) {
            // read parameters from the start intent
            Bundle extras = intent.getExtras();
            if (extras != null) {
                readExtras(extras);
            }
        }

        DebugLog.log("Service: onStartCommand() mStopService=" + stopService);

        // A stop request returns START_NOT_STICKY so the system does not recreate the service for
        // it; a start returns START_STICKY.
        if (stopService) {
            DebugLog.log("Service: onStartCommand() send stop message result=" + handler
                    .sendEmptyMessage(0));
            return Service.START_NOT_STICKY;
        } else {
            DebugLog.log("Service: onStartCommand() send start message result=" + handler
                    .sendEmptyMessage(1));
            return Service.START_STICKY;
        }
    }

    private final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DebugLog.log("Service: handleMessage() msg=" + msg + " (" + (msg.what == 1 ? "start job" : "stop service"));
            // Only 1 starts; 0 and any other value hide the overlay.
            if (msg.what == 1) {
                showNotification();
                showOverlay();
            } else {
                hideOverlay();
            }
        }
    }

    private void showNotification() {
        // Runs before showOverlay in the handler, so on the first start overlayView is still null;
        // later starts with an overlay present leave the notification alone.
        if (overlayView == null) {
            // Android 8.0 and later need a real channel; on older versions NotificationCompat does
            // not use the id, so a fixed string is passed.
            String channelId = Build.VERSION.SDK_INT >= 26 ? createChannel() : "miscellaneous";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(transparentIcon ? R.drawable.transparent_icon : notificationIcon())
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.notification_msg));

            Intent notificationIntent = new Intent(this, LoadingActivity.class);

            notificationIntent.setAction("fix_turtle");

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            notificationIntent.putExtra("com.torvelor.loading.removeAnimal", true);

            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 for this
            // intent take the new extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            builder.setOngoing(true);
            notification = builder.build();

            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // Promotes the service to the foreground with id 128; stopForeground in hideOverlay
            // takes it down again.
            startForeground(128, notification);
            DebugLog.log("Starting notification=" + 128);
        }
    }

    /**
     * Recreating the existing "animal_channel" id on a later start leaves the one channel in place
     * rather than adding another.
     */
    private String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);

        String name = "Mouse Channel";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel("animal_channel", name, importance);

        mNotificationManager.createNotificationChannel(mChannel);


        return mChannel.getId();
    }

    private int notificationIcon() {
        // Uses the dedicated notification icon from Lollipop on and the launcher icon before it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable
                .icon_notification : R.mipmap.ic_launcher;
    }

    private synchronized void showOverlay() {
        if (overlayView == null) {
            // TYPE_APPLICATION_OVERLAY is the overlay type required from Android 8.0; older
            // versions use TYPE_SYSTEM_OVERLAY.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager
                    .LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager
                    .LayoutParams.TYPE_SYSTEM_OVERLAY;
            // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and key input pass through to
            // the apps underneath the full-screen window.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams
                            .FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // follow the orientation of the activity behind the overlay
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
            // create a root view for the overlay
            overlayView = (RelativeLayout) ((LayoutInflater)
                    getSystemService(Service.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.activity_turtle, null);

            scanView = overlayView.findViewById(R.id.view_Scan);

            // Configured from the fields set by readExtras before the window is added.
            scanView.setStartMode(delayIndex, delayTime);
            scanView.setTurtleEdge(turtleEdge);
            scanView.setTurtleSize(turtleSize);

            // add overlay
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlayView, params);

            // Recorded so hideOverlay can tell whether it runs on the thread that added the
            // overlay.
            overlayThread = Thread.currentThread();
        }
    }

}
