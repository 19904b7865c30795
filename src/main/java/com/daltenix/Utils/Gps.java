/*
 * Gives the device location through one shared instance that holds the application context.
 * getLngAndLat picks the GPS provider, or else the network provider, and passes the last known fix
 * to the caller's listener. It then registers locationListener so that later fixes reach the same
 * listener, and when neither provider is enabled it opens the location settings screen instead.
 * GetLocation returns the most accurate cached fix across enabled providers without registering
 * anything. removeListener stops the updates.
 */
package com.daltenix.Utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.List;

/**
 * 获取GPS信息
 */
public class Gps {

    private Context mContext;

    /**
     * One shared instance; only the application context from the first getInstance call is kept.
     */
    private static Gps instance;

    private Gps(Context mContext) {
        super();
        // Keeping the application context stops the singleton from holding an activity alive.
        this.mContext = mContext.getApplicationContext();
    }

    public static Gps getInstance(Context mContext){
        if(instance==null){
            instance=new Gps(mContext);
        }
        return instance;
    }

    /**
     * onLocationResult gets the cached fix once per getLngAndLat call, and OnLocationChange gets
     * each later update.
     */
    public interface OnLocationResultListener{
        void onLocationResult(Location location);
        void OnLocationChange(Location location);
    }

    private OnLocationResultListener mOnLocationListener;
    private LocationManager mLocationManager;

    public String getLngAndLat(OnLocationResultListener onLocationListener){
        // Replaces any earlier listener, so updates from an earlier registration now reach this
        // one.
        this.mOnLocationListener = onLocationListener;
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = mLocationManager.getProviders(true);
        String locationProvider = null;
        Location location = null;
        // GPS is preferred, and the network provider is used only when GPS is not enabled.
        if(providers.contains(LocationManager.GPS_PROVIDER)){
            locationProvider = LocationManager.GPS_PROVIDER;
        }else if(providers.contains(LocationManager.NETWORK_PROVIDER)){
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Starting an activity from a non-activity context requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // Every path returns null, and the location arrives only through the listener
            // callbacks.
            return null;
        }
        location = mLocationManager.getLastKnownLocation(locationProvider);

        // With no cached fix, the listener hears nothing until the first update arrives.
        if(location != null && mOnLocationListener != null){
            mOnLocationListener.onLocationResult(location);
        }
        // Asks for updates no more often than every 3000 ms and only after a move of at least 1
        // metre.
        mLocationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
        return null;
    }

    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(mOnLocationListener != null){
                mOnLocationListener.OnLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String LocationProvider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public Location GetLocation() {
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> list = mLocationManager.getProviders(true);
        Location location = null;

        for(String provider : list) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null) {
                if (location == null) {
                    location = l;
                }else {
                    // A smaller accuracy value means a tighter radius, so a 5 m GPS fix wins over
                    // a 30 m network fix.
                    if (l.getAccuracy() < location.getAccuracy()) {
                        location = l;
                    }
                }
            }
        }

        return location;
    }

    /**
     * 销毁listener，防止内存泄漏
     */
    public void removeListener(){
        // mLocationManager is set only by getLngAndLat or GetLocation, so one of them must have
        // run before this.
        mLocationManager.removeUpdates(locationListener);
    }
}
