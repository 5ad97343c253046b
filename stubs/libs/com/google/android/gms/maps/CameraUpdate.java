// Stand-in for the Maps API's CameraUpdate (not served at a version that holds it): a target, a
// zoom, or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final boolean movesTarget;
    final LatLng target;
    final Float zoom;

    CameraUpdate(boolean movesTarget, LatLng target, Float zoom) {
        this.movesTarget = movesTarget;
        this.target = target;
        this.zoom = zoom;
    }
}
