/*
 * Builds and posts app notifications. createActivityPendingIntent wraps an activity intent,
 * buildNotification makes a builder with that intent as its tap action, showNotification posts it
 * under an id, and cancelNotification removes it by the same id. On Android 8 and later,
 * showNotification first registers the "ru_yell" channel and assigns it to the builder.
 */
package com.evrevo.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evrevo.yell.R;

public class NotificationHelper {

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT: an earlier PendingIntent for an equal intent is
     * cancelled and replaced, so older notifications holding it stop working. Android 12 also asks
     * whether it may be changed.
     */
    public static PendingIntent createActivityPendingIntent(final Context context, final Intent notificationIntent) {
        return PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static NotificationCompat.Builder buildNotification(final Context context, final String title,
                                         final String message, final PendingIntent intent, boolean autocancel) {
        // BigTextStyle lets the full message expand beyond one line; autocancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ru_yell_ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(autocancel);

        // Without an intent, tapping the notification opens nothing.
        if (intent != null) {
            builder.setContentIntent(intent);
        }

        if (autocancel) {
            builder.setDefaults(1);
        }

        return builder;
    }

    public static void cancelNotification(final Context context, final int notificationId) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    public static void showNotification(final Context context, final int notificationId, NotificationCompat.Builder builder) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // From Android 8 a notification shows only in a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling this on every show does no harm, since creating a channel that already
                // exists only updates its name.
                notificationManager.createNotificationChannel(new NotificationChannel("ru_yell",
                        context.getString(R.string.ru_yell_notifications), NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("ru_yell");
            }
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(notificationId, builder.build());
        }
    }

}
