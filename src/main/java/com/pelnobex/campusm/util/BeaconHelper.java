/*
 * Supplies the intent that opens FragmentHolder and builds notifications on the high-importance
 * attendance channel. The channel is created on every call, so it exists before the builder uses
 * it.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

public class BeaconHelper {
    private static final String CHANNEL = "attendance";

    public static Intent getBeaconIntent(Context context){
        // An activity started from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        return new Intent(context, FragmentHolder.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Notification createBasicNotification(cmApp app, PendingIntent intent, String title, String body, Bitmap largeIcon){
        // Creating a channel that already exists does not change its importance, so repeating the
        // call is harmless; NotificationChannel needs API 26 or later.
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Attendance", NotificationManager.IMPORTANCE_HIGH));
        return new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(largeIcon)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
    }
}
