/*
 * Reports the device's position and a place name to native game code. startLocate lazily creates a
 * LocationManager, a Geocoder and one shared listener, then registers that listener with both the
 * GPS and network providers. Each fix is reverse-geocoded, and the result goes to nativeLocateSucc
 * or nativeLocateFailed on the GL thread. stopLocate removes the listener. init must run first
 * with an Activity that also implements Cocos2dxHelperListener.
 */
package com.lanrazo.casino;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;

public class LocationUtility {
    /**
     * These three fields are created on the first startLocate call and reused afterwards, so
     * stopLocate removes the same listener that was registered.
     */
    static LocationManager locationManager = null;
    static LocationListener locationListener = null;
    static Geocoder geocoder = null;
    static Context m_context = null;
	/**
	 * Posts the native call with runOnGLThread so native code receives the result on the game's GL
	 * thread.
	 */
	public static void callNativeLocateSucc(final double longitude, final double latitude, final String location){
		Cocos2dxHelper.Cocos2dxHelperListener listener = (Cocos2dxHelper.Cocos2dxHelperListener) m_context;
		listener.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeLocateSucc(longitude, latitude, location);
			}
		});
	}
	private static native void nativeLocateSucc(double longitude, double latitude, String location);
	
	public static void  callNativeLocateFailed(){
		Cocos2dxHelper.Cocos2dxHelperListener listener = (Cocos2dxHelper.Cocos2dxHelperListener) m_context;
		listener.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeLocateFailed();
			}
		});
	}
	private static native void nativeLocateFailed();
	
	public static void init(Context c) {
		m_context = c;
	}

    public static void startLocate() {
    	if (locationManager == null)
    		locationManager = (LocationManager) m_context.getSystemService( Context.LOCATION_SERVICE);
    	if (geocoder == null)
    		geocoder = new Geocoder(m_context, Locale.getDefault());
    	if (locationListener == null) {
    		locationListener = new LocationListener() {
        	    public void onLocationChanged(Location loc) {
        	    	// A null fix is only logged and gives no native callback, neither success nor
        	    	// failure.
        	    	if (loc != null) {
        	    		Log.d("mark", "onLocationChanged. latitude: " + loc.getLatitude()
        	    				+ " , longtitude: " + loc.getLongitude());
						try {
							// Asks the geocoder for at most one address. Because this runs in the
							// listener callback, every fix triggers its own lookup.
							List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
							// no geocoder match for this position
							if (addresses == null || addresses.isEmpty()) {
								callNativeLocateFailed();
								return;
							}
							Address address = addresses.get(0);
							Log.d("mark", "address: " + address.getCountryName() + " " + address.getAdminArea());
							// Builds the place name as the country and the admin area joined by a
							// space. If either part is null, string concatenation inserts the text
							// "null".
							String location = address.getCountryName() + " " + address.getAdminArea();
							callNativeLocateSucc(loc.getLongitude(), loc.getLatitude(), location);
						} catch (IOException e) {
				            Log.e("mark", "Couldn't get Geocoder data", e);
				            callNativeLocateFailed();
						}
        	    	} else {
        	    		Log.d("mark", "Your current location is temporarily unavailable.");
        	    	}
        	    }
        	
        	    public void onProviderDisabled(String provider) {
        	    	Log.d("mark", "onProviderDisabled provider = "+provider);
        	    }
        	
        	    public void onProviderEnabled(String provider) {
        	    	Log.d("mark", "onProviderEnabled provider = "+provider);
        	    }
        	
        	    public void onStatusChanged(String provider, int status, Bundle extras) {
        	    	Log.d("mark", "onStatusChanged provider = "+provider+"status = "+status);
        	    }
        	};
    	}
    	
    	Log.d("mark", "requestLocationUpdates.");
    	((Activity) m_context).runOnUiThread(new Runnable() {
    	    public void run() {
    	      	// With a minimum time and distance of 0 for both providers, every fix from either
    	      	// provider reports again until stopLocate runs.
    	      	locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, // provider 
    	  	    		  0, 						// minTime 
    	  	    		  0, 						// minDistance 
    	  	    		  locationListener			// listener
    	  	    		);
    	  	    locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, // provider 
    	  	    		  0, 						// minTime 
    	  	    		  0, 						// minDistance 
    	  	    		  locationListener			// listener
    	  	    		);
    	    }
    	  });
    }
    
    /**
     * Needs locationManager, so startLocate must have run first. Removal is also posted to the UI
     * thread, which queues it after any registration still pending there.
     */
    public static void stopLocate() {
    	Log.d("mark", "stopLocate.");
    	((Activity) m_context).runOnUiThread(new Runnable() {
    	    public void run() {
    	    	locationManager.removeUpdates(locationListener);
    	    }
    	  });
    }
}
