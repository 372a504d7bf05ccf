/*
 * Tests binding a material code by scanning on the home workbench. scan() taps the scan button,
 * checks that the capture screen was requested, and feeds the chosen result straight back to
 * HomePageActivity. A valid code, plain or at the end of a link, is bound with the server, stored
 * under materialCode and lists the JPG files that carry it; a rejected code, a cancel and a
 * timeout each show a toast and give the button back. The home screen is built on a test's first
 * scan and kept in mController and mHome; later checks remake the workbench view and close the
 * screen before replies or file writes arrive.
 */
package com.elrafen.photoshootingtour;

import static com.elrafen.photoshootingtour.HomeScreensTest.logIn;
import static com.elrafen.photoshootingtour.ServerScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrafen.photoshootingtour.adapters.BaseRecyclerAdapter;
import com.elrafen.photoshootingtour.event.ScanFinishedEvent;
import com.elrafen.photoshootingtour.ui.CaptureActivity;
import com.elrafen.photoshootingtour.ui.HomePageActivity;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.host.HostRunner;
import standin.server.BackendServer;

/**
 * The phone camera and decoder are a device: the scan result comes back to HomePageActivity the way
 * zxing's CaptureActivity returns it (request 0x0000c0de, extra "SCAN_RESULT", or "TIMEOUT").
 */
@RunWith(HostRunner.class)
public class ScanMaterialTest {
    /**
     * Null until the first scan() of a test.
     */
    private ActivityController<HomePageActivity> mController;
    private HomePageActivity mHome;

    private View view(int id) {
        return mHome.findViewById(id);
    }

    /** Taps the scan button and answers the capture screen it opened. */
    private void scan(int resultCode, Intent result) {
        // Only the first scan in a test logs in and builds the home screen; later scans reuse it,
        // so its state carries over.
        if (mHome == null) {
            logIn();
            mController = Robolectric.buildActivity(HomePageActivity.class).setup();
            mHome = mController.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        view(R.id.btn_scan_code).performClick();
        // The button stays disabled while the capture is pending, which blocks a second capture.
        assertFalse(view(R.id.btn_scan_code).isEnabled());
        ShadowActivity.IntentForResult capture = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(0x0000c0de, capture.requestCode);
        // The result is delivered directly, so no capture screen is ever built.
        shadowOf(mHome).receiveResult(capture.intent, resultCode, result);
    }

    private void bindsScanned(String text, String code) throws Exception {
        // Two photos of this code and one of another code wait in the JPG folder.
        for (String name : new String[]{code + "_IMG_0001.JPG", code + "_IMG_0002.JPG", "M1001_IMG_0003.JPG"}) {
            // Empty files are enough; createNewFile returns false, failing the test, if the name
            // already exists.
            assertTrue(new File(FileUtils.DIR_JPG, name).createNewFile());
        }
        scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        waitFor(() -> "已绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.btn_scan_code).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_to_select_pic).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_reminder).getVisibility());
        assertEquals(code, SharedPreferenceUtils.getString("materialCode"));
        // Two rows: only files starting with the bound code are listed, not the M1001 one.
        assertEquals(2, ((RecyclerView) view(R.id.rv_work_bench)).getAdapter().getItemCount());
    }

    @Test
    public void plainCodeBinds() throws Exception {
        bindsScanned("M3001", "M3001");
    }

    @Test
    public void linkCodeBinds() throws Exception {
        // The bound code is the link's last path segment, M3002.
        bindsScanned("https://p.shoot-qr.example/qr/t/M3002", "M3002");
    }

    /** Destroys the workbench's view and makes it again, as when the user comes back to it. */
    private Fragment remakeWorkbench() {
        FragmentManager fragments = mHome.getSupportFragmentManager();
        // f1 is the pager's page 1, the workbench, under the same tag scheme as
        // HomeScreensTest.shownPage.
        Fragment bench = fragments.findFragmentByTag("f1");
        fragments.beginTransaction().detach(bench).commitNow();
        fragments.beginTransaction().attach(bench).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return bench;
    }

    @Test
    public void workbenchMadeAgainListsOnceForgetsUnbindingAndStopsWatchingWithItsView() throws Exception {
        bindsScanned("M3001", "M3001");
        Fragment bench = remakeWorkbench();
        // Still 2 after the remake, so the files are listed once and not added to earlier rows.
        assertEquals(2, ((BaseRecyclerAdapter<?>) ((RecyclerView) bench.getView().findViewById(R.id.rv_work_bench)).getAdapter()).getDataSize());

        ScanFinishedEvent unbind = new ScanFinishedEvent();
        // A ScanFinishedEvent with binding false unbinds; the remade view must show the scan
        // button and no rows.
        unbind.setBinding(false);
        EventBus.getDefault().post(unbind);
        bench = remakeWorkbench();
        assertEquals(View.VISIBLE, bench.getView().findViewById(R.id.btn_scan_code).getVisibility());
        assertEquals(0, ((BaseRecyclerAdapter<?>) ((RecyclerView) bench.getView().findViewById(R.id.rv_work_bench)).getAdapter()).getDataSize());

        // A home screen opened while bound, then closed: a photo written afterwards reaches no
        // watcher of its gone workbench.
        SharedPreferenceUtils.putString("materialCode", "M3001");
        // Bound again only for this second home screen, which is destroyed before the file is
        // written.
        ActivityController<HomePageActivity> closed = Robolectric.buildActivity(HomePageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        closed.pause().stop().destroy();
        Files.write(new File(FileUtils.DIR_JPG, "M3001_IMG_0004.JPG").toPath(), new byte[]{1, 2, 3});
        HomeScreensTest.settle(1500);
        // The check is that nothing was logged under the ShadowFileObserver tag during the write
        // and the settle.
        assertEquals(0, ShadowLog.getLogsForTag("ShadowFileObserver").size());
    }

    @Test
    public void invalidCodeShowsServerMessage() throws Exception {
        scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "M2001"));
        // The server rejects this code, and its message is shown as the toast.
        waitFor(() -> "该物料码已被其他摄影师绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.btn_scan_code).getVisibility());
        assertTrue(view(R.id.btn_scan_code).isEnabled());
        // Nothing is stored on rejection, so the key reads back empty.
        assertEquals("", SharedPreferenceUtils.getString("materialCode"));

        // The home screen closed before the answer came: the answer is dropped.
        Thread.sleep(600);
        // Both the scan and the destroy run while this thread holds the lock of the object
        // BackendServer.start() returns; the settle afterwards runs the looper as the reply comes
        // in, and the test passes as long as nothing is raised.
        synchronized (BackendServer.start()) {
            scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "M2001"));
            mController.pause().stop().destroy();
        }
        HomeScreensTest.settle(1500);
    }

    @Test
    public void cancelAndTimeoutGiveScanButtonBack() throws Exception {
        scan(Activity.RESULT_CANCELED, null);
        // Runs the posted toast and button reset before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消扫描", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btn_scan_code).isEnabled());

        Thread.sleep(600); // the scan button ignores a second tap within 500 ms
        // A cancel carrying TIMEOUT true is told apart from a plain cancel and gets a different
        // toast.
        scan(Activity.RESULT_CANCELED, new Intent().putExtra("TIMEOUT", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无有效物料码", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btn_scan_code).isEnabled());
    }
}
