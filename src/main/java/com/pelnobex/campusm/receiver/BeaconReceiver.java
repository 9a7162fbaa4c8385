/*
 * Handles broadcasts from attendance notification actions. A check-in action looks up the calendar
 * event by its reference. If the check-in window has closed, it tells the user. Otherwise it
 * builds an AttendanceQueueItem from the event, the last known location and the app's identity
 * fields, then hands it to AttendanceCheckInRunnable on a new thread, so the upload runs apart
 * from onReceive. The not-now action only dismisses notification 9920, and the touchpoint action
 * opens FragmentHolder for a location reference. The remaining declared actions match none of the
 * branches.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

public class BeaconReceiver extends BroadcastReceiver {

    /**
     * Every action string is built from this prefix, so an intent must carry the full prefixed
     * value to match a branch.
     */
    public static final String BASE_PACKAGE = "com.pelnobex.campusm.mycu";
    public static final String ACTION_WAKEUP = BASE_PACKAGE + ".BEACON_WAKEUP";
    public static final String ACTION_CHECKIN = BASE_PACKAGE + ".ATTENDANCE_CHECKIN";
    public static final String ACTION_NOT_NOW = BASE_PACKAGE + ".ATTENDANCE_IGNORE";
    public static final String ACTION_NEVER = BASE_PACKAGE + ".ATTENDANCE_NEVER";
    public static final String ACTION_AUTO_SET_ON = BASE_PACKAGE + ".ATTENDANCE_AUTO_ON";
    public static final String ACTION_AUTO_SET_OFF = BASE_PACKAGE + ".ATTENDANCE_AUTO_OFF";
    public static final String ACTION_TOUCHPOINT = BASE_PACKAGE + ".TOUCHPOINT";
    public static final String EXTRA_EVENT_REF = "eventRef";
    public static final String EXTRA_LOC_REF = "locRef";

    public static final int NOTIFICATION_AUTO_CHECKIN = 2001;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent ==null)return;

        cmApp application = (cmApp)context.getApplicationContext();

        // The branches are separate if statements, but the action strings differ, so at most one
        // branch runs.
        String action = intent.getAction();
        //first deal with checkin/out

        if(action.equals(ACTION_CHECKIN)){
            String eventRef = null;
            // eventRef stays null when the intent has no extras or lacks the key; then only the
            // cancel below takes effect.
            if(intent.getExtras()!=null && intent.getExtras().containsKey(EXTRA_EVENT_REF)){
                eventRef = intent.getStringExtra(EXTRA_EVENT_REF);
            }
            // The prompt is dismissed before the lookup, so it goes away even when the reference
            // is missing or no event is found.
            NotificationManagerCompat.from(context).cancel(9920);
            if(eventRef!=null){
                CalendarItem item = application.dh.getCalendarItemFromEventRef(eventRef);
                if(item != null){

                    // Only the "desc" entry of this map is used, as the location description in
                    // the queued item.
                    HashMap<String, Object> locObj = application.dh.getLocationFromLocRef(application.profileId, item.getLocCode());
                    //need to check if the check-in window has closed
                    if(item.getEnd().getTime() - Long.parseLong(application.defaults.getProperty("attendanceEndPadding")) < System.currentTimeMillis()){
                        //check-in window is closed
                        String title = DataHelper.getATMString("Check-in window closed for  {className}",item,application);

                        String body = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed",item,application);

                        Intent intent2 = BeaconHelper.getBeaconIntent(context);

                        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                9920,
                                intent2,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                        // Uses id 9920, so this notice replaces any notification already shown
                        // with that id.
                        Notification notification = BeaconHelper.createBasicNotification(application,pendingIntent,title,body,null);

                        NotificationManagerCompat.from(context).notify(9920,notification);
                    }else{
                        // When no current location is known, the item carries 0,0 with an accuracy
                        // of -1.
                        double latitude =0d;
                        double longitude = 0d;
                        int accuracy = -1;
                        if(cmApp.currentLocation!=null){
                            latitude = cmApp.currentLocation.getLatitude();
                            longitude = cmApp.currentLocation.getLongitude();
                            accuracy = (int)cmApp.currentLocation.getAccuracy();
                        }
                        // If the start or end cannot be read, the exception is printed and the
                        // missing times stay 0.
                        long covStart = 0l;
                        long covEnd = 0l;
                        try{
                            covStart = item.getStart().getTime();
                            covEnd = item.getEnd().getTime();
                        }catch (Exception e){ e.printStackTrace(); }

                        // The arguments are positional and must follow the constructor's order.
                        // The start, end and desc1 values each appear more than once.
                        AttendanceQueueItem attendanceQueueItem = new AttendanceQueueItem(application.profileId,
                                application.personId,
                                application.getOrgCode(application),
                                1,
                                System.currentTimeMillis(),
                                2,
                                item.getLocCode(),
                                application.deviceToken,
                                latitude,
                                longitude,
                                item.getEventRef(),
                                covStart,
                                covEnd,
                                item.getDesc1(),
                                false,
                                true,
                                covEnd,
                                accuracy,
                                (String)locObj.get("desc"),
                                item.getDesc1(),
                                covStart,
                                covEnd, false, 0, "");

                        // Each check-in gets its own thread, and onReceive returns without waiting
                        // for the upload.
                        new Thread(new AttendanceCheckInRunnable(this, context, attendanceQueueItem)).start();
                    }
                }
            }
        }
        if(action.equals(ACTION_NOT_NOW)){
            NotificationManagerCompat.from(context).cancel(9920);
        }

        if(action.equals(ACTION_TOUCHPOINT)){
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing FragmentHolder. The
            // location reference is null if the extra is absent.
            Intent intentOpen = new Intent(context, FragmentHolder.class);
            intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentOpen.putExtra("_launchLocref", intent.getStringExtra(EXTRA_LOC_REF));
            context.startActivity(intentOpen);
        }

    }




}
