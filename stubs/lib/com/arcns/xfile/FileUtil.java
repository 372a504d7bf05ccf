// Stand-in for the xfile library's com.arcns.xfile.FileUtil (served by no registry here): moves and removes files.
package com.arcns.xfile;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Writes a copy into destDir under the source's own name, then deletes the source. A copy
     * (not a rename) so that watchers of destDir see CLOSE_WRITE.
     */
    public static boolean moveFile(String srcPath, String destDir) {
        File src = new File(srcPath);
        File dir = new File(destDir);
        dir.mkdirs();
        try {
            Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.w(TAG, "moveFile " + srcPath + " -> " + destDir + ": " + e);
            return false;
        }
        return src.delete();
    }

    public static boolean removeFile(String path) {
        return removeFile(new File(path));
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean removeFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child);
            }
        }
        return file.delete();
    }
}
