// Stand-in for the Maps API's GoogleMap (not served at a version that holds it). The map is a
// renderer and is not rebuilt: this one draws nothing, keeps its markers, circles and camera, and
// tells the camera-change listener of each move.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    /**
     * These click listeners are never called here, unlike the real map's.
     */
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The device's last known fix, once the my-location layer is enabled.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        // The real one throws IllegalStateException while the layer is off; this stub returns
        // null.
        return new LocationClient(context, null, null).getLastLocation();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        // An update to a null target (no fix yet) leaves the camera where it is.
        if (update.movesTarget && update.target == null) {
            return;
        }
        LatLng target = update.movesTarget ? update.target : cameraPosition.target;
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        cameraPosition = new CameraPosition(target, zoom);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once, with none of the real map's animation.
        moveCamera(update);
    }

    /**
     * The region around the camera target that a screen shows at the camera's zoom.
     */
    public Projection getProjection() {
        // Unlike the real one, this ignores the view's size: zoom 2 always gives a box 90° wide
        // and 45° tall.
        double lngSpan = 360 / Math.pow(2, cameraPosition.zoom);
        double latSpan = lngSpan / 2;
        LatLng t = cameraPosition.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(t.latitude - latSpan / 2, t.longitude - lngSpan / 2),
                new LatLng(t.latitude + latSpan / 2, t.longitude + lngSpan / 2))));
    }
}
