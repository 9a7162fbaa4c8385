/*
 * Drives the app end to end against a CampusServer that serves stubs/data. The tests cover
 * check-in broadcasts to BeaconReceiver, the touchpoint activity and both scheduled jobs. Each
 * test gets a fresh cmApp: awaitStart waits until its startup thread has scheduled both jobs, and
 * destroyJobManager resets the job library afterwards. Results are read from the server's recorded
 * check-ins, from the database through rows, and from the notification with id 9920.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.mycu.R;
import com.pelnobex.campusm.receiver.BeaconReceiver;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import campus.CampusServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One server serves the whole class; each test clears its recorded check-ins instead of
     * restarting it.
     */
    static CampusServer server;
    cmApp app;
    /**
     * Set by the receiver on the "_checkinChange" local broadcast; checkIn polls it.
     */
    boolean checkinChanged;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CampusServer(Path.of("stubs/data"), 8731);
    }

    @AfterClass
    public static void stopServer(){
        server.stop();
    }

    @Before
    public void awaitStart() throws Exception {
        app = (cmApp) RuntimeEnvironment.getApplication();
        server.checkIns.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){ checkinChanged = true; }
        }, new IntentFilter("_checkinChange"));
        // cmApp fetches the startup data and schedules both jobs on a thread of its own.
        for(int i = 0; i < 200 && JobManager.instance().getAllJobRequests().size() < 2; i++) Thread.sleep(25);
    }

    @After
    public void destroyJobManager() throws Exception {
        // destroy is not public, so reflection with setAccessible is needed to call it.
        Method destroy = JobManager.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(JobManager.instance());
    }

    void serverUnreachable(){
        // Nothing listens on port 1 of the loopback address, so connections are refused and
        // fetches throw IOException; only requests made after this call are affected.
        app.defaults.setProperty("serverUrl", "http://127.0.0.1:1");
    }

    List<String> rows(String sql){
        List<String> rows = new ArrayList<>();
        // Collects column 0 of every row as a string, so each query must put the wanted value
        // first.
        try(Cursor c = app.dh.getReadableDatabase().rawQuery(sql, null)){
            while(c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /**
     * Yields "1|0", for example, for a row that was uploaded and not queued.
     */
    static final String FLAGS = "SELECT uploaded || '|' || wasQueued FROM attendance";
    /**
     * The event started 10 minutes ago (600000 ms) and ends 70 minutes after its start, which is
     * 60 minutes from now.
     */
    final long start = System.currentTimeMillis() - 600000, end = start + 4200000;

    void send(String action, String extra, String value){
        // setPackage keeps the broadcast within the app; idling the main looper runs the receiver
        // before send returns.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void checkIn(long end, boolean reachable) throws InterruptedException {
        // Loads the location rows while the server is still reachable, before serverUnreachable
        // may redirect it.
        assertTrue(app.getCachedMapPositions(app));
        if(!reachable) serverUnreachable();
        app.dh.getWritableDatabase().execSQL("INSERT INTO calendar VALUES('E1', 'L101', ?, ?, 'Algorithms')", new Object[]{start, end});
        send(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "E1");
        // Waits up to 1 s (40 × 25 ms), idling the looper each time so that work posted to the
        // main thread runs.
        for(int i = 0; i < 40 && !checkinChanged; i++){
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Notification notice(){
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9920);
    }

    @Test
    public void checkInIsSentStoredAndNotified() throws Exception {
        // With the server up, the item is sent and accepted: uploaded is 1, wasQueued is 0, and
        // the notice joins the formatted times with L101's desc.
        checkIn(end, true);
        assertTrue(checkinChanged);
        assertEquals("E1", server.checkIns.get(0).get("eventRef"));
        assertEquals(List.of("1|0"), rows(FLAGS));
        java.text.DateFormat format = DateFormat.getTimeFormat(app);
        assertEquals("Your attendance has been registered for " + format.format(new Date(start)) + " - "
                + format.format(new Date(end)) + " Room 1.01, Main Building", notice().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void checkInWithServerUnreachableIsQueued() throws Exception {
        // An unreachable server gives status 2: the row is kept with wasQueued 1, a type 1 queue
        // row points at it, and the notice says the upload will happen later.
        checkIn(end, false);
        assertTrue(checkinChanged);
        assertEquals(List.of("0|1"), rows(FLAGS));
        assertEquals(rows("SELECT _id FROM attendance"), rows("SELECT itemId FROM queue WHERE type = 1"));
        assertEquals(app.getString(R.string.lp_youAreCheckedIn_butWillUploadLater), notice().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void refusedCheckInIsStoredButNotQueuedOrNotified() throws Exception {
        // Without personId the form lacks that field, so the server answers 400; the item is
        // stored as not uploaded but is neither queued nor notified.
        app.personId = null;
        checkIn(end, true);
        assertTrue(checkinChanged);
        assertTrue(server.checkIns.isEmpty());
        assertEquals(List.of("0|1"), rows(FLAGS));
        assertEquals(List.of(), rows("SELECT itemId FROM queue"));
        assertNull(notice());
    }

    @Test
    public void checkInAfterWindowClosedOnlyNotifiesAndNotNowCancels() throws Exception {
        // An end only 5 minutes away is expected to count as a closed window: the notice opens
        // FragmentHolder and nothing is sent or stored. NOT_NOW then removes the notice.
        checkIn(System.currentTimeMillis() + 300000, true);
        assertEquals("Check-in window closed for  Algorithms", notice().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(FragmentHolder.class.getName(), shadowOf(notice().contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(server.checkIns.isEmpty());
        assertEquals(List.of(), rows("SELECT _id FROM attendance"));

        send(BeaconReceiver.ACTION_NOT_NOW, BeaconReceiver.EXTRA_EVENT_REF, "E1");
        assertNull(notice());
    }

    @Test
    public void unknownEventRefDoesNothing() throws Exception {
        send(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "UNKNOWN");
        assertNull(notice());
        assertTrue(server.checkIns.isEmpty());
        assertEquals(List.of(), rows("SELECT _id FROM attendance"));
    }

    @Test
    public void touchpointShowsTheLocation(){
        assertTrue(app.getCachedMapPositions(app));
        send(BeaconReceiver.ACTION_TOUCHPOINT, BeaconReceiver.EXTRA_LOC_REF, "L101");
        // Starts the activity the receiver launched, using that same intent, and reads the
        // TextView set as its content.
        FragmentHolder holder = Robolectric.buildActivity(FragmentHolder.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView text = (TextView) ((ViewGroup) holder.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Room 1.01, Main Building", text.getText().toString());
    }

    /** What the host's job service does when a scheduled job is due. */
    Job.Result run(String tag){
        JobProxy.Common common = new JobProxy.Common(app, new JobCat("test"),
                JobManager.instance().getAllJobRequestsForTag(tag).iterator().next().getJobId());
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    String lastDownload(String label, String file) throws Exception {
        // Builds the expected lastDownload row: the label, the data file's modification time to
        // the minute, and today's date.
        return label + "|" + new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK).format(Files.getLastModifiedTime(Path.of("stubs/data", file)).toMillis())
                + "|" + new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(new Date());
    }

    List<String> lastDownloads(){
        return rows("SELECT label || '|' || serverUpdated || '|' || downloaded FROM lastDownload");
    }

    @Test
    public void locationJobStoresMapPositionsAndRecordsMapsAndLocations() throws Exception {
        // One run records two rows, Map and Location; both carry mapPositions.json's time, because
        // /startup reports that file for both.
        assertEquals(Job.Result.SUCCESS, run(LocationUpdateAndroidJob.TAG));
        assertEquals(List.of("Room 1.01, Main Building"), rows("SELECT desc FROM location WHERE locRef = 'L101'"));
        assertEquals(List.of(lastDownload("Map", "mapPositions.json"), lastDownload("Location", "mapPositions.json")), lastDownloads());
    }

    @Test
    public void pocketGuideJobCachesTheGuideAndRecordsIt() throws Exception {
        assertEquals(Job.Result.SUCCESS, run(PocketGuideUpdateAndroidJob.TAG));
        assertEquals(Files.readString(Path.of("stubs/data/pocketGuide.json")), Files.readString(app.getFileStreamPath("pocketGuide.json").toPath()));
        assertEquals(List.of(lastDownload("Pocket guide", "pocketGuide.json")), lastDownloads());
    }

    @Test
    public void jobsFailAndRecordNothingWithServerUnreachable(){
        serverUnreachable();
        // With the fetch failing, both jobs report FAILURE and write no lastDownload row.
        assertEquals(Job.Result.FAILURE, run(LocationUpdateAndroidJob.TAG));
        assertEquals(Job.Result.FAILURE, run(PocketGuideUpdateAndroidJob.TAG));
        assertEquals(List.of(), lastDownloads());
    }
}
