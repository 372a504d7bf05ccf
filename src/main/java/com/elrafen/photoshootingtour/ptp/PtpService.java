/*
 * Picks a USB device with a still image class interface, gets USB permission for it if needed,
 * claims that interface and hands its endpoints to a GenericCamera, then keeps that camera until a
 * detach broadcast names its device. initialize is the entry point. When permission is missing,
 * the permission receiver calls initialize again with the system's answer intent. One Singleton
 * instance holds the camera, both receivers and the listener. setCameraListener must come before
 * initialize, which calls the listener directly.
 */
package com.elrafen.photoshootingtour.ptp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.elrafen.photoshootingtour.util.Utils;

/**
 * Finds the USB camera (an interface of the still image class), gets permission for it, opens it
 * and keeps its PtpCamera until the camera is detached.
 */
public class PtpService {
    private static final String TAG = "PtpService";
    private static final String ACTION_USB_PERMISSION = "com.elrafen.photoshootingtour.USB_PERMISSION";

    public static class Singleton {
        private static PtpService sInstance;

        public static synchronized PtpService getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new PtpService();
            }
            return sInstance;
        }
    }

    private Context mContext;
    private Camera.CameraListener mListener;
    private PtpCamera mCamera;
    private BroadcastReceiver mDetachReceiver;
    private Context mDetachContext;
    private BroadcastReceiver mPermissionReceiver;

    private PtpService() {
    }

    public void setCameraListener(Camera.CameraListener listener) {
        mListener = listener;
    }

    /** The open camera, or null when none is. */
    public synchronized PtpCamera getCamera() {
        // A camera in State.Stopped counts as not open here even while mCamera still holds it, so
        // callers then get null.
        return mCamera != null && mCamera.getState() != PtpCamera.State.Stopped ? mCamera : null;
    }

    /**
     * Opens the camera named by the intent's EXTRA_DEVICE, or else the first attached one. The
     * intent may carry no device at all (the launcher intent).
     */
    public synchronized void initialize(Context context, Intent intent) {
        mContext = context.getApplicationContext();
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // The launcher intent has no EXTRA_DEVICE, so device is null and the scan below runs.
        UsbDevice device = intent == null ? null : (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A device from the intent that lacks a still image interface is also replaced by the
        // scan, and the first match in getDeviceList order wins.
        if (findStillImageInterface(device) == null) {
            device = null;
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (findStillImageInterface(d) != null) {
                    device = d;
                    break;
                }
            }
        }
        if (device == null) {
            Utils.logI(TAG, "no camera attached");
            // With nothing attached, any camera still held is stopped and its detach receiver
            // dropped before the listener hears of it.
            closeCamera();
            mListener.onNoCameraFound();
            return;
        }
        PtpCamera camera = getCamera();
        if (camera != null && camera.getDevice().equals(device)) {
            // Already open: a screen made since then learns the state again.
            if (camera.getState() == PtpCamera.State.Active) {
                mListener.onCameraStarted(camera);
            }
            return;
        }
        // After a granted request the answer intent lands here again, and hasPermission is then
        // true, so it goes on to open.
        if (usbManager.hasPermission(device)) {
            open(usbManager, device);
        } else {
            requestPermission(usbManager, device);
        }
    }

    private void open(UsbManager usbManager, UsbDevice device) {
        UsbInterface usbInterface = findStillImageInterface(device);
        UsbEndpoint bulkIn = null, bulkOut = null, eventIn = null;
        // The last bulk endpoint of each direction and the last interrupt IN endpoint win; eventIn
        // may stay null.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            boolean in = ep.getDirection() == UsbConstants.USB_DIR_IN;
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (in) {
                    bulkIn = ep;
                } else {
                    bulkOut = ep;
                }
            } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && in) {
                eventIn = ep;
            }
        }
        // Only the two bulk endpoints are required; a camera without an interrupt endpoint still
        // opens.
        if (bulkIn == null || bulkOut == null) {
            mListener.onError("camera without bulk endpoints: " + device.getDeviceName());
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        // force true lets the claim detach a kernel driver bound to the interface.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            if (connection != null) {
                // Closed when the claim fails, so the device is not left open without a camera
                // owning it.
                connection.close();
            }
            mListener.onError("cannot open camera: " + device.getDeviceName());
            return;
        }
        // The old camera is closed only after the new connection is claimed, so a failure above
        // leaves it in place; this also unregisters its detach receiver, so at most one is
        // registered.
        closeCamera();
        mCamera = new GenericCamera(device, connection, usbInterface, bulkIn, bulkOut, eventIn, mListener);
        mDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice gone = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                PtpCamera camera = getCamera();
                // Detaches of other USB devices are ignored; onCameraStopped gets the camera taken
                // before closeCamera cleared the field.
                if (camera != null && camera.getDevice().equals(gone)) {
                    closeCamera();
                    mListener.onCameraStopped(camera);
                }
            }
        };
        // Kept so closeCamera unregisters from the same context the receiver was registered on.
        mDetachContext = mContext;
        register(mDetachReceiver, UsbManager.ACTION_USB_DEVICE_DETACHED);
        mCamera.start();
    }

    private void requestPermission(UsbManager usbManager, UsbDevice device) {
        // Repeated requests before an answer reuse the one registered receiver.
        if (mPermissionReceiver == null) {
            mPermissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // One-shot: the receiver unregisters itself and clears the field, so the next
                    // request registers a new one.
                    mContext.unregisterReceiver(this);
                    mPermissionReceiver = null;
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        initialize(context, intent);
                    } else {
                        mListener.onError("USB permission denied");
                    }
                }
            };
            register(mPermissionReceiver, ACTION_USB_PERMISSION);
        }
        // Mutable: the system adds the device and the answer to the intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // setPackage keeps the broadcast inside this app, which the not-exported receiver needs.
        Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, answer, flags));
    }

    /**
     * Nothing open is fine: both fields are cleared, so a second call does nothing.
     */
    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stop();
            mCamera = null;
        }
        if (mDetachReceiver != null) {
            mDetachContext.unregisterReceiver(mDetachReceiver);
            mDetachReceiver = null;
        }
    }

    /**
     * From Android 13 a runtime receiver needs an export flag; not exported still gets system
     * broadcasts such as the detach.
     */
    private void register(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns the first still image interface, or null for a null device or one without such an
     * interface.
     */
    private static UsbInterface findStillImageInterface(UsbDevice device) {
        if (device == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                return usbInterface;
            }
        }
        return null;
    }
}
