// Robolectric shadow of android.hardware.usb.UsbDeviceConnection: carries the app's USB transfers to the stand-in camera (replaces Robolectric's, which only writes).
package standin.camera;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bulk OUT goes to the responder of the connection's device, bulk IN and interrupt IN read from
 * it. Once the device is detached every transfer fails (-1), as on a phone.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPtpUsbConnection {
    @RealObject
    private UsbDeviceConnection mReal;

    private PtpResponder responder() {
        UsbDevice device = ReflectionHelpers.getField(mReal, "mDevice");
        return PtpCameraStandIn.responderFor(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return responder() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return -1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        PtpResponder responder = responder();
        if (responder == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return responder.receive(buffer, offset, length);
        }
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            return responder.readEvent(buffer, offset, length, timeout);
        }
        return responder.read(buffer, offset, length, timeout);
    }
}
