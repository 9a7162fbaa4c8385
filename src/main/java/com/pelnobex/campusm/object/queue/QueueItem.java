/*
 * Holds one row of the queue table; when type is 1, itemId is the attendance row's _id.
 */
package com.pelnobex.campusm.object.queue;

/** An upload retry: the item's type (1: attendance) and row id. */
public class QueueItem {
    public final int type;
    public final int itemId;
    public final long time;

    public QueueItem(int type, int itemId, long time){
        this.type = type;
        this.itemId = itemId;
        this.time = time;
    }
}
