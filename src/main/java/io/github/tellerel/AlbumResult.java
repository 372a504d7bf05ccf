package io.github.tellerel;

import java.util.List;

/**
 * The confirmed selection, in the order it was picked.
 */
public final class AlbumResult {
    public final List<MediaData> selectedList;

    public AlbumResult(List<MediaData> selectedList) {
        this.selectedList = selectedList;
    }
}
