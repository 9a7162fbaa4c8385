/*
 * Parses the server's zone-less timestamps as times in the device's default time zone, and turns
 * format errors into IllegalArgumentException.
 */
package com.pelnobex.campusm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {
    /** Reads the campus server's timestamps, such as 2026-12-16T09:30:00. */
    public static Calendar getCalFromString(String text){
        Calendar calendar = Calendar.getInstance();
        try{
            // parse reads from the start and ignores any trailing text, so a trailing Z or offset
            // is dropped rather than applied.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(text));
        }catch (ParseException e){ throw new IllegalArgumentException(text, e); }
        return calendar;
    }
}
