// Stand-in for Google Play services' LocationClient (not served at a version that holds it). It
// hands on to the platform's android.location.LocationManager: the device's fixes, on the main
// thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> platformListeners =
            new ArrayList<android.location.LocationListener>();
    private boolean connected;

    /**
     * The failure listener is dropped, so no failure callback ever comes; the real client reports
     * failed connections through it.
     */
    public LocationClient(Context context,
            GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    private android.location.LocationManager platform() {
        return (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (android.location.LocationListener l : platformListeners) {
            platform().removeUpdates(l);
        }
        platformListeners.clear();
    }

    /**
     * The newest of the platform's last known fixes, or null when there is none.
     */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : platform().getAllProviders()) {
            Location l = platform().getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    /**
     * Only the fastest interval reaches the platform, with zero distance, on every provider except
     * passive. The real client also weighs priority and interval, and it throws
     * IllegalStateException when not connected; neither this nor getLastLocation checks that.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        platformListeners.add(l);
        for (String provider : platform().getAllProviders()) {
            if (!android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                platform().requestLocationUpdates(provider, request.getFastestInterval(), 0, l,
                        Looper.getMainLooper());
            }
        }
    }
}
