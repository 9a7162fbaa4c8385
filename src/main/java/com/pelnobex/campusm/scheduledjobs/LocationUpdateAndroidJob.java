/*
 * Refreshes the cached map and location data through the android-job library, then records when
 * each was last updated on the server and the date it was downloaded. scheduleJob stores the app
 * the job reads, then queues a run. A shared downloading flag on cmApp keeps runs from
 * overlapping: the job fails at once if a download is already under way, and clears the flag after
 * getCachedMapPositions returns. Only a successful download writes the two last-download rows.
 */
package com.pelnobex.campusm.scheduledjobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.mycu.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LocationUpdateAndroidJob extends Job {
    public static final String TAG = "job_update_locations";
    /**
     * Set only by scheduleJob. A run without it fails.
     */
    static cmApp app;
    public static void scheduleJob(cmApp theApp){
        app = theApp;
        new JobRequest.Builder(LocationUpdateAndroidJob.TAG)
                .setExecutionWindow(500,10000)
                .build()
                .schedule();
    }
    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        if(cmApp.locDownloading.isDownloading())return Result.FAILURE;
        if(app != null){
           // A true return from setDownloading also ends the run as a failure before any download.
           if(cmApp.locDownloading.setDownloading(true))return Result.FAILURE;
           boolean retStatus = app.getCachedMapPositions(app.getApplicationContext());
           cmApp.locDownloading.setDownloading(false);
            if(retStatus){
                // All good, update last downloaded info
                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
                SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

                // Server update times come from startupData and are parsed into calendars before
                // formatting.
                Calendar mapsDownloaded = DateHelper.getCalFromString(app.startupData.get("latestLocationsLastUpdated"));
                String downloadedDateText1 = format.format(mapsDownloaded.getTime());

                mapsDownloaded = DateHelper.getCalFromString(app.startupData.get("latestMapsLastUpdated"));
                String downloadedDateText2 = format.format(mapsDownloaded.getTime());

                //record that locations and maps are cached

                app.dh.insertLastDownload(app.profileId, downloadedDateText2, format2.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString(app.getString(R.string.lp_map)));
                // The map row uses the maps timestamp, and this row uses the locations timestamp.
                // Each is labelled with its own string resource.
                app.dh.insertLastDownload(app.profileId, downloadedDateText1, format2.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString(app.getString(R.string.lp_location)));

                return Result.SUCCESS;


            }
            return Result.FAILURE;

        }
        return Result.FAILURE;
    }
}
