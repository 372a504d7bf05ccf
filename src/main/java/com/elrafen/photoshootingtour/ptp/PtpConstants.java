package com.elrafen.photoshootingtour.ptp;

/**
 * PTP (ISO 15740) codes used over the USB still image class. Every container is little-endian:
 * length u32, type u16, code u16, transaction id u32, then up to five u32 parameters or the data.
 */
public final class PtpConstants {
    public static final int HEADER_SIZE = 12;

    public static final int TYPE_COMMAND = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_RESPONSE = 3;
    public static final int TYPE_EVENT = 4;

    public static final int OP_OPEN_SESSION = 0x1002;
    public static final int OP_GET_STORAGE_IDS = 0x1004;
    public static final int OP_GET_STORAGE_INFO = 0x1005;
    public static final int OP_GET_OBJECT_HANDLES = 0x1007;
    public static final int OP_GET_OBJECT_INFO = 0x1008;
    public static final int OP_GET_OBJECT = 0x1009;
    public static final int OP_GET_THUMB = 0x100A;

    public static final int RESPONSE_OK = 0x2001;
    public static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;

    public static final int EVENT_OBJECT_ADDED = 0x4002;

    public static final int FORMAT_EXIF_JPEG = 0x3801;
    public static final int FORMAT_JFIF = 0x3808;

    private PtpConstants() {
    }
}
