// Stand-in for plugging a USB PTP camera into the phone: registers the device with Robolectric's UsbManager and sends the attach/detach broadcasts.
package standin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A camera serving the photos of a folder (its subfolders, if any, are the card slots). Needs
 * ShadowPtpUsbConnection loaded. Usage: {@code PtpCameraStandIn cam = PtpCameraStandIn.attach(app, folder); ... cam.detach();}
 */
public final class PtpCameraStandIn {
    private static final Map<String, PtpResponder> RESPONDERS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(2);

    private final Context mContext;
    private final UsbDevice mDevice;
    private final PtpResponder mResponder;

    private PtpCameraStandIn(Context context, UsbDevice device, PtpResponder responder) {
        mContext = context;
        mDevice = device;
        mResponder = responder;
    }

    static PtpResponder responderFor(String deviceName) {
        return RESPONDERS.get(deviceName);
    }

    public static PtpCameraStandIn attach(Context app, File folder) {
        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PtpResponder.PACKET_SIZE, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PtpResponder.PACKET_SIZE, 0);
        UsbEndpoint events = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8);
        // still image class, subclass 1, protocol 1 (PIMA 15740)
        UsbInterface ptp = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        ptp.setEndpoints(new UsbEndpoint[]{bulkIn, bulkOut, events});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 1);
        configuration.setInterfaces(new UsbInterface[]{ptp});
        String name = "/dev/bus/usb/001/" + String.format("%03d", NEXT_ADDRESS.getAndIncrement());
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "StandIn", "PTP Camera", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        PtpResponder responder = new PtpResponder(folder);
        RESPONDERS.put(name, responder);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return new PtpCameraStandIn(app, device, responder);
    }

    public int thumbRequests(String fileName) {
        AtomicInteger count = mResponder.mThumbRequests.get(fileName);
        return count == null ? 0 : count.get();
    }

    /** Unplugs: transfers fail from now on, then the detach broadcast goes out. */
    public void detach() {
        RESPONDERS.remove(mDevice.getDeviceName());
        mResponder.stop();
        shadowOf((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
        mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
    }
}
