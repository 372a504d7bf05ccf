package com.elrafen.photoshootingtour.ptp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds command containers and reads the PTP data types the app needs from datasets.
 */
public final class PtpPacket {

    private PtpPacket() {
    }

    public static ByteBuffer wrap(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] command(int code, int transactionId, int... params) {
        ByteBuffer b = ByteBuffer.allocate(PtpConstants.HEADER_SIZE + 4 * params.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(b.capacity());
        b.putShort((short) PtpConstants.TYPE_COMMAND);
        b.putShort((short) code);
        b.putInt(transactionId);
        for (int p : params) {
            b.putInt(p);
        }
        return b.array();
    }

    /**
     * A PTP string: a count byte (characters including the terminating 0; 0 means empty), then
     * that many UTF-16LE code units.
     */
    public static String readString(ByteBuffer b) {
        int count = b.get() & 0xff;
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            char c = b.getChar();
            if (c != 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An array of u32: element count u32, then the elements. */
    public static int[] readIntArray(ByteBuffer b) {
        int[] values = new int[b.getInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = b.getInt();
        }
        return values;
    }
}
