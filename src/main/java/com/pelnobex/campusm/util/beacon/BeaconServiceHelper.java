/*
 * Sends one attendance item to serverUrl plus /checkin as a form-encoded POST of its non-null
 * values, and reduces the outcome to a status byte.
 */
package com.pelnobex.campusm.util.beacon;

import android.content.Context;
import android.net.Uri;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class BeaconServiceHelper {
    /** POSTs the check-in to the campus server: 1 when accepted, 0 when refused, 2 when it could not be reached. */
    public static byte sendCheckInOutServicePayload(Context context, AttendanceQueueItem item){
        Uri.Builder form = new Uri.Builder();
        for(String key : item.values.keySet()){
            // Null entries are left out entirely; for example, a null personId sends no personId
            // field.
            if(item.values.get(key) != null) form.appendQueryParameter(key, item.values.getAsString(key));
        }
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    ((cmApp) context.getApplicationContext()).defaults.getProperty("serverUrl") + "/checkin").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
            // Any 2xx counts as accepted: 201/100 is 2, giving 1, while 400/100 is 4, giving 0.
            return (byte) (connection.getResponseCode() / 100 == 2 ? 1 : 0);
        }catch (IOException e){
            // This catch also covers an unreachable server, since the write or getResponseCode
            // throws when no connection is made.
            return 2;
        }
    }
}
