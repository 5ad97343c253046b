// Stand-in for Google Play services' location listener (not served at a version that holds it).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
