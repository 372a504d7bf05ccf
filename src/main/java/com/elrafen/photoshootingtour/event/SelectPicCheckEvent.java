package com.elrafen.photoshootingtour.event;

/**
 * A picture of the select list was checked or unchecked.
 */
public class SelectPicCheckEvent {
    private boolean checked;

    public SelectPicCheckEvent(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
