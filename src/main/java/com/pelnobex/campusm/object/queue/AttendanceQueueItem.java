/*
 * Builds one ContentValues map keyed by the attendance table's column names. DataHelper inserts it
 * as is, and BeaconServiceHelper turns its non-null entries into form fields. The setters change
 * only this map; a row already inserted is not updated by them.
 */
package com.pelnobex.campusm.object.queue;

import android.content.ContentValues;

/** One check-in; its values by name are both the attendance table's row and the payload sent. */
public class AttendanceQueueItem {
    /**
     * Public and mutable: anything put here is inserted and sent along with the constructor's
     * values.
     */
    public final ContentValues values = new ContentValues();

    public AttendanceQueueItem(int profileId, String personId, String orgCode, int checkInType, long time, int source,
                               String locCode, String deviceToken, double latitude, double longitude, String eventRef,
                               long coverageStart, long coverageEnd, String calendarTitle, boolean uploaded, boolean checkIn,
                               long expires, int accuracy, String place, String calendarDescription, long startTime,
                               long endTime, boolean wasQueued, int attempts, String message){
        values.put("profileId", profileId);
        values.put("personId", personId);
        values.put("orgCode", orgCode);
        values.put("checkInType", checkInType);
        values.put("time", time);
        values.put("source", source);
        values.put("locCode", locCode);
        values.put("deviceToken", deviceToken);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("eventRef", eventRef);
        values.put("coverageStart", coverageStart);
        values.put("coverageEnd", coverageEnd);
        values.put("calendarTitle", calendarTitle);
        // SQLite stores booleans as 1 or 0, while getAsString sends them as true or false.
        values.put("uploaded", uploaded);
        values.put("checkIn", checkIn);
        values.put("expires", expires);
        values.put("accuracy", accuracy);
        values.put("place", place);
        values.put("calendarDescription", calendarDescription);
        // startTime and endTime are always put here; DataHelper.getATMString relies on this when
        // it unboxes them.
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("wasQueued", wasQueued);
        values.put("attempts", attempts);
        values.put("message", message);
    }

    public void setUploaded(boolean uploaded){ values.put("uploaded", uploaded); }
    public void setWasQueued(boolean wasQueued){ values.put("wasQueued", wasQueued); }
    public String getCalendarDescription(){ return values.getAsString("calendarDescription"); }
    public String getCalendarTitle(){ return values.getAsString("calendarTitle"); }
}
