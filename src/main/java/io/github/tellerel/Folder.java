/*
 * Keeps a named group of media with only its non-video items, stamps it with the first input
 * item's modified time, and compares folders by time, name and list contents.
 */
package io.github.tellerel;

import java.util.ArrayList;
import java.util.List;

public final class Folder {

    public final String name;
    public final List<MediaData> mediaList;
    public final long updatedTime;

    public Folder(String name, List<MediaData> mediaList) {
        this.name = name;
        if (mediaList != null) {
            this.mediaList = new ArrayList<>();
            for (MediaData mediaData : mediaList) {
                if (!mediaData.isVideo) {
                    this.mediaList.add(mediaData);
                }
            }
        } else {
            this.mediaList = mediaList;
        }
        // Reads the unfiltered input, so the time can come from a video that was dropped above; a
        // null or empty input gives 0.
        updatedTime = mediaList == null || mediaList.isEmpty() ? 0 : mediaList.get(0).modifiedTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Folder folder = (Folder) o;

        if (updatedTime != folder.updatedTime) return false;
        if (!name.equals(folder.name)) return false;
        return mediaList != null ? mediaList.equals(folder.mediaList) : folder.mediaList == null;

    }
}
