/*
 * Tests the settings screen's version check: the red dot, the update dialog in its optional and
 * forced forms, installing the downloaded package, offline handling, token renewal and the
 * notification prompt before KeepAliveService starts. Answers are counted through ShadowLog, and
 * dialogs through ShadowDialog's list of shown dialogs. logIn and waitFor come from
 * HomeScreensTest, and BackendServer.setLatestVersion sets the versions the server reports.
 */
package com.elrafen.photoshootingtour;

import static com.elrafen.photoshootingtour.HomeScreensTest.logIn;
import static com.elrafen.photoshootingtour.HomeScreensTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.ui.LoginActivity;
import com.elrafen.photoshootingtour.ui.SettingsActivity;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.host.HostRunner;
import standin.server.BackendServer;

@RunWith(HostRunner.class)
public class VersionCheckTest {
    /**
     * The log tag whose entries are counted; it is also passed to notificationAccess.
     */
    private static final String TAG = "SettingsActivity";

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Version answers handled so far (checkVersion logs each one at WARN under the screen's tag). */
    private static long answers() {
        return ShadowLog.getLogsForTag(TAG).stream().filter(l -> l.type == Log.WARN).count();
    }

    /**
     * Waits until the number of shown dialogs grows past its count before the click, then returns
     * the newest one. Counting keeps a dialog from an earlier step from being returned.
     */
    private static Dialog clickCheckAndWaitForDialog(SettingsActivity settings) throws InterruptedException {
        int shown = ShadowDialog.getShownDialogs().size();
        settings.findViewById(R.id.rl_check_version).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionShowsRedDotAndLaterSilencesAutomaticCheck() throws Exception {
        logIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The check made when the screen opens turns the red dot visible for a newer version.
        waitFor(() -> settings.findViewById(R.id.red_dot).getVisibility() == View.VISIBLE);

        Dialog dialog = clickCheckAndWaitForDialog(settings);
        assertEquals(settings.getString(R.string.version_update_title), text(dialog, R.id.txt_title));
        assertTrue(text(dialog, R.id.txt_msg).contains("优化相机连接"));
        assertEquals("下次再说", text(dialog, R.id.dialog_cancel));
        // "Later" must store a time no earlier than just before the click.
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SharedPreferenceUtils.getLong("update_ignore_record") >= before);

        // The automatic check (as at home start) within 24 h shows nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        // Taken before the call, so the poll waits for this call's own answer.
        long handled = answers();
        // false makes this the automatic check. Within 24 h of "later" it is answered and logged
        // but shows no dialog.
        Utils.checkVersion(settings, false);
        waitFor(() -> answers() > handled);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forcedUpdateHasNoLaterAndConfirmInstallsDownloadedPackage() throws Exception {
        logIn();
        BackendServer.setLatestVersion("0.0.3.0", "0.0.3.0");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog dialog = clickCheckAndWaitForDialog(settings);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel).getVisibility());

        // Confirming downloads the package and then starts the installer.
        dialog.findViewById(R.id.versionchecklib_version_dialog_commit).performClick();
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The read-permission flag lets the receiving installer read the package URI.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(settings.getExternalFilesDir(null), "apk/app.apk");
        // The saved apk must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/data/download/app.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void currentVersionNoRedDotAndSaysNoUpdate() throws Exception {
        logIn();
        // With these values the server offers nothing newer.
        BackendServer.setLatestVersion("0.0.2.0", "0.0.2.5");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog dialog = clickCheckAndWaitForDialog(settings);
        assertEquals("没有可用的更新版本", text(dialog, R.id.txt_msg));
        // The red-dot request has been answered too (logged at INFO) and left the dot hidden.
        waitFor(() -> ShadowLog.getLogsForTag(TAG).stream().anyMatch(l -> l.type == Log.INFO));
        // assertNotEquals accepts both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, settings.findViewById(R.id.red_dot).getVisibility());
    }

    @Test
    public void offlineCheckSendsNothing() throws Exception {
        logIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no active network, the click only shows the not-connected toast.
        shadowOf(settings.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.rl_check_version).performClick();
        assertEquals(settings.getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
        Utils.checkVersion(settings, false);
        // 500 ms and then one idle give any request time to be answered, so a zero count shows
        // that none was sent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The sum is zero only if there are no answers and no dialogs.
        assertEquals(0, answers() + ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void expiredTokenLogsInAgainAndRepeatsCheck() throws Exception {
        logIn();
        // With the old token refused, the check logs in again with the stored phone number and
        // password, stores the new token and still shows the dialog.
        SharedPreferenceUtils.putString("access_token", "expired-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog dialog = clickCheckAndWaitForDialog(settings);
        assertEquals(settings.getString(R.string.version_update_title), text(dialog, R.id.txt_title));
        assertNotEquals("expired-token", SharedPreferenceUtils.getString("access_token"));
    }

    @Test
    public void refusedLoginAfterExpiredTokenOpensLoginOnce() throws Exception {
        logIn();
        SharedPreferenceUtils.putString("access_token", "expired-token");
        // The stored password is now wrong, so the renewal login fails as well.
        SharedPreferenceUtils.putString("pwd", "changed-elsewhere");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rl_check_version).performClick();
        // Login is opened once; startedLogin empties the queue as it counts.
        waitFor(() -> startedLogin() == 1);
        HomeScreensTest.settle(1500);
        // After settling, no second login start appears, and exactly one answer has been logged.
        assertEquals(0, startedLogin());
        assertEquals(1, answers());

        // The login answered with an HTTP error (404 under the download folder): the same.
        RetrofitManager.getInstance().setBaseUrl(System.getProperty("photo.server") + "download/");
        // 600 ms keeps this click from being taken as a double click.
        Thread.sleep(600);
        settings.findViewById(R.id.rl_check_version).performClick();
        waitFor(() -> startedLogin() == 1);
        HomeScreensTest.settle(1500);
        assertEquals(0, startedLogin());
        // The second check adds one answer, for a total of two.
        assertEquals(2, answers());
    }

    /**
     * Drains every activity start recorded on the application and counts the LoginActivity ones.
     * The queue is empty afterwards, so the next call sees only new starts.
     */
    private static int startedLogin() {
        int count = 0;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void notificationsOffExplainThenKeepAliveStartsOnceAllowed() {
        logIn();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications are switched off before the screen is built.
        shadowOf(notifications).setNotificationsEnabled(false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // With notifications off, notificationAccess shows an explaining dialog.
        Utils.notificationAccess(controller.get(), TAG);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.txt_msg).contains("设置"));

        // Confirming requests POST_NOTIFICATIONS, and the service must not start while
        // notifications are still off.
        dialog.findViewById(R.id.versionchecklib_version_dialog_commit).performClick();
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertFalse(keepAliveStarted());

        shadowOf(notifications).setNotificationsEnabled(true);
        // Once notifications are enabled, pausing and resuming the screen starts KeepAliveService.
        controller.pause().resume();
        assertTrue(keepAliveStarted());
    }

    /**
     * Drains started services and returns true at the first KeepAliveService; any entries after
     * that one stay queued for later calls.
     */
    private static boolean keepAliveStarted() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (KeepAliveService.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
