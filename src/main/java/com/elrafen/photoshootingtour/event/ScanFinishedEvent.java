/*
 * A mutable holder pairing a code string with a binding flag, which stay null and false until
 * their setters run.
 */
package com.elrafen.photoshootingtour.event;

public class ScanFinishedEvent {

    private String code;

    private boolean isBinding;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isBinding() {
        return isBinding;
    }

    public void setBinding(boolean binding) {
        isBinding = binding;
    }
}
