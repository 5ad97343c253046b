// Stand-in for the Maps API's UiSettings (not served at a version that holds it): the map draws
// nothing and takes no gestures, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
