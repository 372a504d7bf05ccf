// Host stand-in: starts the stand-in servers and does what Android itself does for the app in Robolectric.
package standin.host;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.server.BackendServer;
import standin.server.OssServer;

public class Host {
    private static BackendServer sBackend;
    private static OssServer sOss;
    private static Thread.UncaughtExceptionHandler sHostHandler;
    private static Throwable sCrash;

    /**
     * Starts the back end and the object storage on 127.0.0.1 and points the app's URL setting at them.
     */
    public static void startServers() throws IOException {
        sHostHandler = Thread.getDefaultUncaughtExceptionHandler();
        sBackend = BackendServer.start();
        sOss = OssServer.start();
        System.setProperty("photo.server", "http://127.0.0.1:" + sBackend.port() + "/");
        System.setProperty("photo.oss", "http://127.0.0.1:" + sOss.port());
    }

    /**
     * Android's startup provider initialises WorkManager before the app runs; Robolectric runs no provider.
     */
    public static void applicationCreated() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManager.initialize(app, new Configuration.Builder().build());
        // A crash on one of the app's threads ends its process on a phone; here it fails the test
        // instead of ending the test VM through the app's crash reporter.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            sCrash = e;
            e.printStackTrace();
        });
    }

    /**
     * The process ends: its threads stop, so that the next test's process starts alone.
     */
    public static void endProcess() {
        // The app's crash handler would end the whole test VM when a stopped thread throws.
        Thread.setDefaultUncaughtExceptionHandler(sHostHandler);
        sBackend.stop();
        sOss.stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getContextClassLoader() == Host.class.getClassLoader() && thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }
        if (sCrash != null) {
            throw new IllegalStateException("the app crashed on a background thread", sCrash);
        }
    }
}
