// Stand-in for the Maps API's CameraUpdateFactory (not served at a version that holds it).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Works uninitialized; the real factory throws until maps are initialized.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(true, latLng, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(true, latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(false, null, zoom);
    }
}
