package com.elrafen.photoshootingtour.ptp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.elrafen.photoshootingtour.ptp.model.ObjectInfo;
import com.elrafen.photoshootingtour.util.FileUtils;
import com.elrafen.photoshootingtour.util.SharedPreferenceUtils;
import com.elrafen.photoshootingtour.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One PTP session over a claimed USB still image interface. Operations are queued and run in
 * order on one worker thread; a second thread reads the interrupt endpoint for camera events.
 */
public abstract class PtpCamera implements Camera {
    private static final String TAG = "PtpCamera";

    public enum State {Starting, Active, Stopped}

    private static final int TIMEOUT_MS = 5000;
    private static final int EVENT_TIMEOUT_MS = 500;
    // Android before API 28 moves at most 16 KiB per bulkTransfer.
    private static final int CHUNK_SIZE = 16384;
    private static final int SESSION_ID = 1;

    private final UsbDevice mDevice;
    private final UsbDeviceConnection mConnection;
    private final UsbInterface mInterface;
    private final UsbEndpoint mBulkIn;
    private final UsbEndpoint mBulkOut;
    private final UsbEndpoint mEventIn;
    private final CameraListener mListener;
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();
    private final byte[] mInBuffer = new byte[CHUNK_SIZE];
    private volatile State mState = State.Starting;
    // OpenSession goes with transaction id 0; the session's transactions count from 1.
    private int mTransactionId = 0;

    protected PtpCamera(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface,
                        UsbEndpoint bulkIn, UsbEndpoint bulkOut, UsbEndpoint eventIn, CameraListener listener) {
        mDevice = device;
        mConnection = connection;
        mInterface = usbInterface;
        mBulkIn = bulkIn;
        mBulkOut = bulkOut;
        mEventIn = eventIn;
        mListener = listener;
    }

    /** RAW files go to FileUtils.DIR_RAW; what is neither JPEG nor RAW is not copied. */
    protected abstract boolean isRaw(ObjectInfo info);

    public State getState() {
        return mState;
    }

    UsbDevice getDevice() {
        return mDevice;
    }

    void start() {
        new Thread(this::runRequests, "ptp-worker").start();
        mQueue.add(() -> {
            int code = transact(PtpConstants.OP_OPEN_SESSION, null, SESSION_ID);
            if (code == PtpConstants.RESPONSE_OK || code == PtpConstants.RESPONSE_SESSION_ALREADY_OPEN) {
                mState = State.Active;
                if (mEventIn != null) {
                    new Thread(this::readEvents, "ptp-events").start();
                }
                mListener.onCameraStarted(this);
            } else {
                Utils.logW(TAG, "OpenSession failed: " + Integer.toHexString(code));
                stop();
                mListener.onError("OpenSession failed");
            }
        });
    }

    /** Ends both threads; the worker releases the interface and closes the connection. */
    void stop() {
        mState = State.Stopped;
        // wakes the worker if it waits for work
        mQueue.add(() -> {
        });
    }

    @Override
    public void retrieveStorages(StorageInfoListener listener) {
        enqueue(() -> {
            int[] ids = getIntArray(PtpConstants.OP_GET_STORAGE_IDS);
            if (ids != null) {
                for (int id : ids) {
                    // A logical id of 0 is a card slot without a card.
                    if ((id & 0xffff) != 0) {
                        listener.onStorageFound(id, getStorageLabel(id));
                    }
                }
            }
            listener.onAllStoragesFound();
        });
    }

    @Override
    public void retrieveImageHandles(StorageInfoListener listener, int storageId, int objectFormat) {
        // the third parameter 0: objects of the whole storage, whatever folder they are in
        enqueue(() -> listener.onImageHandlesRetrieved(this,
                getIntArray(PtpConstants.OP_GET_OBJECT_HANDLES, storageId, objectFormat, 0)));
    }

    @Override
    public void retrieveImageInfo(RetrieveImageInfoListener listener, int objectHandle) {
        enqueue(() -> {
            ObjectInfo info = getObjectInfo(objectHandle);
            Bitmap thumbnail = null;
            if (info != null && info.isJpeg()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (transact(PtpConstants.OP_GET_THUMB, data, objectHandle) == PtpConstants.RESPONSE_OK) {
                    thumbnail = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
                }
            }
            listener.onImageInfoRetrieved(objectHandle, info, thumbnail);
        });
    }

    @Override
    public void queueCopyNewImage(int objectHandle) {
        enqueue(() -> copyObject(objectHandle));
    }

    private void copyObject(int handle) {
        String materialCode = SharedPreferenceUtils.getString("materialCode");
        if (TextUtils.isEmpty(materialCode)) {
            // Like the album import: nothing is copied before a code is scanned; the photo stays on the card.
            Utils.logW(TAG, "no material code bound, object " + handle + " not copied");
            return;
        }
        ObjectInfo info = getObjectInfo(handle);
        if (info == null) {
            return;
        }
        String dir = info.isJpeg() ? FileUtils.DIR_JPG : isRaw(info) ? FileUtils.DIR_RAW : null;
        if (dir == null) {
            Utils.logI(TAG, "not a photo, not copied: " + info.getFilename());
            return;
        }
        new File(dir).mkdirs();
        // The upload takes the material code from the name, up to the first '_'. The file is
        // written under its final name: the workbench lists it when it is closed (CLOSE_WRITE).
        File file = new File(dir, materialCode + "_" + new File(info.getFilename()).getName());
        boolean copied;
        try (OutputStream out = new FileOutputStream(file)) {
            copied = transact(PtpConstants.OP_GET_OBJECT, out, handle) == PtpConstants.RESPONSE_OK;
        } catch (IOException e) {
            Utils.logE(TAG, "copy failed: " + e);
            copied = false;
        }
        if (!copied && file.delete()) {
            Utils.logW(TAG, "incomplete copy removed: " + file);
        }
    }

    private void enqueue(Runnable request) {
        if (mState == State.Stopped) {
            Utils.logW(TAG, "camera stopped, request dropped");
            return;
        }
        mQueue.add(request);
    }

    private void runRequests() {
        try {
            while (mState != State.Stopped) {
                Runnable request = mQueue.take();
                if (mState != State.Stopped) {
                    try {
                        request.run();
                    } catch (RuntimeException e) {
                        // a fault in a caller's callback must not end the session
                        Utils.logE(TAG, "request failed: " + e);
                    }
                }
            }
        } catch (InterruptedException e) {
            mState = State.Stopped;
        }
        mConnection.releaseInterface(mInterface);
        mConnection.close();
    }

    private void readEvents() {
        byte[] buffer = new byte[64];
        while (mState == State.Active) {
            int n = mConnection.bulkTransfer(mEventIn, buffer, buffer.length, EVENT_TIMEOUT_MS);
            if (n < 0) {
                // a timeout, or the device is gone (then the detach broadcast stops the camera)
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            ByteBuffer b = PtpPacket.wrap(buffer, n);
            if (n >= PtpConstants.HEADER_SIZE + 4) {
                b.getInt();
                int type = b.getShort() & 0xffff;
                int code = b.getShort() & 0xffff;
                b.getInt();
                if (type == PtpConstants.TYPE_EVENT && code == PtpConstants.EVENT_OBJECT_ADDED) {
                    mListener.onObjectAdded(this, b.getInt());
                }
            }
        }
    }

    private String getStorageLabel(int storageId) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String label = "";
        if (transact(PtpConstants.OP_GET_STORAGE_INFO, data, storageId) == PtpConstants.RESPONSE_OK) {
            ByteBuffer b = PtpPacket.wrap(data.toByteArray(), data.size());
            // StorageType, FilesystemType, AccessCapability u16; MaxCapacity, FreeSpaceInBytes
            // u64; FreeSpaceInImages u32
            b.position(2 + 2 + 2 + 8 + 8 + 4);
            String description = PtpPacket.readString(b);
            String volumeLabel = PtpPacket.readString(b);
            // The description names the slot ("SD1"); two cards may share a volume label.
            label = !TextUtils.isEmpty(description) ? description : volumeLabel;
        }
        return TextUtils.isEmpty(label) ? String.format("0x%08X", storageId) : label;
    }

    private ObjectInfo getObjectInfo(int handle) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (transact(PtpConstants.OP_GET_OBJECT_INFO, data, handle) != PtpConstants.RESPONSE_OK) {
            return null;
        }
        return ObjectInfo.parse(PtpPacket.wrap(data.toByteArray(), data.size()));
    }

    private int[] getIntArray(int operation, int... params) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (transact(operation, data, params) != PtpConstants.RESPONSE_OK) {
            return null;
        }
        return PtpPacket.readIntArray(PtpPacket.wrap(data.toByteArray(), data.size()));
    }

    /**
     * One transaction: the command container out, then the data container (if the camera sends
     * one) into out, then the response. Returns the response code, or -1 when a transfer failed.
     */
    private int transact(int operation, OutputStream out, int... params) {
        byte[] command = PtpPacket.command(operation, mTransactionId++, params);
        if (mConnection.bulkTransfer(mBulkOut, command, command.length, TIMEOUT_MS) != command.length) {
            Utils.logW(TAG, "command not sent: " + Integer.toHexString(operation));
            return -1;
        }
        try {
            while (true) {
                int n = mConnection.bulkTransfer(mBulkIn, mInBuffer, mInBuffer.length, TIMEOUT_MS);
                if (n == 0) {
                    // the zero-length packet that ends a container filling whole packets
                    continue;
                }
                if (n < PtpConstants.HEADER_SIZE) {
                    Utils.logW(TAG, "no answer to " + Integer.toHexString(operation));
                    return -1;
                }
                ByteBuffer b = PtpPacket.wrap(mInBuffer, n);
                long length = b.getInt() & 0xffffffffL;
                int type = b.getShort() & 0xffff;
                int code = b.getShort() & 0xffff;
                if (type == PtpConstants.TYPE_RESPONSE) {
                    return code;
                }
                if (type != PtpConstants.TYPE_DATA) {
                    return -1;
                }
                if (out != null) {
                    out.write(mInBuffer, PtpConstants.HEADER_SIZE, n - PtpConstants.HEADER_SIZE);
                }
                // A container larger than one transfer goes on in the next transfers.
                for (long left = length - n; left > 0; left -= n) {
                    n = mConnection.bulkTransfer(mBulkIn, mInBuffer, mInBuffer.length, TIMEOUT_MS);
                    if (n <= 0) {
                        Utils.logW(TAG, "data cut off: " + Integer.toHexString(operation));
                        return -1;
                    }
                    if (out != null) {
                        out.write(mInBuffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Utils.logE(TAG, "writing data failed: " + e);
            return -1;
        }
    }
}
