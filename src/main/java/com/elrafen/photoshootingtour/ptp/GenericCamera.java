/*
 * Fills in PtpCamera's RAW test for cameras handled with standard PTP: an object counts as RAW
 * when its file name ends in one of a fixed list of RAW extensions, matched without regard to
 * case.
 */
package com.elrafen.photoshootingtour.ptp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.elrafen.photoshootingtour.ptp.model.ObjectInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A camera spoken to with standard PTP only. RAW formats are vendor codes, so RAW files are told
 * by their name.
 */
public class GenericCamera extends PtpCamera {

    /**
     * Compared against the lower-cased suffix, so every entry must be written in lower case.
     */
    private static final List<String> RAW_EXTENSIONS = Arrays.asList(
            "cr2", "cr3", "crw", "nef", "nrw", "arw", "srf", "sr2", "raf", "orf", "rw2", "pef", "dng", "srw", "x3f");

    GenericCamera(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface,
                  UsbEndpoint bulkIn, UsbEndpoint bulkOut, UsbEndpoint eventIn, CameraListener listener) {
        super(device, connection, usbInterface, bulkIn, bulkOut, eventIn, listener);
    }

    @Override
    protected boolean isRaw(ObjectInfo info) {
        String name = info.getFilename();
        // lastIndexOf takes the last dot, so "IMG_0001.JPG.CR2" tests "cr2", and a name with no
        // dot is never RAW.
        int dot = name.lastIndexOf('.');
        return dot >= 0 && RAW_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
