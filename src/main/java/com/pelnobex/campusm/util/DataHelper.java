/*
 * Holds the app's tables (calendar, location, attendance, queue, lastDownload and strings), all
 * created together at version 1. Reads turn rows into a CalendarItem or a column map, and writes
 * insert through ContentValues. The static getATMString methods fill notification templates from a
 * calendar or attendance item. getDatabaseString works only after a DataHelper exists; cmApp makes
 * one in onCreate.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;

/** The app's database; the last one opened serves getDatabaseString. */
public class DataHelper extends SQLiteOpenHelper {
    private static DataHelper instance;

    public DataHelper(Context context){
        super(context, "campusm.db", null, 1);
        instance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE calendar(eventRef TEXT PRIMARY KEY, locCode TEXT, startTime INTEGER, endTime INTEGER, desc1 TEXT)");
        db.execSQL("CREATE TABLE location(profileId INTEGER, locRef TEXT, desc TEXT, latitude REAL, longitude REAL)");
        // The attendance columns have no declared type, so each keeps the type it was inserted
        // with; their names match the keys of AttendanceQueueItem.values.
        db.execSQL("CREATE TABLE attendance(_id INTEGER PRIMARY KEY, profileId, personId, orgCode, checkInType, time, source,"
                + " locCode, deviceToken, latitude, longitude, eventRef, coverageStart, coverageEnd, calendarTitle, uploaded,"
                + " checkIn, expires, accuracy, place, calendarDescription, startTime, endTime, wasQueued, attempts, message)");
        // itemId points at another table's _id, and type names that table (1 for attendance).
        db.execSQL("CREATE TABLE queue(_id INTEGER PRIMARY KEY, type INTEGER, itemId INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE lastDownload(profileId INTEGER, serverUpdated TEXT, downloaded TEXT, label TEXT)");
        db.execSQL("CREATE TABLE strings(text TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){ }

    public CalendarItem getCalendarItemFromEventRef(String eventRef){
        try(Cursor c = getReadableDatabase().rawQuery("SELECT * FROM calendar WHERE eventRef = ?", new String[]{eventRef})){
            // An unknown eventRef gives null.
            if(!c.moveToFirst()) return null;
            // SELECT * yields columns in CREATE TABLE order: eventRef, locCode, startTime,
            // endTime, desc1; the times are epoch milliseconds.
            return new CalendarItem(c.getString(0), c.getString(1), new Date(c.getLong(2)), new Date(c.getLong(3)), c.getString(4));
        }
    }

    /** The location's columns by name; empty when it is unknown. */
    public HashMap<String, Object> getLocationFromLocRef(int profileId, String locRef){
        HashMap<String, Object> location = new HashMap<>();
        try(Cursor c = getReadableDatabase().rawQuery("SELECT * FROM location WHERE profileId = ? AND locRef = ?",
                new String[]{String.valueOf(profileId), locRef})){
            // Only the first matching row is read, and every column comes back through getString,
            // so latitude, longitude and profileId arrive as strings.
            if(c.moveToFirst()) for(int i = 0; i < c.getColumnCount(); i++) location.put(c.getColumnName(i), c.getString(i));
        }
        return location;
    }

    public void insertLocations(int profileId, JSONArray positions) throws JSONException {
        // Replaces rather than merges: all of this profile's rows are deleted first. A position
        // missing any of the four keys throws JSONException after the delete, leaving only the
        // positions before it.
        getWritableDatabase().delete("location", "profileId = ?", new String[]{String.valueOf(profileId)});
        for(int i = 0; i < positions.length(); i++){
            JSONObject position = positions.getJSONObject(i);
            ContentValues v = new ContentValues();
            v.put("profileId", profileId);
            for(String key : new String[]{"locRef", "desc", "latitude", "longitude"}) v.put(key, position.getString(key));
            getWritableDatabase().insert("location", null, v);
        }
    }

    public long insertAttendanceQueueItem(AttendanceQueueItem item){
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert("attendance", null, item.values);
    }

    public long insertQueueItem(QueueItem item){
        ContentValues v = new ContentValues();
        v.put("type", item.type);
        v.put("itemId", item.itemId);
        v.put("time", item.time);
        return getWritableDatabase().insert("queue", null, v);
    }

    public void insertLastDownload(int profileId, String serverUpdated, String downloaded, String label){
        ContentValues v = new ContentValues();
        v.put("profileId", profileId);
        v.put("serverUpdated", serverUpdated);
        v.put("downloaded", downloaded);
        v.put("label", label);
        // Appends a row on every call; earlier rows with the same label are kept.
        getWritableDatabase().insert("lastDownload", null, v);
    }

    public static String getATMString(String template, CalendarItem item, cmApp app){
        // Only {className} is filled, from the item's desc1.
        return template.replace("{className}", item.getDesc1());
    }

    public static String getATMString(String template, AttendanceQueueItem item, cmApp app){
        // Uses the device's time format, so 14:05 shows as 2:05 PM where the 12-hour clock is set.
        java.text.DateFormat format = DateFormat.getTimeFormat(app);
        String place = item.values.getAsString("place");
        // Every occurrence of each placeholder is replaced, and a null place becomes empty:
        // "{startTime}-{endTime} {place}" with place null gives the two times, a dash and a
        // trailing space.
        return template.replace("{startTime}", format.format(new Date(item.values.getAsLong("startTime"))))
                .replace("{endTime}", format.format(new Date(item.values.getAsLong("endTime"))))
                .replace("{place}", place == null ? "" : place);
    }

    /** The text stored for this text, such as a translation, else the text itself. */
    public static String getDatabaseString(String text){
        try(Cursor c = instance.getReadableDatabase().rawQuery("SELECT value FROM strings WHERE text = ?", new String[]{text})){
            return c.moveToFirst() ? c.getString(0) : text;
        }
    }
}
