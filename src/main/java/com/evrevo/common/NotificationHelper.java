package com.evrevo.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ab;

import com.evrevo.yell.R;

public class NotificationHelper {

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT: an earlier PendingIntent for an equal intent is
     * cancelled and replaced, so older notifications holding it stop working.
     */
    public static PendingIntent createActivityPendingIntent(final Context context, final Intent notificationIntent) {
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static ab.d buildNotification(final Context context, final String title,
                                         final String message, final PendingIntent intent, boolean autocancel) {
        ab.d builder = new ab.d(context)
                .a(R.drawable.ru_yell_ic_notification)
                .a(title)
                .b(message)
                .a(new ab.c().a(message))
                .a(true);

        if (intent != null) {
            builder.a(intent);
        }

        // Only applied when requested.
        if (autocancel) {
            builder.b(1);
        }

        return builder;
    }

    public static void cancelNotification(final Context context, final int notificationId) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager makes this a silent no-op, as in showNotification.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    public static void showNotification(final Context context, final int notificationId, ab.d builder) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.a());
        }
    }

}
