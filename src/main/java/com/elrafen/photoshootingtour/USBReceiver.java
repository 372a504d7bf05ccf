/*
 * Reacts to USB attach and detach broadcasts. On attach it sets the CameraListenerImpl singleton
 * on the PtpService singleton and then passes the attach intent to initialize. On detach it posts
 * a sticky ConnectionEvent(false) on the default EventBus. isUsbCameraDevice checks a device's
 * interfaces against a class code.
 */
package com.elrafen.photoshootingtour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.elrafen.photoshootingtour.event.ConnectionEvent;
import com.elrafen.photoshootingtour.ptp.PtpService;
import com.elrafen.photoshootingtour.ptp.listener.CameraListenerImpl;
import com.elrafen.photoshootingtour.util.Utils;

import org.greenrobot.eventbus.EventBus;

public class USBReceiver extends BroadcastReceiver {
    public static final String TAG = "USBReceiver";
    /**
     * Interface class value that isUsbCameraDevice matches against each interface of the device.
     */
    private static final int  USB_CAMERA_TYPE = 14;
    private PtpService ptpService;

    private boolean isUsbCameraDevice(UsbDevice usbDevice){
        if (usbDevice == null){
            return false;
        }
        Utils.logI(TAG, "isUsbCameraDevice  usbDevice " +usbDevice.getProductName() + usbDevice.getDeviceClass()
            + ", subclass = " + usbDevice.getDeviceSubclass());
        boolean isCamera = false;
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++){
            UsbInterface face = usbDevice.getInterface(i);
            // An interface is examined only when it has no name or its name equals the device's
            // product name.
            if (face.getName() == null || usbDevice.getProductName().equals(face.getName())){
                if (face.getInterfaceClass() == USB_CAMERA_TYPE){
                    isCamera = true;
                    break;
                }
            }
        }
        Utils.logI(TAG, "onReceive usbDevice = " + usbDevice.getProductName() + "isCamera = " +isCamera);
        return isCamera;
    }
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // The application context is passed on because the PtpService singleton outlives this
        // broadcast.
        final Context context = ctx.getApplicationContext();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // The listener is set before initialize is called on the same instance.
            PtpService.Singleton.getInstance(context).setCameraListener(CameraListenerImpl.getInstance());
            PtpService.Singleton.getInstance(context).initialize(context, intent);
        }else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
            // Sticky, so a subscriber that registers after the detach still receives the
            // disconnected state.
            EventBus.getDefault().postSticky(new ConnectionEvent(false));
        }
    }
}
