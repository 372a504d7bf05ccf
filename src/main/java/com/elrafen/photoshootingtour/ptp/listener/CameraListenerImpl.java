/*
 * Turns camera callbacks into ConnectionEvent posts on the default EventBus: true only when a
 * session opens, false for stop, no camera or error, so subscribers see only connected or not. One
 * shared instance serves as the listener.
 */
package com.elrafen.photoshootingtour.ptp.listener;

import com.elrafen.photoshootingtour.event.ConnectionEvent;
import com.elrafen.photoshootingtour.ptp.Camera;
import com.elrafen.photoshootingtour.util.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the screens about the camera connection (ConnectionEvent) and copies every photo the
 * camera reports as newly taken.
 */
public class CameraListenerImpl implements Camera.CameraListener {
    private static final String TAG = "CameraListenerImpl";
    private static final CameraListenerImpl INSTANCE = new CameraListenerImpl();

    public static CameraListenerImpl getInstance() {
        return INSTANCE;
    }

    private CameraListenerImpl() {
    }

    @Override
    public void onCameraStarted(Camera camera) {
        Utils.logI(TAG, "camera session open");
        EventBus.getDefault().post(new ConnectionEvent(true));
    }

    @Override
    public void onCameraStopped(Camera camera) {
        Utils.logI(TAG, "camera session ended");
        EventBus.getDefault().post(new ConnectionEvent(false));
    }

    @Override
    public void onNoCameraFound() {
        // Posted without a log line, unlike the other callbacks.
        EventBus.getDefault().post(new ConnectionEvent(false));
    }

    @Override
    public void onError(String message) {
        Utils.logW(TAG, "camera error: " + message);
        EventBus.getDefault().post(new ConnectionEvent(false));
    }

    @Override
    public void onObjectAdded(Camera camera, int objectHandle) {
        Utils.logI(TAG, "new object on the camera: " + objectHandle);
        // No copy happens here; the handle goes back to the reporting camera's queue.
        camera.queueCopyNewImage(objectHandle);
    }
}
