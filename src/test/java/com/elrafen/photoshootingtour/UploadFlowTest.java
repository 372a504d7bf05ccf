/*
 * Tests the path photos take from the capture folders to storage and the back end. It covers
 * picking photos and uploading them on SelectPicActivity, WorkThread's retries counted in
 * OSSUtils.failedMap, the KeepAliveService notification text and its stop through MyWork, and the
 * unchecked-folder size shown in settings. The tests write files into the FileUtils folders and
 * poll until the folders, OssServer's stored objects and BackendServer's bind records reach the
 * expected state. sweepNow rewinds WorkThread's private sweep time by reflection, so retries
 * happen without a five-minute wait.
 */
package com.elrafen.photoshootingtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.elrafen.photoshootingtour.ui.HomePageActivity;
import com.elrafen.photoshootingtour.ui.SelectPicActivity;
import com.elrafen.photoshootingtour.ui.SettingsActivity;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.MyWork;
import com.elrafen.photoshootingtour.util.OSSUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.host.HostRunner;
import standin.server.BackendServer;
import standin.server.OssServer;

@RunWith(HostRunner.class)
public class UploadFlowTest {
    /**
     * The object-key prefix for photographer 101 and material M1001; each uploaded file name is
     * appended to it.
     */
    private static final String DIR = "photos/101/M1001/";

    /** Photographer 101 logged in with material M1001 (bound to him in the back end's data). */
    private static void logInBound() {
        SharedPreferenceUtils.putString("phone_num", "13800000001");
        SharedPreferenceUtils.putString("pwd", "shoot2024");
        SharedPreferenceUtils.putString("userId", "101");
        SharedPreferenceUtils.putBoolean("has_logined", true);
        SharedPreferenceUtils.putBoolean("is_location_requested", true);
        // Runs after the phone number and password are stored and must return true.
        assertTrue(Utils.updateToken());
        SharedPreferenceUtils.putString("materialCode", "M1001");
    }

    /**
     * Writes size zero bytes to dir/name, replacing any existing file. Only the length matters;
     * for example, the 3000 bytes written here are checked again in storage.
     */
    private static File photo(String dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Unlike ServerScreensTest.waitFor, this runs only the looper tasks already due and does not
     * move its clock. The 20 ms sleep between checks leaves real time for the upload threads.
     */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Sorted by name, so comparisons do not depend on the file system's order. The folder must
     * exist, because File.list returns null for a missing one.
     */
    private static String[] names(String dir) {
        String[] names = new File(dir).list();
        Arrays.sort(names);
        return names;
    }

    /**
     * The failure count is keyed by absolute path, and a file with no entry counts as 0.
     */
    private static int failures(File file) {
        return OSSUtils.failedMap.getOrDefault(file.getAbsolutePath(), 0);
    }

    /** WorkThread sweeps failedMap five minutes after its last sweep: make that time now. */
    private static void sweepNow() throws Exception {
        // Setting lastRecordTime to 1, one millisecond after the epoch, makes the last sweep look
        // long past, so WorkThread's next check sweeps.
        Field last = WorkThread.class.getDeclaredField("lastRecordTime");
        last.setAccessible(true);
        last.setLong(WorkThread.getInstance(RuntimeEnvironment.getApplication()), 1);
    }

    @Test
    public void checkedPhotosAreUploadedAndBoundTheRestKept() throws Exception {
        logInBound();
        for (String name : new String[]{"M1001_a.jpg", "M1001_b.jpg", "M1001_c.jpg"}) {
            // Three 3000-byte photos for M1001 go into the JPG folder.
            photo(FileUtils.DIR_JPG, name, 3000);
        }
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.btn_to_select_pic).performClick();
        // The select screen is built from the intent that home started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        SelectPicActivity select = Robolectric.buildActivity(SelectPicActivity.class, intent).setup().get();
        RecyclerView list = select.findViewById(R.id.rv_select_pic);
        CheckBox all = select.findViewById(R.id.cb_select_all);
        // All three photos are laid out as rows.
        assertEquals(3, list.getChildCount());

        // Select-all ticks every row first.
        all.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Newest first: row 0 is c. Unchecking it clears select-all.
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cb_select_item)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(all.isChecked());
        // Row 1, photo b, stays checked.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cb_select_item)).isChecked());

        Thread.sleep(600); // not a double click
        select.findViewById(R.id.btn_upload).performClick();
        // The upload closes the screen and clears the bound material at once.
        assertTrue(select.isFinishing());
        assertEquals("", SharedPreferenceUtils.getString("materialCode"));
        // The JPG folder empties: the checked a and b leave for upload, and the unchecked c goes
        // to DIR_UNCHECKED.
        waitFor(() -> names(FileUtils.DIR_JPG).length == 0);
        assertEquals(Arrays.asList("M1001_c.jpg"), Arrays.asList(names(FileUtils.DIR_UNCHECKED)));

        // WorkThread: storage gets a and b, the back end their binding, the phone keeps nothing.
        waitFor(() -> OssServer.objects().size() == 2 && names(FileUtils.DIR_READY).length == 0);
        // The stored bytes match the 3000 that were written.
        assertEquals(3000, OssServer.objects().get(DIR + "M1001_a.jpg").length);
        assertTrue(OssServer.objects().containsKey(DIR + "M1001_b.jpg"));
        // Two bind records have DIR as their directoryPath, one for each of the two photos.
        waitFor(() -> BackendServer.bindRecords().stream().filter(u -> DIR.equals(u.directoryPath)).count() == 2);
        assertTrue(OSSUtils.failedMap.isEmpty());
    }

    @Test
    public void refusedUploadIsRetriedAndDroppedAfterThreeFailures() throws Exception {
        logInBound();
        OssServer.setRefuseAll(true);
        File a = photo(FileUtils.DIR_READY, "M1001_a.jpg", 1000);
        // The first attempt needs no sweep; it happens as soon as the file appears.
        waitFor(() -> failures(a) == 1);
        // Each forced sweep retries a once more, raising its count to 2, then 3, then 4.
        for (int count = 2; count <= 4; count++) {
            sweepNow();
            int expected = count;
            waitFor(() -> failures(a) == expected);
        }
        // b gets its first failure while a's count stands at 4.
        File b = photo(FileUtils.DIR_READY, "M1001_b.jpg", 1000);
        waitFor(() -> failures(b) == 1);

        // Storage accepts again: b (one failure) is retried and goes up, a (four) is dropped.
        OssServer.setRefuseAll(false);
        // After one sweep, b (count 1) is retried and stored, while a (count 4) leaves the map
        // without an upload.
        sweepNow();
        waitFor(() -> !b.exists());
        assertEquals(Arrays.asList(DIR + "M1001_b.jpg"), Arrays.asList(OssServer.objects().keySet().toArray()));
        waitFor(() -> !OSSUtils.failedMap.containsKey(a.getAbsolutePath()));
        // a's file stays on disk in DIR_READY.
        assertTrue(a.exists());
        assertFalse(OssServer.objects().containsKey(DIR + "M1001_a.jpg"));
    }

    @Test
    public void keepAliveNotificationCountsWaitingFilesAndMyWorkStopsIt() throws Exception {
        logInBound();
        Application app = RuntimeEnvironment.getApplication();
        // Only create is called, so no start command reaches the service, yet the notification
        // already exists.
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class).create();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With nothing waiting, the notification shows the app-running text.
        assertEquals(app.getString(R.string.app_is_running), text(manager));

        OssServer.setRefuseAll(true);
        File a = photo(FileUtils.DIR_READY, "M1001_a.jpg", 1000);
        waitFor(() -> failures(a) == 1);
        // One failed photo gives the keep-network text formatted with the count 1.
        assertEquals(String.format(app.getString(R.string.keep_network_normal_for_upload), 1), text(manager));

        OssServer.setRefuseAll(false);
        sweepNow();
        waitFor(() -> !a.exists());
        // Ten seconds of looper time let delayed updates run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.app_is_running), text(manager));

        // The 03:00 job is waiting in WorkManager; run as WorkManager would, MyWork stops the service.
        WorkInfo job = WorkManager.getInstance(app).getWorkInfosForUniqueWork("stop_foreground_service").get().get(0);
        // The unique work stop_foreground_service must be enqueued and tagged with MyWork's class
        // name.
        assertEquals(WorkInfo.State.ENQUEUED, job.getState());
        assertTrue(job.getTags().contains(MyWork.class.getName()));
        // Builds WorkerParameters by hand with the job's id and tags, empty input, run attempt 0
        // and Runnable::run as executor, so doWork runs on this thread.
        WorkerParameters params = new WorkerParameters(job.getId(), Data.EMPTY, job.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new MyWork(app, params).doWork());
        // A successful doWork must come with a stop request for KeepAliveService.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Destroyed while a photo waits: its notification stays gone.
        OssServer.setRefuseAll(true);
        File b = photo(FileUtils.DIR_READY, "M1001_b.jpg", 1000);
        waitFor(() -> text(manager).equals(String.format(app.getString(R.string.keep_network_normal_for_upload), 1)));
        // Destroying the service while b waits removes its notification, and 30 s of looper time
        // must not bring it back.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(manager).getNotification(KeepAliveService.NOTICE_ID));
        // b is still waiting in DIR_READY.
        assertTrue(b.exists());
    }

    /**
     * Reads the text extra of the notification under NOTICE_ID; String.valueOf turns a missing
     * text into "null".
     */
    private static String text(NotificationManager manager) {
        Notification notification = shadowOf(manager).getNotification(KeepAliveService.NOTICE_ID);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void settingsShowsUncheckedSizeAndClearCacheEmptiesIt() throws Exception {
        logInBound();
        photo(FileUtils.DIR_UNCHECKED, "M1001_a.jpg", 1024);
        photo(FileUtils.DIR_UNCHECKED, "M1001_b.jpg", 2048);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView size = settings.findViewById(R.id.tv_cache_capacity);
        // 1024 + 2048 = 3072 bytes, which is 3 KB and is shown as 3.00KB.
        assertEquals("3.00KB", size.getText().toString());

        // Waits 600 ms so the click is not taken as a double click.
        Thread.sleep(600);
        settings.findViewById(R.id.rl_clear_cache).performClick();
        // The label switches to 0B at once, and the folder is empty.
        assertEquals("0B", size.getText().toString());
        assertEquals(0, names(FileUtils.DIR_UNCHECKED).length);
    }
}
