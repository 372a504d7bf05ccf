package com.elrafen.photoshootingtour.event;

/**
 * A camera storage (card slot): its label and the object handles found on it.
 */
public class CardSlot {
    private String label;
    private int[] handles;

    public CardSlot(String label, int[] handles) {
        this.label = label;
        this.handles = handles;
    }

    public String getLabel() {
        return label;
    }

    public int[] getHandles() {
        return handles;
    }

    public void setHandles(int[] handles) {
        this.handles = handles;
    }
}
