/*
 * Holds one mutable boolean flag that starts false and is read and set through final accessors.
 */
package com.miberen.mapapp;

public final class ToggleState {
    private boolean enabled;

    public ToggleState() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
