/*
 * Sets up the process. It loads the bundled settings resource, opens the database and registers a
 * factory for the two scheduled jobs, then fetches /startup on a background thread. Both jobs are
 * scheduled only if that fetch and its JSON parse succeed, so startupData is complete before
 * either is scheduled. Every fetch reads serverUrl from defaults at call time, so changing that
 * property redirects later requests. getCachedMapPositions and getCachedPocketGuide refresh the
 * location table and a private pocketGuide.json file, and report success as a boolean.
 */
package com.pelnobex.campusm;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.evernote.android.job.JobManager;
import com.pelnobex.campusm.mycu.R;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.util.DataHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class cmApp extends Application {
    public static Location currentLocation;
    public static final DownloadFlag locDownloading = new DownloadFlag();
    public static final DownloadFlag pgDownloading = new DownloadFlag();

    public final Properties defaults = new Properties();
    public final Map<String, String> startupData = new ConcurrentHashMap<>();
    public DataHelper dh;
    public int profileId;
    public String personId, deviceToken;

    /**
     * setDownloading is synchronized, so reading and replacing the value is one step: when several
     * callers pass true, only one gets false back.
     */
    public static class DownloadFlag {
        private volatile boolean downloading;
        public boolean isDownloading(){ return downloading; }
        /** Returns the old value. */
        public synchronized boolean setDownloading(boolean downloading){ boolean was = this.downloading; this.downloading = downloading; return was; }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try(InputStream in = getResources().openRawResource(R.raw.settings)){
            defaults.load(in);
        }catch (IOException e){ throw new IllegalStateException(e); }
        // parseInt throws NumberFormatException if the profileId property is missing or not a
        // number, which stops app start.
        profileId = Integer.parseInt(defaults.getProperty("profileId"));
        personId = defaults.getProperty("personId");
        deviceToken = defaults.getProperty("deviceToken");
        dh = new DataHelper(this);
        // For any tag other than the two job TAGs this creator returns null and makes no job.
        JobManager.create(this).addJobCreator(tag -> LocationUpdateAndroidJob.TAG.equals(tag) ? new LocationUpdateAndroidJob()
                : PocketGuideUpdateAndroidJob.TAG.equals(tag) ? new PocketGuideUpdateAndroidJob() : null);
        new Thread(() -> {
            try{
                JSONObject data = new JSONObject(fetch("/startup"));
                // optString stores every value as a string, including numbers and nested objects.
                data.keys().forEachRemaining(key -> startupData.put(key, data.optString(key)));
            }catch (IOException | JSONException e){ e.printStackTrace(); return; }
            // Reached only after the startup data was fetched and parsed; on failure neither job
            // is scheduled in this process.
            LocationUpdateAndroidJob.scheduleJob(this);
            PocketGuideUpdateAndroidJob.scheduleJob(this);
        }).start();
    }

    public String getOrgCode(Context context){
        return defaults.getProperty("orgCode");
    }

    public boolean getCachedMapPositions(Context context){
        try{
            dh.insertLocations(profileId, new JSONArray(fetch("/mapPositions")));
            return true;
        }catch (IOException | JSONException e){ e.printStackTrace(); return false; }
    }

    public boolean getCachedPocketGuide(){
        try{
            // The whole body is fetched before the file is opened, so a network failure leaves the
            // previous file untouched; a successful write replaces its contents.
            byte[] guide = fetch("/pocketGuide").getBytes(StandardCharsets.UTF_8);
            try(FileOutputStream out = openFileOutput("pocketGuide.json", MODE_PRIVATE)){ out.write(guide); }
            return true;
        }catch (IOException e){ e.printStackTrace(); return false; }
    }

    /** The body of a GET of this path on the campus server that the settings name. */
    private String fetch(String path) throws IOException {
        try(InputStream in = new URL(defaults.getProperty("serverUrl") + path).openStream()){
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body has no token and throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
