package com.elrafen.photoshootingtour.ptp.model;

import com.elrafen.photoshootingtour.ptp.PtpConstants;
import com.elrafen.photoshootingtour.ptp.PtpPacket;

import java.nio.ByteBuffer;

/**
 * The ObjectInfo dataset of one camera object. Only the fields the app uses are kept; the others
 * are stepped over in dataset order.
 */
public class ObjectInfo {

    private int mObjectFormat;
    private String mFilename;

    public static ObjectInfo parse(ByteBuffer b) {
        ObjectInfo info = new ObjectInfo();
        b.getInt(); // StorageID
        info.mObjectFormat = b.getShort() & 0xffff;
        // ProtectionStatus u16, ObjectCompressedSize u32, ThumbFormat u16, ThumbCompressedSize,
        // ThumbPixWidth, ThumbPixHeight, ImagePixWidth, ImagePixHeight, ImageBitDepth,
        // ParentObject u32 each, AssociationType u16, AssociationDesc u32, SequenceNumber u32
        b.position(b.position() + 2 + 4 + 2 + 4 * 7 + 2 + 4 + 4);
        info.mFilename = PtpPacket.readString(b);
        return info;
    }

    public int getObjectFormat() {
        return mObjectFormat;
    }

    public String getFilename() {
        return mFilename;
    }

    public boolean isJpeg() {
        return mObjectFormat == PtpConstants.FORMAT_EXIF_JPEG || mObjectFormat == PtpConstants.FORMAT_JFIF;
    }
}
