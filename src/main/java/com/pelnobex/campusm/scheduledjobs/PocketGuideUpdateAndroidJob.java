/*
 * Refreshes the cached pocket guide in the background and records the download. It uses the same
 * pattern as the location job: scheduleJob stores the app and queues a run. The shared
 * pgDownloading flag makes a run fail while another download is under way, and the flag is cleared
 * after getCachedPocketGuide returns. Only a successful download writes a last-download row.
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

public class PocketGuideUpdateAndroidJob extends Job {
    public static final String TAG = "job_update_pocketguide";
    static cmApp app;
    public static void scheduleJob(cmApp theApp){
        app = theApp;
        new JobRequest.Builder(PocketGuideUpdateAndroidJob.TAG)
                .setExecutionWindow(500,10000)
                .build()
                .schedule();
    }
    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        if(cmApp.pgDownloading.isDownloading())return Result.FAILURE;
        if(app != null){
            // A true return from setDownloading ends the run as a failure before any download.
            if(cmApp.pgDownloading.setDownloading(true))return Result.FAILURE;
            boolean retStatus =   app.getCachedPocketGuide();
            cmApp.pgDownloading.setDownloading(false);
            if(retStatus){
                Calendar pgpCalDownloaded;
                String    pgUpdated;
                // The server's pocket guide update time comes from startupData and is shown with
                // 24-hour time.
                pgpCalDownloaded = DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated"));

                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
                SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

                pgUpdated = format.format(pgpCalDownloaded.getTime());
                // The row pairs that server time with today's date under the pocket-guide label.
                app.dh.insertLastDownload(app.profileId, pgUpdated, format2.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString(app.getString(R.string.lp_pocketGuide)));
                return Result.SUCCESS;
            }else{
                return Result.FAILURE;
            }

        }

        return Result.FAILURE;
    }
}
