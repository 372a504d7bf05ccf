package com.elrafen.photoshootingtour.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.elrafen.photoshootingtour.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's photo folders and file helpers. Photo file names start with "<materialCode>_", which
 * is how OSSUtils finds the code again after it is unbound.
 */
public class FileUtils {
    public static final String TAG = "FileUtils";

    // MyApplication.onCreate sets its context before the first use of this class.
    private static final String ROOT = rootDir();
    /** 待上传 */
    public static String DIR_READY = ROOT + "/ready";
    public static String DIR_JPG = ROOT + "/jpg";
    public static String DIR_RAW = ROOT + "/raw";
    /** 未选中的照片，设置页面可清除 */
    public static String DIR_UNCHECKED = ROOT + "/unchecked";

    private static String rootDir() {
        Context context = MyApplication.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static void createDirForApp() {
        createDirIfNotExist(DIR_READY);
        createDirIfNotExist(DIR_JPG);
        createDirIfNotExist(DIR_RAW);
        createDirIfNotExist(DIR_UNCHECKED);
    }

    public static void createDirIfNotExist(String dir) {
        File file = new File(dir);
        if (!file.exists() && !file.mkdirs()) {
            Utils.logW(TAG, "mkdirs failed: " + dir);
        }
    }

    public static void moveFilesToDir(String fromDir, String toDir) {
        createDirIfNotExist(toDir);
        for (String path : getAllFiles(fromDir)) {
            File file = new File(path);
            if (!file.renameTo(new File(toDir, file.getName()))) {
                Utils.logW(TAG, "move failed: " + path);
            }
        }
    }

    /**
     * Absolute paths of the plain files in dir, sorted by name; empty when dir is missing.
     */
    public static List<String> getAllFiles(String dir) {
        List<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return paths;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Copies the picture behind src into DIR_READY. The file is written in place under a name
     * fixed by picId, so the ready folder's observer queues it on CLOSE_WRITE and a copy resumed
     * at the next start overwrites a cut-off one. The offline record goes only after a full copy.
     */
    public static void savePicToLocalStorage(Context context, Uri src, String materialCode, int picId) {
        createDirIfNotExist(DIR_READY);
        File dest = new File(DIR_READY, materialCode + "_" + picId + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) {
                throw new IOException("no stream for " + src);
            }
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Utils.logE(TAG, "copy failed: " + src + ", " + e);
            // A half-written file must not be uploaded; the record stays for the next start.
            dest.delete();
            return;
        }
        SharedPreferenceUtils.removePicId(String.valueOf(picId));
    }

    /**
     * Free bytes of the storage that holds the app's folders, -1 when unknown.
     */
    public static long getAvailableExternalMemorySize() {
        try {
            return new StatFs(ROOT).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
