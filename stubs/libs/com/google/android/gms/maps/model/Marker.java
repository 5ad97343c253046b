// Stand-in for the Maps API's Marker (not served at a version that holds it): a marker kept by the
// stand-in GoogleMap until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private final MarkerOptions options;
    private float alpha = 1f;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setPosition(LatLng position) {
        // Writes into the caller's MarkerOptions, which the real Marker leaves unchanged.
        options.position = position;
    }

    public void remove() {
        owner.remove(this);
    }
}
