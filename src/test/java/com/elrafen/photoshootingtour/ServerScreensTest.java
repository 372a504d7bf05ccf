/*
 * Drives the login, forgotten-password, me-tab and job-account screens under Robolectric. The
 * requests go to the HTTP server whose base address is in the photo.server system property, and
 * each test checks both the widgets and the values left in SharedPreferenceUtils. A test builds an
 * activity, types into its fields and clicks. It then polls with waitFor, which moves the main
 * looper's clock so that network answers and the refresh layout's timed work get handled. Moving
 * between screens means reading the next intent that the current activity started and building the
 * next activity from that intent.
 */
package com.elrafen.photoshootingtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elrafen.photoshootingtour.adapters.BaseRecyclerAdapter;
import com.elrafen.photoshootingtour.network.RetrofitManager;
import com.elrafen.photoshootingtour.network.api.ApiService;
import com.elrafen.photoshootingtour.ui.CodeInputActivity;
import com.elrafen.photoshootingtour.ui.ForgetPwdActivity;
import com.elrafen.photoshootingtour.ui.HomePageActivity;
import com.elrafen.photoshootingtour.ui.LoginActivity;
import com.elrafen.photoshootingtour.ui.ResetPwdActivity;
import com.elrafen.photoshootingtour.bean.UploadBodyBean;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.host.HostRunner;
import standin.server.BackendServer;

@RunWith(HostRunner.class)
public class ServerScreensTest {

    /** Runs the main looper (and its clock, for the refresh layout's animations) until cond holds. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Gives up after 15 s of wall-clock time, and the assert fails the test with "timed out"
        // instead of letting it hang.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Robolectric's paused main looper only runs posted work when told to. idleFor also
            // advances its clock by 20 ms, so delayed callbacks come due; over many rounds this
            // covers the 2 s footer close. The sleep gives network threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** A logged-in photographer 101, stored as LoginActivity stores it. */
    static void logIn() {
        // Starts from HomeScreensTest's logged-in state and then sets userId to 101, so every test
        // here acts as photographer 101.
        HomeScreensTest.logIn();
        SharedPreferenceUtils.putString("userId", "101");
    }

    /**
     * Polls until the activity has started another one and returns that intent.
     * getNextStartedActivity removes the entry it returns, so each intent is returned only once.
     * The one-element array carries the value out of the lambda, because a lambda can only capture
     * effectively final locals.
     */
    static Intent next(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds LoginActivity through setup (create, start, resume), either plain or from the intent
     * an earlier screen started. The location flag is stored before setup and cb_select is ticked
     * afterwards.
     */
    private static LoginActivity loginScreen(Intent intent) {
        // Stored before setup, so the flag is already set when the activity is created.
        SharedPreferenceUtils.putBoolean("is_location_requested", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((CheckBox) login.findViewById(R.id.cb_select)).setChecked(true);
        return login;
    }

    /**
     * Walks the login button through a short number, a wrong password, an HTTP error and finally a
     * correct login. After that login, user 102's leftover M2001 photos must be moved aside for
     * photographer 101.
     */
    @Test
    public void loginChecksNumberAndPasswordAndTakesOverPhotosOfOtherUser() throws Exception {
        SharedPreferenceUtils.putString("userId", "102");
        SharedPreferenceUtils.putString("materialCode", "M2001");
        // A JPG and a RAW file for material M2001 sit in the capture folders before the login.
        File jpg = new File(FileUtils.DIR_JPG, "M2001_IMG_1.JPG"), raw = new File(FileUtils.DIR_RAW, "M2001_IMG_1.CR2");
        // createNewFile returns false if a file exists already, so the assert also fails on files
        // left over from an earlier run.
        assertTrue(jpg.createNewFile() && raw.createNewFile());
        LoginActivity login = loginScreen(null);
        View button = login.findViewById(R.id.btn_login);

        // "1380000000" has 10 digits, so the click is refused without a request, and the toast can
        // be checked at once without waiting.
        type(login, R.id.et_phone_num, "1380000000");
        type(login, R.id.et_secret_num, "shoot2024");
        button.performClick();
        assertEquals("您输入的电话号码不是11位", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_phone_num, "13800000001");
        type(login, R.id.et_secret_num, "wrong");
        button.performClick();
        // A wrong password needs the server's answer, so the test polls for that toast; the screen
        // must stay open afterwards.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // A server that answers with an HTTP error (404 under its download folder) is reported too.
        RetrofitManager.getInstance().setBaseUrl(System.getProperty("photo.server") + "download/");
        button.performClick();
        waitFor(() -> "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // Restores the api/ base. RetrofitManager is one shared instance, so without this the
        // download/ base would stay in place for every later request.
        RetrofitManager.getInstance().setBaseUrl(System.getProperty("photo.server") + "api/");

        type(login, R.id.et_secret_num, "shoot2024");
        button.performClick();
        // next also waits for the asynchronous login answer before the intent is checked.
        assertEquals(HomePageActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The stored token must be 32 characters long.
        assertEquals(32, SharedPreferenceUtils.getString("access_token").length());
        assertEquals("101", SharedPreferenceUtils.getString("userId"));
        assertTrue(SharedPreferenceUtils.getBoolean("has_logined"));
        // Once the user has switched, materialCode is reset to "". Both M2001 files leave the JPG
        // and RAW folders and reappear in DIR_UNCHECKED under the same names.
        assertEquals("", SharedPreferenceUtils.getString("materialCode"));
        assertFalse(jpg.exists() || raw.exists());
        assertTrue(new File(FileUtils.DIR_UNCHECKED, jpg.getName()).exists());
        assertTrue(new File(FileUtils.DIR_UNCHECKED, raw.getName()).exists());
    }

    /**
     * Follows the flow forgotten password, then SMS code, then reset, then login, reading the code
     * from BackendServer.SMS_LOG.
     */
    @Test
    public void forgottenPasswordBySmsCodeThenLoginWithNewPassword() throws Exception {
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        type(forget, R.id.et_phone_num, "13800000002");
        forget.findViewById(R.id.btn_next_step).performClick();
        CodeInputActivity codeInput = Robolectric.buildActivity(CodeInputActivity.class, next(forget)).setup().get();
        // The newest SMS is the last entry in the log.
        String sms = BackendServer.SMS_LOG.get(BackendServer.SMS_LOG.size() - 1);
        // Passing sms as the message prints the actual text if it does not match. The code is its
        // last six characters.
        assertTrue(sms, sms.matches("SMS to 13800000002: \\d{6}"));

        // Only the second child of the code view is filled. next(codeInput) then shows that this
        // input alone is enough for the screen to start the reset step.
        ViewGroup codeView = codeInput.findViewById(R.id.vcv_verify);
        ((EditText) codeView.getChildAt(1)).setText(sms.substring(sms.length() - 6));
        ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, next(codeInput)).setup().get();
        type(reset, R.id.et_reset_pwd, "newPass77");
        type(reset, R.id.et_confirm_pwd, "newPass77");
        reset.findViewById(R.id.btn_confirm).performClick();

        // The reset screen starts the login screen, and that screen is built from its intent.
        LoginActivity login = loginScreen(next(reset));
        type(login, R.id.et_phone_num, "13800000002");
        // The old password must now be refused.
        type(login, R.id.et_secret_num, "tour2024");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.et_secret_num, "newPass77");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(HomePageActivity.class.getName(), next(login).getComponent().getClassName());
        // A successful login with 13800000002 stores userId 102.
        assertEquals("102", SharedPreferenceUtils.getString("userId"));
    }

    @Test
    public void meTabShowsNicknameAndTodaysCountsThenLogsOut() throws Exception {
        logIn();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.tl_bottom)).getChildAt(2).performClick();
        // Clicking the third bottom tab (index 2) opens the me page. idle runs the fragment
        // transaction and queues its requests before the polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The counts show "0" until their answer comes; all four are set together.
        waitFor(() -> text(home, R.id.tv_name).equals("王小明") && text(home, R.id.tv_shot_counts).equals("8"));
        // Today in the stand-in's data: two groups served and bound, 8 photos, 2 payments.
        assertEquals("2", text(home, R.id.tv_server_counts));
        assertEquals("2", text(home, R.id.tv_charger_counts));
        assertEquals("2", text(home, R.id.tv_binding_counts));

        // Logging out starts the login screen, finishes home and clears both the token and the
        // logged-in flag.
        home.findViewById(R.id.btn_log_out).performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", SharedPreferenceUtils.getString("access_token"));
        assertFalse(SharedPreferenceUtils.getBoolean("has_logined"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Searches only the rows the RecyclerView currently has as children, matching tv_number
     * against the code. A code with no laid-out row fails with an AssertionError.
     */
    private static String nicknameOf(RecyclerView list, String code) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (code.equals(((TextView) row.findViewById(R.id.tv_number)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.tv_nickname)).getText().toString();
            }
        }
        throw new AssertionError(code + " not shown");
    }

    @Test
    public void jobAccountListsShotAndChargeDataByRangeWithRefreshAndPages() throws Exception {
        logIn();
        // The controller is kept so that the last step can pause, stop and destroy the activity.
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        HomePageActivity home = controller.get();
        ((ViewGroup) home.findViewById(R.id.tl_bottom)).getChildAt(0).performClick();
        // Tab 0 is the job account. Its fragment has tag "f0" in the activity's manager, and the
        // shot page inside it also has tag "f0" in the child manager.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment job = home.getSupportFragmentManager().findFragmentByTag("f0");
        View shot = job.getChildFragmentManager().findFragmentByTag("f0").getView();
        RecyclerView list = shot.findViewById(R.id.recyclerView);
        TextView counts = shot.findViewById(R.id.tv_server_count);
        SmartRefreshLayout refresh = shot.findViewById(R.id.refresh_layout);
        // All: 22 groups on two pages of 20.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // The first page holds 20 of the 22 groups, while the summary line counts all 22 groups
        // and 80 photos.
        assertEquals("服务人数：22人　拍摄张数：80张", counts.getText().toString());

        // A range not loaded yet shows nothing until its answer; that answer, come after the user
        // went back to "all", stays off the screen.
        ViewGroup ranges = shot.findViewById(R.id.tl_shot_data);
        // Tab 1 (today) is clicked and then left before its answer arrives; both the list and the
        // counts are cleared at once.
        ranges.getChildAt(1).performClick();
        assertEquals(0, ((BaseRecyclerAdapter<?>) list.getAdapter()).getDataSize());
        assertEquals("服务人数：0人　拍摄张数：0张", counts.getText().toString());
        ranges.getChildAt(0).performClick();
        // settle gives the abandoned answer for today time to arrive. The two checks after it show
        // that it did not replace the "all" data.
        HomeScreensTest.settle(1500);
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("服务人数：22人　拍摄张数：80张", counts.getText().toString());

        // Ranges: today, yesterday, 7 and 30 days before today.
        int[] rows = {2, 1, 7, 18};
        for (int tab = 1; tab <= 4; tab++) {
            ranges.getChildAt(tab).performClick();
            int expected = rows[tab - 1];
            // rows only: a range's empty view counts as one item while its answer is on the way
            waitFor(() -> ((BaseRecyclerAdapter<?>) list.getAdapter()).getDataSize() == expected);
            // Tab 2 is yesterday. The 100 ms of looper time lets the reused rows finish binding
            // before a nickname is read.
            if (tab == 2) {
                // M1003's tourist left no name: the row that showed today's first one shows none.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                assertEquals("", nicknameOf(list, "M1003"));
            }
        }
        // 30 days is one page; "all" still has its second one.
        refresh.autoLoadMore();
        // Three seconds of looper time, more than the 2 s the footer stays open, lets this
        // load-more end before the tab changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ranges.getChildAt(0).performClick();
        refresh.autoLoadMore();
        // The 20 rows of page one plus the 2 on page two make 22.
        waitFor(() -> list.getAdapter().getItemCount() == 22);

        // A group bound and uploaded now shows on today's list after pull to refresh.
        ApiService api = RetrofitManager.getInstance().getRetrofit().create(ApiService.class);
        String bearer = "Bearer " + SharedPreferenceUtils.getString("access_token");
        // M3001 is checked first and must answer with code 200. sendPicAddress then registers one
        // image path for it.
        assertEquals(200, api.checkMaterial(bearer, "M3001").execute().body().getCode());
        UploadBodyBean body = new UploadBodyBean();
        body.setMaterialNum("M3001");
        UploadBodyBean.ImagInfosDTO image = new UploadBodyBean.ImagInfosDTO();
        image.setImagUrl("photos/101/M3001/M3001_1.jpg");
        // List.of gives an immutable list, so it is copied into a mutable ArrayList.
        body.setImagInfos(new ArrayList<>(List.of(image)));
        assertEquals(200, api.sendPicAddress(bearer, body).execute().body().getCode());
        ranges.getChildAt(1).performClick();
        // The layout closes its load-more footer 2 s after the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Pull to refresh reloads today: the 2 earlier rows plus M3001 make 3.
        refresh.autoRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Charge data: 24 payments on two pages.
        ((ViewGroup) job.getView().findViewById(R.id.tb_job_account)).getChildAt(1).performClick();
        // Tab 1 of tb_job_account is the charge page, which has tag "f1" in the same child
        // manager.
        shadowOf(Looper.getMainLooper()).idle();
        View charge = job.getChildFragmentManager().findFragmentByTag("f1").getView();
        RecyclerView chargeList = charge.findViewById(R.id.recyclerView);
        waitFor(() -> chargeList.getAdapter().getItemCount() == 20);
        // 24 paying tourists in total, of which 20 are on page one.
        assertEquals("付费游客：24人　总收益：1050.00元", ((TextView) charge.findViewById(R.id.tv_server_count)).getText().toString());
        ((SmartRefreshLayout) charge.findViewById(R.id.refresh_layout)).autoLoadMore();
        // Load more adds the remaining 4.
        waitFor(() -> chargeList.getAdapter().getItemCount() == 24);

        // The user leaves while a refresh is on its way: its late answer is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The refresh starts and the activity is destroyed inside one block synchronized on the
        // object BackendServer.start() returns, so both steps finish before that lock is released.
        synchronized (BackendServer.start()) {
            ((SmartRefreshLayout) charge.findViewById(R.id.refresh_layout)).autoRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            controller.pause().stop().destroy();
        }
        // settle runs the looper after the destroy, and the test passes only if handling the
        // refresh's late answer throws nothing.
        HomeScreensTest.settle(1500);
    }
}
