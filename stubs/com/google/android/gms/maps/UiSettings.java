// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps SDK.
// Not the real library: it only keeps the flag.
package com.google.android.gms.maps;

/** Gesture settings of the stand-in map. */
public final class UiSettings {

    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
