package com.elrafen.photoshootingtour.ptp.listener;

import com.elrafen.photoshootingtour.ptp.Camera;
import com.elrafen.photoshootingtour.ptp.PtpCamera;

/**
 * Keeps the last handle list a camera gave, for screens that read it later.
 */
public class StorageInfoListenerImpl implements Camera.StorageInfoListener {

    public static int[] GLOBAL_HANDLES = new int[0];

    @Override
    public void onStorageFound(int storageId, String label) {
    }

    @Override
    public void onAllStoragesFound() {
    }

    @Override
    public void onImageHandlesRetrieved(PtpCamera camera, int[] handles) {
        if (handles != null) {
            GLOBAL_HANDLES = handles;
        }
    }
}
