package io.github.tellerel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's images from MediaStore. Blocking: call it off the main thread.
 */
public final class MediaLoader {
    private static final String TAG = "MediaLoader";

    private MediaLoader() {
    }

    /**
     * Images only (videos are left out, as Folder does), newest first, grouped by bucket in the
     * order buckets first appear; the first folder, named allName, holds every image.
     */
    public static List<Folder> loadFolders(Context context, String allName) {
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        List<MediaData> all = new ArrayList<>();
        Map<String, List<MediaData>> buckets = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(collection, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                MediaData data = new MediaData(collection, cursor.getInt(0), cursor.getString(1),
                        cursor.getLong(2) * 1000);
                String bucket = cursor.isNull(3) ? "" : cursor.getString(3);
                all.add(data);
                if (!buckets.containsKey(bucket)) {
                    buckets.put(bucket, new ArrayList<>());
                }
                buckets.get(bucket).add(data);
            }
        } catch (RuntimeException e) {
            // e.g. the read permission was withdrawn: the picker shows nothing
            LogProxy.e(TAG, e);
        }
        List<Folder> folders = new ArrayList<>();
        folders.add(new Folder(allName, all));
        for (Map.Entry<String, List<MediaData>> entry : buckets.entrySet()) {
            folders.add(new Folder(entry.getKey(), entry.getValue()));
        }
        LogProxy.d(TAG, "images: " + all.size() + ", buckets: " + buckets.size());
        return folders;
    }
}
