/*
 * Uploads one attendance check-in off the main thread and tells the user how it went. The runnable
 * sends the item through BeaconServiceHelper, stores it in the local database with its uploaded
 * and queued flags, and on a send result of 2 also adds an upload-queue entry that points at the
 * stored row. Both notifying branches use id 9920, so a new notification replaces an earlier one
 * with that id. A local "_checkinChange" broadcast goes out at the end of every run, whatever the
 * result.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.mycu.R;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

class AttendanceCheckInRunnable implements Runnable {
    final Context context;
    final AttendanceQueueItem item;
    final BeaconReceiver receiver;
    /**
     * Context and item must be non-null; run casts the application context to cmApp and reads the
     * item's fields.
     */
    AttendanceCheckInRunnable(final BeaconReceiver receiver,@NonNull final Context context, @NonNull final AttendanceQueueItem item){
        super();
        this.receiver = receiver;
        this.context = context;
        this.item = item;
    }

    @Override
    public void run() {
        cmApp application = (cmApp)context.getApplicationContext();
        boolean success = false;
        boolean queue = false;
        // Only a result of 1 counts as an upload; 2 selects the queue branch below.
        byte sendResult = BeaconServiceHelper.sendCheckInOutServicePayload(context, item);
        success = sendResult == 1;
        // Any result other than 1 marks the item as queued, but only a result of 2 adds a queue
        // entry or shows a notification.
        if(!success)queue = true;
        item.setWasQueued(queue);
        item.setUploaded(success);
        // The returned row id ties the queue entry to this stored item and is narrowed to int when
        // that entry is built.
        long id = application.dh.insertAttendanceQueueItem(item);

        int queueInsertResultCode = -1;
        Intent intentOpen = BeaconHelper.getBeaconIntent(context);
        // The request code matches the notification id. FLAG_ONE_SHOT lets the pending intent be
        // sent once, and FLAG_IMMUTABLE stops a sender from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                9920,
                intentOpen,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // For example, a description of "Lecture" and a title of "Maths 101" give "Lecture - Maths
        // 101".
        String title = item.getCalendarDescription()+" - "+item.getCalendarTitle();
        if(success){
            Notification notification = BeaconHelper.createBasicNotification(application,pendingIntent,title,
                    DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}",
                            item,application),null);

            NotificationManagerCompat.from(context).notify(9920,notification);
        }else if(sendResult == 2){
            // queue the check-in so it can be uploaded later
            QueueItem queueItem = new QueueItem(1, (int)id, System.currentTimeMillis());
            // A negative insert result gives code 0, which picks the error title and text.
            // Otherwise the code is 1, and the event title is shown with the will-upload-later
            // message.
            queueInsertResultCode = (application.dh.insertQueueItem(queueItem) < 0) ? 0 : 1;
            Notification notification = BeaconHelper.createBasicNotification(application,pendingIntent,
                    queueInsertResultCode == 0 ? "Could not check in" : title,
                    queueInsertResultCode == 0 ?
                            "You could not be checked in to this class due to an error. Please try again later.":
                            DataHelper.getDatabaseString(context.getString(R.string.lp_youAreCheckedIn_butWillUploadLater)),null);

            NotificationManagerCompat.from(context).notify(9920,notification);
        }



        //broadcast that the check-in state has changed
        Intent checkinChange = new Intent("_checkinChange");
        // Sent even when nothing was notified, so listeners refresh after every attempt.
        LocalBroadcastManager.getInstance(context).sendBroadcast(checkinChange);
    }


}
