// Stand-in for the support library's NotificationCompat: its Builder hands each call on to
// android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        // small icon
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // title
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // text
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // content intent
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // ongoing
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        // builds the notification
        public Notification b() {
            return Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification();
        }
    }
}
