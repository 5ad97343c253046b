/*
 * Keeps one shared source of device location on top of Google Play services' LocationClient.
 * Observers register with attach: the first one connects the client, and once connected it
 * requests high-accuracy updates, pushes every fix to all observers and remembers the latest one.
 * Detaching the last observer disconnects. The class also checks whether the system location
 * providers are on, shows a dialog that leads to the location settings, and sends the latest fix
 * to the server through CocolService at a throttled rate.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jp.co.lorrivia.cocol.app.CocolApplication;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public enum LocationManager implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {

	INSTANCE;
	
    public interface Observer {
        void updateLocation(Location location);
    }
	
	/**
	 * Latest fix received, read by getLastLocation and by the server update.
	 */
	private Location locationLastSubject = null;
	/**
	 * Fix last sent to the server, and the time it was sent in ms since the epoch.
	 */
	private Location locationServerLastUpdate = null;
	/**
	 * Starts at 0, so the first send is never held back by the time checks.
	 */
	private long timeLastUpdate = 0;
	/**
	 * Fixed fallback coordinate handed out by getDefaultLatLng; nothing in this class uses it
	 * itself.
	 */
	private LatLng defaultLatLng = new LatLng(35.48184, 139.930234);

    private List<Observer> observers = new LinkedList<Observer>();
	private LocationClient locationClient;	

	/**
	 * Runs when INSTANCE is first touched, so CocolApplication.getInstance() must already return
	 * the application by then.
	 */
	LocationManager() {
		CocolApplication application = CocolApplication.getInstance();
		locationClient = new LocationClient(application.getApplicationContext(), this, this);
	}
	
	public void attach(Observer observer) {
		observers.add(observer);
		
		// Only the change from no observers to one connects the client. The list allows
		// duplicates, so attaching the same observer twice makes it get notified twice.
		if (observers.size() == 1) {				
			locationClient.connect();
		}
	}
	
	public void detach(Observer observer) {
		observers.remove(observer);
		
		// Disconnects whenever the list is empty after removal, even if the observer wasn't
		// attached.
		if (observers.size() == 0) {					
			locationClient.disconnect();
		}	
	}
	
	public Location getLastLocation() {
		return locationLastSubject;
	}
	
	public LatLng getDefaultLatLng() {
		return defaultLatLng;
	}
	
	/**
	 * The fix is stored before observers are notified, so an observer that calls getLastLocation
	 * during its callback sees the new value.
	 */
	private void updateLocation(Location location) {
		locationLastSubject = location;
		for (Observer o : observers) {
			o.updateLocation(location);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Asks for updates about every 10 seconds, but takes them as often as every 2 seconds when
		// they are available.
		LocationRequest locationRequest = LocationRequest.create();
	    locationRequest.setInterval(10000);
	    locationRequest.setFastestInterval(2000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationClient.requestLocationUpdates(locationRequest, this);
		// Pushes the last known fix right away so observers don't wait for the first update;
		// whatever this returns, null included, is stored and passed on.
		Location location = locationClient.getLastLocation();
		
		updateLocation(location);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A failed connection is only logged: observers get no fix and nothing retries here.
		Log.w("LocationManager", connectionResult.toString());		
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

    /**
     * Returns true if either the GPS or the network provider is enabled; a provider whose check
     * throws counts as disabled. The provider objects are only logged.
     */
    public boolean isEnabledLocationService(final Context context) {
        boolean result = false;

        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        	Log.e("LocationManager", "GPS_PROVIDER", e);
        }
        try {
            network_enabled = lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e("LocationManager", "NETWORK_PROVIDER", e);
        }

        LocationProvider gps_provider = lm.getProvider(android.location.LocationManager.GPS_PROVIDER);
        LocationProvider network_provider = lm.getProvider(android.location.LocationManager.NETWORK_PROVIDER);
        Log.d("LocationManager", "gps_provider="+gps_provider);
        Log.d("LocationManager", "network_provider="+network_provider);
        Log.d("LocationManager", "gps_enabled="+gps_enabled);
        Log.d("LocationManager", "network_enabled="+network_enabled);

        result = gps_enabled | network_enabled;
        return result;
    }

	public void showLocationAlertDialog(final Activity activity) {
        // Skipped without an activity or when it is finishing, since the dialog needs a running
        // window.
        if(activity==null || activity.isFinishing()) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.location_service_disabled_title));
        alertDialogBuilder.setMessage(activity.getString(R.string.location_service_disabled));
        DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {       
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes opens the system location-source settings; there is no negative button, and
                // the dialog is cancelable.
                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                activity.startActivity(myIntent);
            }
        };
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.yes), yes);

        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        
        alertDialog.show();
        AlertDialogHelper.changeColor(activity, alertDialog);
	}
	
	/**
	 * Sends the latest fix only when both a fix and a user id exist and at least 20 seconds have
	 * passed since the last send. It then sends if 60 seconds have passed, if nothing was sent
	 * yet, or if the fix is 10 metres or more from the last one sent. For example, 30 s later and
	 * 5 m away is skipped, while 15 m away is sent.
	 */
	public void updateUserLocationForServer() {
		if (locationLastSubject != null && UserPreference.INSTANCE.getUserID() != null) {
			long now = new Date().getTime();
			long deltaTime = (now - timeLastUpdate) / 1000;
			
            if(deltaTime>=20 && (deltaTime >= 60 || locationServerLastUpdate == null || !(locationServerLastUpdate.distanceTo(locationLastSubject)<10))){
				// Time and fix are recorded before the request, so a failed request still counts
				// for throttling and isn't retried sooner.
				timeLastUpdate = now;
				locationServerLastUpdate = locationLastSubject;
				
				CocolService service = RESTManager.INSTANCE.cocolService();
				service.updateUserLocation(
						UserPreference.INSTANCE.getUserID(), 
						locationLastSubject.getLatitude(),
						locationLastSubject.getLongitude(),
						new Callback<Response>() {

							@Override
							public void success(Response res, Response response) {
								Log.i("LocationManager", "success location update.");
							}

							@Override
							public void failure(RetrofitError error) {
								Log.e("LocationManager", "failed location update.", error);
							}
						});
			}

		}
	}

}
