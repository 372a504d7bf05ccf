/*
 * Runs USB camera jobs end to end: a folder of generated JPEGs is attached through
 * PtpCameraStandIn, and the tests watch the workbench's connection status, open
 * CameraImportActivity through the reminder link, and check which files land in FileUtils.DIR_JPG.
 * The camera's threads run in real time while the main looper stays paused, so every check goes
 * through waitFor, which advances the looper clock and polls until the condition holds or 20 s
 * pass. The helpers share mCamera and mHome, and startHome must run before any helper that reads
 * mHome.
 */
package com.elrafen.photoshootingtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrafen.photoshootingtour.adapters.BaseRecyclerAdapter;
import com.elrafen.photoshootingtour.adapters.CameraImportAdapter;
import com.elrafen.photoshootingtour.ui.CameraImportActivity;
import com.elrafen.photoshootingtour.ui.HomePageActivity;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.camera.PtpCameraStandIn;
import standin.host.HostRunner;

/** USB camera jobs through the workbench and the import screen, against the stand-in PTP camera. */
@RunWith(HostRunner.class)
public class CameraTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Passed to PtpCameraStandIn.attach and read through shadowOf to see which activities were
     * started.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Null unless a camera is attached; a test that detaches the camera itself clears this so
     * unplug does not detach it twice.
     */
    private PtpCameraStandIn mCamera;
    private HomePageActivity mHome;

    /**
     * Runs after every test, passing or failing, so a camera still attached is detached before the
     * next test.
     */
    @After
    public void unplug() {
        if (mCamera != null) {
            mCamera.detach();
        }
    }

    @Test
    public void attachConnects_detachDisconnectsAndClosesImport() throws Exception {
        File card = mTmp.newFolder("cam");
        photo(new File(card, "IMG_0001.JPG"), 1);
        startHome("M100");
        mCamera = PtpCameraStandIn.attach(mApp, card);
        waitFor("connected", () -> status().equals(mHome.getString(R.string.connect_success)));

        // Kept after the camera goes away so its finishing state can be checked.
        CameraImportActivity importer = openImport().get();
        mCamera.detach();
        mCamera = null;
        waitFor("disconnected", () -> status().equals(mHome.getString(R.string.connect_failed)));
        // Detaching must both flip the status and close an import screen that is already open.
        waitFor("import closed", importer::isFinishing);
    }

    @Test
    public void importCopiesTheSelectedPhotosNewestFirst() throws Exception {
        File camera = mTmp.newFolder("cam");
        File card1 = new File(camera, "CARD1"), card2 = new File(camera, "CARD2");
        // Fifty-five photos, IMG_0000 to IMG_0054, each with shade i, so IMG_0054 has the latest
        // modification time and heads a newest-first list.
        for (int i = 0; i < 55; i++) {
            photo(new File(card1, String.format("IMG_%04d.JPG", i)), i);
        }
        // Shade 60 makes the second card's only photo newer still.
        photo(new File(card2, "DSC_0001.JPG"), 60);
        // padded past one 16 KiB transfer to a whole number of 512-byte packets: the copy then
        // spans several transfers and ends with a zero-length packet
        try (OutputStream out = new FileOutputStream(new File(card1, "IMG_0054.JPG"), true)) {
            // Appends zeros so the file ends at exactly 3 * 16384 - 12 = 49140 bytes; the count is
            // taken from the length photo() left, which must stay below 49140 or the array size
            // goes negative and the test throws.
            out.write(new byte[3 * 16384 - 12 - (int) new File(card1, "IMG_0054.JPG").length()]);
        }
        startHome("M200");
        mCamera = PtpCameraStandIn.attach(mApp, camera);
        waitFor("connected", () -> status().equals(mHome.getString(R.string.connect_success)));

        ActivityController<CameraImportActivity> controller = openImport();
        CameraImportActivity importer = controller.get();
        assertEquals("CARD1", importer.getIntent().getStringExtra("label"));
        RecyclerView grid = importer.findViewById(R.id.rv_select_pic);
        // CARD1 holds 55 photos but the first page holds 50, so IMG_0000 to IMG_0004 are not
        // loaded yet.
        waitFor("first page", () -> grid.getAdapter().getItemCount() == 50);
        // the second card slot arrives 500 ms later through onNewIntent
        Intent second = nextStarted(CameraImportActivity.class);
        assertEquals("CARD2", second.getStringExtra("label"));
        // Delivered to the screen already open rather than starting another, so both slots end up
        // in one list.
        controller.newIntent(second);
        ViewGroup slots = importer.findViewById(io.github.tellerel.R.id.folder_list_container);
        RecyclerView slotList = (RecyclerView) slots.getChildAt(0);
        assertEquals(2, slotList.getAdapter().getItemCount());

        // The slot list shows each cover once, without asking the camera again and again.
        importer.findViewById(io.github.tellerel.R.id.select_folder_layout).performClick();
        waitFor("slot rows", () -> slotList.getChildCount() == 2);
        waitFor("CARD2 cover", () -> mCamera.thumbRequests("DSC_0001.JPG") > 0);
        // Lets requests already in flight finish, so the count taken next is final and the
        // following second must add none.
        HomeScreensTest.settle(500);
        int covers = mCamera.thumbRequests("DSC_0001.JPG");
        HomeScreensTest.settle(1000);
        assertEquals(covers, mCamera.thumbRequests("DSC_0001.JPG"));

        // Pictures asked for just before switching to CARD2 stay off its grid; back on CARD1 its
        // first page shows again.
        ((CameraImportAdapter) grid.getAdapter()).loadMore();
        // loadMore was called just before this tap, so that CARD1 page may still be on its way
        // when CARD2 opens.
        slotList.getChildAt(1).performClick();
        waitFor("CARD2", () -> grid.getAdapter().getItemCount() == 1);
        HomeScreensTest.settle(1000);
        // One more second confirms the late CARD1 page was not appended to CARD2's single item.
        assertEquals(1, grid.getAdapter().getItemCount());
        importer.findViewById(io.github.tellerel.R.id.select_folder_layout).performClick();
        waitFor("slot rows", () -> slotList.getChildCount() == 2);
        slotList.getChildAt(0).performClick();
        waitFor("CARD1", () -> grid.getAdapter().getItemCount() == 50);

        // Positions 0 and 1 are the two newest, IMG_0054 and IMG_0053, and the done label shows
        // the selection count.
        select(grid, 0);
        select(grid, 1);
        TextView done = importer.findViewById(R.id.tv_camera_import);
        assertEquals("完成(2)", done.getText().toString());
        done.performClick();
        assertTrue(importer.isFinishing());

        // Copying runs off the main thread; the workbench reaching two rows marks its end.
        waitFor("copies listed", () -> workbenchCount() == 2);
        String[] copied = new File(FileUtils.DIR_JPG).list();
        Arrays.sort(copied);
        // Copies are named with the bound material code M200, an underscore and the camera's file
        // name, and only the two selected photos are copied.
        assertEquals("[M200_IMG_0053.JPG, M200_IMG_0054.JPG]", Arrays.toString(copied));
        // The padded IMG_0054, copied over several transfers, must arrive with every byte: both
        // lengths are 49140.
        assertEquals(new File(card1, "IMG_0054.JPG").length(), new File(FileUtils.DIR_JPG, "M200_IMG_0054.JPG").length());
    }

    @Test
    public void photoTakenWhileConnectedIsCopiedAndListed() throws Exception {
        File card = mTmp.newFolder("cam");
        photo(new File(card, "IMG_0001.JPG"), 1);
        startHome("M300");
        mCamera = PtpCameraStandIn.attach(mApp, card);
        waitFor("connected", () -> status().equals(mHome.getString(R.string.connect_success)));

        // Written after the connection is up; the assertion below shows that only this photo is
        // copied, not IMG_0001 from before.
        photo(new File(card, "IMG_0002.JPG"), 2);
        waitFor("new photo listed", () -> workbenchCount() == 1);
        assertEquals("[M300_IMG_0002.JPG]", Arrays.toString(new File(FileUtils.DIR_JPG).list()));
    }

    @Test
    public void importWithoutCameraAsksToConnect() throws Exception {
        startHome("M400");
        reminderLink().onClick(mHome.findViewById(R.id.tv_reminder));
        idle();
        // With no camera attached, the reminder link must answer with a toast instead of opening
        // the import screen.
        assertEquals("请先连接相机", ShadowToast.getTextOfLatestToast());
        // Drains every started activity until the queue returns null, and none of them may be the
        // import screen.
        for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            assertNotEquals(CameraImportActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** The home screen of a logged-in user with a material code bound. */
    private void startHome(String materialCode) {
        // A login flag and a bound material code; the code also prefixes the names of copied
        // files.
        SharedPreferenceUtils.putBoolean("has_logined", true);
        SharedPreferenceUtils.putString("materialCode", materialCode);
        // setup() runs create, start and resume, but the workbench page comes later, so its status
        // view is awaited.
        mHome = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        waitFor("workbench", () -> mHome.findViewById(R.id.tv_connection) != null);
    }

    /**
     * Returns the controller so a test can deliver a later intent with newIntent.
     */
    private ActivityController<CameraImportActivity> openImport() {
        reminderLink().onClick(mHome.findViewById(R.id.tv_reminder));
        Intent intent = nextStarted(CameraImportActivity.class);
        return Robolectric.buildActivity(CameraImportActivity.class, intent).setup();
    }

    private ClickableSpan reminderLink() {
        TextView reminder = mHome.findViewById(R.id.tv_reminder);
        Spanned text = (Spanned) reminder.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class)[0];
    }

    /**
     * Pops started activities until one of the given class appears; any others popped along the
     * way are dropped, and the array lets the lambda hand the intent out.
     */
    private Intent nextStarted(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void select(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so only
        // on-screen items can be selected.
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        item.findViewById(io.github.tellerel.R.id.album_select_v).performClick();
        idle();
    }

    private String status() {
        return ((TextView) mHome.findViewById(R.id.tv_connection)).getText().toString();
    }

    private int workbenchCount() {
        RecyclerView list = mHome.findViewById(R.id.rv_work_bench);
        // without the empty view's row
        return ((BaseRecyclerAdapter<?>) list.getAdapter()).getDataSize();
    }

    private static void photo(File file, int shade) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Red is shade * 4, so shades up to 63 stay within 0..255; shade 60 gives 240.
        bitmap.eraseColor(Color.rgb(shade * 4, 100, 200));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Modification time rises one second per shade from a fixed base, which sets the
        // newest-first order.
        file.setLastModified(1_700_000_000_000L + shade * 1000L);
    }

    private static void idle() {
        // idleFor moves the paused looper's clock on by 50 ms and runs whatever falls due, so a
        // post delayed 500 ms arrives after about ten rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (and its clock) while the camera's threads work, up to 20 s. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // The limit is measured in wall-clock time, separately from the looper clock, which moves
        // 50 ms each round.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
