/*
 * Holds a free-space figure in bytes, set by the constructor and replaceable through the setter,
 * with no unit conversion or range check.
 */
package com.elrafen.photoshootingtour.event;

public class StorageChangeEvent {

    private long freeSpaceInBytes;

    public StorageChangeEvent(long freeSpaceInBytes) {
        this.freeSpaceInBytes = freeSpaceInBytes;
    }

    public long getFreeSpaceInBytes() {
        return freeSpaceInBytes;
    }

    public void setFreeSpaceInBytes(long freeSpaceInBytes) {
        this.freeSpaceInBytes = freeSpaceInBytes;
    }
}
