package com.elrafen.photoshootingtour.ptp;

import android.graphics.Bitmap;

import com.elrafen.photoshootingtour.ptp.model.ObjectInfo;

/**
 * A camera reached over PTP. Requests run one after another on the camera's worker thread, and
 * every callback comes from that thread (never the main thread).
 */
public interface Camera {

    void retrieveStorages(StorageInfoListener listener);

    /** objectFormat 0 asks for objects of every format. */
    void retrieveImageHandles(StorageInfoListener listener, int storageId, int objectFormat);

    void retrieveImageInfo(RetrieveImageInfoListener listener, int objectHandle);

    /** Copies the whole object into the app's photo folder under the bound material code. */
    void queueCopyNewImage(int objectHandle);

    /** Connection state of the camera, as PtpService reports it. */
    interface CameraListener {
        void onCameraStarted(Camera camera);

        void onCameraStopped(Camera camera);

        void onNoCameraFound();

        void onError(String message);

        /** The camera reported a new object, e.g. a photo just taken. */
        void onObjectAdded(Camera camera, int objectHandle);
    }

    interface StorageInfoListener {
        void onStorageFound(int storageId, String label);

        void onAllStoragesFound();

        /** handles is null when the camera could not list them. */
        void onImageHandlesRetrieved(PtpCamera camera, int[] handles);
    }

    interface RetrieveImageInfoListener {
        /** info is null when the camera could not describe the object; thumbnail is null for non-JPEG objects. */
        void onImageInfoRetrieved(int objectHandle, ObjectInfo info, Bitmap thumbnail);
    }
}
