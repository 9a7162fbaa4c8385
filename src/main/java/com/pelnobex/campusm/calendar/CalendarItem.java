/*
 * Holds one calendar row. DataHelper.getCalendarItemFromEventRef builds it from the calendar
 * table's columns in their declared order.
 */
package com.pelnobex.campusm.calendar;

import java.util.Date;

public class CalendarItem {
    private final String eventRef, locCode, desc1;
    /**
     * Both dates are built from stored epoch milliseconds and are returned as held.
     */
    private final Date start, end;

    public CalendarItem(String eventRef, String locCode, Date start, Date end, String desc1){
        this.eventRef = eventRef;
        this.locCode = locCode;
        this.start = start;
        this.end = end;
        this.desc1 = desc1;
    }

    public String getEventRef(){ return eventRef; }
    public String getLocCode(){ return locCode; }
    public Date getStart(){ return start; }
    public Date getEnd(){ return end; }
    public String getDesc1(){ return desc1; }
}
