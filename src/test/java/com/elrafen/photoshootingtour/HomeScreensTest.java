/*
 * Tests the login and home screens: a launcher start without login, the agreement link, the three
 * bottom tabs and their pages, the location request behind the login dialog, the photo-source
 * sheet, and drag selection in the camera import grid. It also holds static helpers: logIn stores
 * credentials and flags and then requires a token, waitFor polls a condition while running the
 * main-looper tasks already due, and settle advances the looper clock over a stretch of real time.
 * Other test classes reuse logIn and settle. Both wait helpers exist because network and camera
 * replies come on other threads while the main looper stays paused.
 */
package com.elrafen.photoshootingtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.elrafen.photoshootingtour.ptp.PtpService;
import com.elrafen.photoshootingtour.ui.CameraImportActivity;
import com.elrafen.photoshootingtour.ui.HomePageActivity;
import com.elrafen.photoshootingtour.ui.LoginActivity;
import com.elrafen.photoshootingtour.ui.WebViewActivity;
import com.elrafen.photoshootingtour.ui.fragments.JobAccountFragment;
import com.elrafen.photoshootingtour.ui.fragments.MineFragment;
import com.elrafen.photoshootingtour.ui.fragments.WorkBenchFragment;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;
import com.flyco.tablayout.CommonTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.camera.PtpCameraStandIn;
import standin.host.HostRunner;

@RunWith(HostRunner.class)
public class HomeScreensTest {

    /** Logs in as the first photographer of the stand-in back end, the way LoginActivity stores it. */
    static void logIn() {
        SharedPreferenceUtils.putString("phone_num", "13800000001");
        SharedPreferenceUtils.putString("pwd", "shoot2024");
        SharedPreferenceUtils.putBoolean("has_logined", true);
        // The same flag the login dialog's agree button sets (see
        // loginAlertDialogAgreeAsksForLocation), stored here up front.
        SharedPreferenceUtils.putBoolean("is_location_requested", true);
        // Fails at once if no token comes back, before any screen is built.
        assertTrue(Utils.updateToken());
    }

    /** Runs the main looper until cond holds (network and camera work run on other threads). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested before any looper work, so a condition that already holds
        // returns at once.
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs only tasks due at the current looper time and does not move the clock,
            // so delayed posts are left to settle.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper and its clock for about ms of real time, while other threads answer. */
    static void settle(long ms) throws InterruptedException {
        // Each round advances the looper 20 ms and sleeps 20 ms of real time, so the looper clock
        // stays roughly level with the wall clock; settle(1500) gives at most about 75 rounds.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void launcherSendsUserWithoutLoginToLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // No login flag is stored, so setup() leaves the screen finishing with a LoginActivity
        // start queued.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, launch).setup().get();
        assertTrue(home.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView protocol = login.findViewById(R.id.user_protocol);
        Spanned text = (Spanned) protocol.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first link must cover exactly that text, read between the span's start and end.
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(protocol);
        // Robolectric does not start the activity on its own, so the queued intent is fed into a
        // new WebViewActivity.
        Intent page = shadowOf(login).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_protocol)).getText().toString());
        assertTrue(shadowOf((WebView) web.findViewById(R.id.wb_view)).getLastLoadedUrl().endsWith("userAgreement.html"));
    }

    @Test
    public void homeOpensOnWorkbenchAndTabsSwitchPages() {
        logIn();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ViewPager2 pager = home.findViewById(R.id.viewPager);
        CommonTabLayout tabs = home.findViewById(R.id.tl_bottom);
        // Three tabs, with the middle one, index 1, selected at start.
        assertEquals(3, tabs.getChildCount());
        assertEquals(1, tabs.getCurrentTab());
        assertTrue(shownPage(home, 1) instanceof WorkBenchFragment);

        tabs.getChildAt(0).performClick();
        // Runs the work the tab click posted before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shownPage(home, 0) instanceof JobAccountFragment);
        // The job account page has a light bar: dark status bar icons.
        assertTrue((home.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // Its view made again, as when the user comes back to it, keeps two tabs and two pages.
        Fragment job = shownPage(home, 0);
        // Two separate commitNow calls destroy the page's view and then build it again on the same
        // instance; a duplicated tab or page would push the counts above 2.
        home.getSupportFragmentManager().beginTransaction().detach(job).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(job).commitNow();
        assertEquals(2, ((ViewGroup) job.getView().findViewById(R.id.tb_job_account)).getChildCount());
        assertEquals(2, ((ViewPager2) job.getView().findViewById(R.id.vp_job_account)).getAdapter().getItemCount());

        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(shownPage(home, 2) instanceof MineFragment);
    }

    private static Fragment shownPage(HomePageActivity home, int position) {
        // FragmentStateAdapter tags its pages "f" + item id (the position here).
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("f" + position);
        // The page must exist and be resumed; a page the pager only keeps in the background does
        // not count.
        assertTrue(page != null && page.isResumed());
        return page;
    }

    @Test
    public void loginAlertDialogAgreeAsksForLocation() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The dialog is shown during setup, so the latest dialog is the login alert.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
        dialog.findViewById(R.id.versionchecklib_version_dialog_commit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SharedPreferenceUtils.getBoolean("is_location_requested"));
        // requestedPermissions may hold more than one entry; only the fine location permission is
        // required.
        assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.ACCESS_FINE_LOCATION"));
    }

    @Test
    public void actionSheetOffersSourcesWithoutCamera() {
        logIn();
        // A bound material code, as after a successful scan.
        SharedPreferenceUtils.putString("materialCode", "M1001");
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.btn_to_select_pic).performClick();

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ViewGroup items = sheet.findViewById(R.id.lLayout_content);
        // Exactly two sources; the second, tapped below with no camera attached, closes the sheet
        // and shows a toast.
        assertEquals(2, items.getChildCount());
        assertEquals("手机相册", ((TextView) items.getChildAt(0)).getText().toString());
        items.getChildAt(1).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("请先连接相机并拍照", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragOverCameraThumbnailsSelectsRange() throws Exception {
        logIn();
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
        card.mkdirs();
        int[] handles = new int[8];
        for (int i = 0; i < handles.length; i++) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Names run IMG_0000 to IMG_0007; the single-digit suffix works only for up to ten
            // files.
            try (FileOutputStream out = new FileOutputStream(new File(card, "IMG_000" + i + ".JPG"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Handles 1 to 8 go straight into the intent below, so the import screen opens without
            // the reminder link.
            handles[i] = i + 1;
        }
        Robolectric.buildActivity(HomePageActivity.class).setup();
        PtpCameraStandIn.attach(RuntimeEnvironment.getApplication(), card);
        // The service's camera turns non-null once the attach is seen, so the importer is not
        // opened before then.
        waitFor(() -> PtpService.Singleton.getInstance(RuntimeEnvironment.getApplication()).getCamera() != null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraImportActivity.class)
                .putExtra("label", "SD1").putExtra("handles", handles);
        CameraImportActivity importer = Robolectric.buildActivity(CameraImportActivity.class, intent).setup().get();
        RecyclerView grid = importer.findViewById(R.id.rv_select_pic);
        // Every item must also be laid out, since touch needs a view holder for each position it
        // aims at.
        waitFor(() -> grid.getAdapter().getItemCount() == 8 && grid.getChildCount() == 8);
        TextView done = importer.findViewById(R.id.tv_camera_import);

        // Long press on item 1, drag to item 5: items 1..5 are picked.
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        touch(grid, MotionEvent.ACTION_MOVE, 5);
        assertEquals("完成(5)", done.getText().toString());
        // Back to item 3: items 4 and 5 drop out again.
        touch(grid, MotionEvent.ACTION_MOVE, 3);
        // The gesture ends with ACTION_UP where the range was last set, and the count stays at 3.
        touch(grid, MotionEvent.ACTION_UP, 3);
        assertEquals("完成(3)", done.getText().toString());
    }

    private static void touch(RecyclerView grid, int action, int position) {
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        // A single event at the item's centre; left and top are relative to the grid, the space
        // that the grid's dispatchTouchEvent reads.
        MotionEvent e = MotionEvent.obtain(now, now, action,
                item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(e);
        // Obtained events come from a pool and are handed back after dispatch.
        e.recycle();
        // Runs work the gesture posted before the done label is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
