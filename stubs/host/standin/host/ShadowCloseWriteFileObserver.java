// Host stand-in: Robolectric shadow of android.os.FileObserver that also reports CLOSE_WRITE (Robolectric's own shadow maps only CREATE, MODIFY, DELETE).
package standin.host;

import android.os.FileObserver;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Watches the folders with java.nio's WatchService on a thread of its own, like a real
 * FileObserver's thread. A file that was written (MODIFY) is reported as CLOSE_WRITE once no
 * further write came for SETTLE_MS and its size stayed the same: a writer that has stopped
 * writing has, here, closed the file. A file moved in by rename gets no CLOSE_WRITE, as on a
 * phone (that is MOVED_TO there).
 */
@Implements(FileObserver.class)
public class ShadowCloseWriteFileObserver {
    private static final String TAG = "ShadowFileObserver";
    private static final long SETTLE_MS = 300;

    @RealObject
    private FileObserver mRealObserver;
    private final List<File> mDirs = new ArrayList<>();
    private int mMask;
    private WatchService mWatchService;
    private Thread mThread;

    @Implementation
    protected void __constructor__(String path, int mask) {
        setTargets(java.util.Collections.singletonList(new File(path)), mask);
    }

    @Implementation(minSdk = 29)
    protected void __constructor__(List<File> files, int mask) {
        setTargets(files, mask);
    }

    private void setTargets(List<File> files, int mask) {
        mDirs.clear();
        mDirs.addAll(files);
        mMask = mask;
    }

    @Implementation
    protected synchronized void startWatching() {
        if (mThread != null) {
            return;
        }
        Map<WatchKey, Path> keys = new HashMap<>();
        try {
            mWatchService = FileSystems.getDefault().newWatchService();
            for (File dir : mDirs) {
                Path path = dir.toPath();
                keys.put(path.register(mWatchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), path);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot watch " + mDirs + ": " + e);
            return;
        }
        WatchService service = mWatchService;
        mThread = new Thread(() -> watch(service, keys), "FileObserver");
        mThread.setDaemon(true);
        mThread.start();
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (mThread == null) {
            return;
        }
        try {
            mWatchService.close();
        } catch (IOException ignored) {
            // closing only ends the watch thread
        }
        mThread = null;
    }

    private void watch(WatchService service, Map<WatchKey, Path> keys) {
        // written file -> {time of last write, size then}
        Map<Path, long[]> pending = new HashMap<>();
        try {
            while (true) {
                WatchKey key = service.poll(50, TimeUnit.MILLISECONDS);
                if (key != null) {
                    Path dir = keys.get(key);
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (dir == null || event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }
                        Path name = (Path) event.context();
                        Path file = dir.resolve(name);
                        if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                            deliver(FileObserver.CREATE, name);
                        } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                            pending.put(file, new long[]{System.currentTimeMillis(), file.toFile().length()});
                            deliver(FileObserver.MODIFY, name);
                        } else {
                            pending.remove(file);
                            deliver(FileObserver.DELETE, name);
                        }
                    }
                    key.reset();
                }
                long now = System.currentTimeMillis();
                for (Iterator<Map.Entry<Path, long[]>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Path, long[]> entry = it.next();
                    File file = entry.getKey().toFile();
                    long[] seen = entry.getValue();
                    if (!file.isFile()) {
                        it.remove();
                    } else if (file.length() != seen[1]) {
                        seen[0] = now;
                        seen[1] = file.length();
                    } else if (now - seen[0] >= SETTLE_MS) {
                        it.remove();
                        deliver(FileObserver.CLOSE_WRITE, entry.getKey().getFileName());
                    }
                }
            }
        } catch (ClosedWatchServiceException | InterruptedException e) {
            // stopWatching
        }
    }

    private void deliver(int event, Path name) {
        if ((mMask & event) == 0) {
            return;
        }
        try {
            mRealObserver.onEvent(event, name.toString());
        } catch (RuntimeException e) {
            // On a phone this would end the app; here the watch goes on and the fault is logged.
            Log.e(TAG, "onEvent(" + event + ", " + name + ") threw", e);
        }
    }
}
