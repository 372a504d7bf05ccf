/*
 * Robolectric tests for picking images through the album screen and what the app does with them
 * afterwards. A test ContentProvider registered under the MediaStore authority supplies image
 * rows. Each row's bytes come from a stream registered on the shadow ContentResolver. One test
 * goes from home screen to chooser sheet, picker and done, then polls for uploads; one calls the
 * work thread's resume step on a half-written copy; one sends a preview unselection back to the
 * list. Media.IMAGES is static and never cleared, so rows added by one test stay for later tests
 * in the same JVM.
 */
package com.elrafen.photoshootingtour;

import static com.elrafen.photoshootingtour.HomeScreensTest.logIn;
import static com.elrafen.photoshootingtour.HomeScreensTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.imageselector.PreviewActivity;
import com.elrafen.photoshootingtour.bean.OfflinePicsRecord;
import com.elrafen.photoshootingtour.bean.SelectPicBean;
import com.elrafen.photoshootingtour.ui.HomePageActivity;
import com.elrafen.photoshootingtour.ui.SelectPicActivity;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import io.github.tellerel.ui.AlbumActivity;
import standin.host.HostRunner;
import standin.server.BackendServer;
import standin.server.OssServer;

@RunWith(HostRunner.class)
public class AlbumPickTest {

    /** The phone's MediaStore image rows (Robolectric has no media provider); their bytes are registered streams. */
    public static class Media extends ContentProvider {
        /**
         * TreeSet keeps ids unique and sorted, so rows always come out in ascending id order.
         */
        static final Set<Integer> IMAGES = new TreeSet<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection; selection, args and the requested sort order
            // are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id : IMAGES) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.Images.Media._ID: row[i] = id; break;
                        case MediaStore.Images.Media.MIME_TYPE: row[i] = "image/jpeg"; break;
                        // Seconds, as in the real column; MediaLoader multiplies by 1000, and a
                        // larger id gets a later time.
                        case MediaStore.Images.Media.DATE_MODIFIED: row[i] = 1700000000L + id; break;
                        case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                        // Columns the provider does not know stay null.
                        default: break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Uri addImage(int id, String content) throws Exception {
        // The provider is registered only with the first image added, while the set is still
        // empty.
        if (Media.IMAGES.isEmpty()) {
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        }
        Media.IMAGES.add(id);
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // Each open of this URI returns a fresh stream of the given text as UTF-8, which is what
        // the app copies and uploads.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /** The bytes of an uploaded object whose key ends with name, or null. */
    private static byte[] uploaded(String name) {
        // Matches by suffix so the test needs no knowledge of the key's prefix; the first match
        // wins and null means nothing was uploaded.
        for (Map.Entry<String, byte[]> e : OssServer.objects().entrySet()) {
            if (e.getKey().endsWith(name)) return e.getValue();
        }
        return null;
    }

    @Test
    public void albumPicksAreCopiedToReadyAndUploaded() throws Exception {
        logIn();
        // This code becomes the prefix of the copied names checked below, e.g. M1001_11.jpg from
        // code and MediaStore id.
        SharedPreferenceUtils.putString("materialCode", "M1001");
        addImage(11, "first picture");
        addImage(12, "second picture");
        // Added but never tapped; its upload is asserted absent below.
        addImage(13, "not picked");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Drains the main looper so the home screen finishes starting up.
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.btn_to_select_pic).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());

        // The started intent is replayed into a real AlbumActivity; start() stored the callback
        // statically, so done still reaches the app.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        RecyclerView grid = album.findViewById(io.github.tellerel.R.id.album_rv);
        // Loading runs on its own thread, so the test polls until all three rows are counted and
        // laid out.
        waitFor(() -> grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3);
        View done = album.findViewById(io.github.tellerel.R.id.album_done_tv);
        // No picks yet, so updateDone has left done disabled.
        assertFalse(done.isEnabled());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // updateDone appends the count in brackets to the done label.
        assertEquals("完成(2)", ((TextView) done).getText().toString());
        done.performClick();
        // done() finishes the screen before calling the callback.
        assertTrue(album.isFinishing());

        // The workbench unbinds at once; the copies go on in the background and are uploaded from the ready folder.
        assertEquals("", SharedPreferenceUtils.getString("materialCode"));
        // Polls because uploads run in the background; positions 0 and 1 hold ids 11 and 12 since
        // the provider returns ascending ids.
        waitFor(() -> uploaded("M1001_11.jpg") != null && uploaded("M1001_12.jpg") != null);
        // Waits until the preferences store holds no entries at all.
        waitFor(() -> SharedPreferenceUtils.sharedPreferences.getAll().isEmpty());
        // The uploaded bytes equal the stream registered for id 11.
        assertArrayEquals("first picture".getBytes(StandardCharsets.UTF_8), uploaded("M1001_11.jpg"));
        assertEquals(null, uploaded("M1001_13.jpg"));
        // The ready-folder copy is removed once uploaded.
        waitFor(() -> !new File(FileUtils.DIR_READY, "M1001_11.jpg").exists());
        // The bind record for the code must list a URL ending in the second file's name.
        waitFor(() -> BackendServer.bindRecords().stream().anyMatch(u -> "M1001".equals(u.materialNum)
                && u.imagUrls.stream().anyMatch(url -> url.endsWith("M1001_12.jpg"))));
    }

    @Test
    public void cutOffCopyIsDoneAtNextStart() throws Exception {
        logIn();
        // Uploads fail here, so the copy stays in the ready folder to be looked at.
        OssServer.setRefuseAll(true);
        Uri uri = addImage(21, "taken while offline");
        // The record keyed by id 21 pairs the image URI with its code, giving the file name used
        // below.
        SharedPreferenceUtils.putPicId(21, new OfflinePicsRecord(uri.toString(), "M1002"));
        // The app was stopped half way through the copy: the record is there, the file short.
        File copy = new File(FileUtils.DIR_READY, "M1002_21.jpg");
        // Only the first word of the content, as left by an interrupted copy.
        Files.write(copy.toPath(), "taken".getBytes(StandardCharsets.UTF_8));

        // What the work thread does first when the app starts.
        Method resume = WorkThread.class.getDeclaredMethod("continueCopyOfflinePic");
        resume.setAccessible(true);
        resume.invoke(WorkThread.getInstance(RuntimeEnvironment.getApplication()));

        // Resuming rewrites the whole content from the source URI.
        assertEquals("taken while offline", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // The record is gone once the copy is complete, leaving no preference entries.
        assertTrue(SharedPreferenceUtils.sharedPreferences.getAll().isEmpty());
    }

    @Test
    public void previewUnselectUnchecksInList() throws Exception {
        ArrayList<SelectPicBean> pictures = new ArrayList<>();
        // Two checked pictures in the cache directory, named with code M1003 and the loop index.
        for (int i = 0; i < 2; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "M1003_" + i + ".jpg");
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            SelectPicBean bean = new SelectPicBean(file.getPath(), 0, "", "", Uri.fromFile(file));
            bean.setChecked(true);
            pictures.add(bean);
        }
        SelectPicBean first = pictures.get(0), second = pictures.get(1);
        // Must come before the activity is built, since the list reads these pictures on creation.
        SelectPicActivity.setData(pictures);
        SelectPicActivity list = Robolectric.buildActivity(SelectPicActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.rv_select_pic);
        shadowOf(Looper.getMainLooper()).idle();

        // setData shows the newest first: the second picture is at position 0.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The list opens the preview for a result with request code 18.
        assertEquals(18, started.requestCode);
        Intent request = started.intent;
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, request).setup().get();
        // Found by its visible text, searching the whole decor view.
        CheckBox select = find(preview.getWindow().getDecorView(), CheckBox.class, "选择");
        assertTrue(select.isChecked());
        select.performClick();
        assertFalse(select.isChecked());
        // After unchecking, the confirm label counts one remaining pick.
        find(preview.getWindow().getDecorView(), Button.class, "确定(1)").performClick();
        assertTrue(preview.isFinishing());

        // Hands the preview's result intent to the list as if the preview had returned.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isChecked());
        assertTrue(first.isChecked());
        // Position 0 is the second picture, whose row box must now be clear.
        CheckBox rowBox = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_select_item);
        assertFalse(rowBox.isChecked());

        // Unselecting the last one too leaves nothing checked.
        Thread.sleep(1100);
        // Position 1 holds the first picture.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        request = shadowOf(list).getNextStartedActivityForResult().intent;
        preview = Robolectric.buildActivity(PreviewActivity.class, request).setup().get();
        find(preview.getWindow().getDecorView(), CheckBox.class, "选择").performClick();
        // With nothing selected the confirm label carries no count.
        find(preview.getWindow().getDecorView(), Button.class, "确定").performClick();
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isChecked());
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first in child order, returning the first view of the type with exactly this text,
        // or null; the cast assumes the type is a TextView subclass, as CheckBox and Button are.
        if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
