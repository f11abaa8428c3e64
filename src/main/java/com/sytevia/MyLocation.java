/*
 * Tracks the device position through the GPS and network providers of the Android location service
 * and keeps the latest fix from each. startLocation reads which providers are enabled, then on the
 * UI thread registers a listener for each enabled provider that is not yet running and removes any
 * listener whose provider has turned off. The listeners overwrite the stored fixes as updates
 * arrive. getLocation chooses between the two stored fixes with isBetterLocation. stopLocation and
 * the onProviderDisabled callbacks clear the enabled and running flags, so a later startLocation
 * can register again.
 */
package com.sytevia;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.sdkbox.plugin.SDKBoxActivity;

public class MyLocation{

    /**
     * Created on the first startLocation call, then reused by later calls, by stopLocation and by
     * the listeners.
     */
    LocationManager lm = null;
    /**
     * Provider availability as read by the last startLocation. It is cleared by stopLocation and
     * by the matching onProviderDisabled, and getLocation and checkEnable use it to decide which
     * fixes count.
     */
    boolean gps_enabled=false;
    boolean network_enabled=false;

    /**
     * True while the matching listener is registered. This stops repeated startLocation calls from
     * registering it twice and tells stopLocation which listeners to remove.
     */
    boolean gps_running=false;
    boolean network_running=false;

    /**
     * Latest fix per provider, seeded from the last known location when updates start and then
     * replaced by each update; it may stay null until the provider reports.
     */
    Location lastLocationGPS;
    Location lastLocationNetwork;
    /**
     * One minute in milliseconds (1 * 1000 * 60 = 60000): the age gap beyond which an older fix
     * loses even if it is more accurate.
     */
    static final int TIME_DIFFERENCE_THRESHOLD = 1 * 1000 * 60;

    int minDistance ;

    /**
     * True when newLocation should replace oldLocation: a null old fix always loses and a null new
     * fix never wins. Otherwise the new fix must have a smaller accuracy radius and must not be a
     * minute or more older. Example: an old fix of 20 m at time 100000 and a new fix of 10 m at
     * time 50000 give a difference of -50000, so the result is true; at time 30000 the difference
     * is -70000 and the result is false.
     */
    boolean isBetterLocation(Location oldLocation, Location newLocation) {
        if (oldLocation == null) {
            return true;
        }
        if (newLocation == null) {
            return false;
        }

        boolean isSignificantlyOlder = newLocation.getTime() - oldLocation.getTime() <= -TIME_DIFFERENCE_THRESHOLD;
        boolean isNewer = newLocation.getTime() > oldLocation.getTime();

        boolean isMoreAccurate = newLocation.getAccuracy() < oldLocation.getAccuracy();

        if (isMoreAccurate && isNewer) {
            return true;
        } else if (isMoreAccurate && !isSignificantlyOlder) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * rMetres becomes the minimum distance between updates. Returns 2 when neither provider
     * is enabled and 99 otherwise. The result is computed before the UI-thread registration below
     * has run.
     */
    public int startLocation(SDKBoxActivity rActivity,int rMetres){
        if(lm == null) {
            System.out.println("jswrapper startLocation 1");
            lm = (LocationManager)rActivity.getSystemService(Context.LOCATION_SERVICE);
        }
        gps_enabled=false;
        network_enabled=false;

        minDistance = rMetres;

        // A provider check that throws leaves its flag false, so that provider counts as disabled.
        try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);System.out.println("jswrapper startLocation 2");}catch(Exception ex){}
        try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);System.out.println("jswrapper startLocation 3");}catch(Exception ex){}
        rActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(gps_enabled && !gps_running){
                    System.out.println("jswrapper startLocation 3a");
                    // Seeds the stored fix so getLocation can answer before the first update
                    // arrives.
                    lastLocationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    System.out.println("jswrapper startLocation 3b");
                    // Updates arrive at least 2 minutes apart (2 * 1000 * 60 = 120000 ms) and
                    // after minDistance metres of movement.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2*1000*60, minDistance, locationListenerGPS);
                    gps_running=true;
                    System.out.println("jswrapper startLocation 4");
                }else if(!gps_enabled && gps_running){
                    System.out.println("jswrapper startLocation 4a");
                    lm.removeUpdates(locationListenerGPS);
                    gps_running=false;
                    System.out.println("jswrapper startLocation 5");
                }
                if(network_enabled&& !network_running){
                    System.out.println("jswrapper startLocation 5a");
                    lastLocationNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    System.out.println("jswrapper startLocation 5b");
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2*1000*60, minDistance, locationListenerNetwork);
                    network_running=true;
                    System.out.println("jswrapper startLocation 6");
                }else if(!network_enabled && network_running){
                    System.out.println("jswrapper startLocation 6a");
                    lm.removeUpdates(locationListenerNetwork);
                    network_running=false;
                    System.out.println("jswrapper startLocation 7");
                }
            }
        });
        if(!gps_enabled && !network_enabled){
            return 2;
        }else{
            return 99;
        }
    }

    public void stopLocation(){
        gps_enabled=false;
        network_enabled=false;

        if(gps_running){
            lm.removeUpdates(locationListenerGPS);
        }
        if(network_running){
            lm.removeUpdates(locationListenerNetwork);
        }
        gps_running=false;
        network_running=false;
    }

    /**
     * True when a provider was enabled at the last startLocation and has not been disabled since,
     * even if no fix has arrived yet.
     */
    public boolean checkEnable(){
        if(gps_enabled || network_enabled){
            return true;
        }
        return false;
    }

    /**
     * With both providers enabled, the network fix is returned when isBetterLocation judges it
     * better than the GPS fix, which includes a null GPS fix; otherwise the GPS fix is returned.
     * With one provider enabled, its stored fix is returned as is and may be null.
     */
    public Location getLocation(){
        System.out.println("jswrapper getLocation 0");
        if(!gps_enabled && !network_enabled){
            System.out.println("jswrapper getLocation 1");
            return null;
        }
        if(gps_enabled && network_enabled){
            System.out.println("jswrapper getLocation 2");
            if(isBetterLocation(lastLocationGPS, lastLocationNetwork)){
                System.out.println("jswrapper getLocation 3");
                return lastLocationNetwork;
            }else{
                System.out.println("jswrapper getLocation 4");
                return lastLocationGPS;
            }
        }
        if(gps_enabled){
            System.out.println("jswrapper getLocation 5");
            return lastLocationGPS;
        }
        if(network_enabled){
            System.out.println("jswrapper getLocation 6");
            return lastLocationNetwork;
        }
        return null;
    }

    public final LocationListener locationListenerGPS = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            System.out.println("jswrapper: java MyLocation locationListenerGPS onLocationChanged lat " + Double.toString(location.getLatitude()) + " lng " + Double.toString(location.getLongitude()) + " accuracy " + Double.toString(location.getAccuracy()) + " provider " + location.getProvider());
            // Each update replaces the stored GPS fix without any accuracy comparison.
            lastLocationGPS = location;

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("jswrapper: java MyLocation locationListenerGPS onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {

            System.out.println("jswrapper: java MyLocation locationListenerGPS onProviderEnabled");

        }

        @Override
        public void onProviderDisabled(String provider) {

            System.out.println("jswrapper: java MyLocation locationListenerGPS onProviderDisabled");
            // Clearing both flags and unregistering lets the next startLocation register again
            // once the provider is back.
            gps_enabled=false;
            gps_running = false;
            lm.removeUpdates(locationListenerGPS);

        }
    };

    public final LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            System.out.println("jswrapper: java MyLocation locationListenerNetwork onLocationChanged lat " + Double.toString(location.getLatitude()) + " lng " + Double.toString(location.getLongitude()) + " accuracy " + Double.toString(location.getAccuracy()) + " provider " + location.getProvider());
            // Each update replaces the stored network fix without any accuracy comparison.
            lastLocationNetwork = location;

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("jswrapper: java MyLocation locationListenerNetwork onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {

            System.out.println("jswrapper: java MyLocation locationListenerNetwork onProviderEnabled");

        }

        @Override
        public void onProviderDisabled(String provider) {

            System.out.println("jswrapper: java MyLocation locationListenerNetwork onProviderDisabled");
            // Same reset as for GPS, so the next startLocation re-registers once the network
            // provider is enabled again.
            network_enabled=false;
            network_running = false;
            lm.removeUpdates(locationListenerNetwork);

        }
    };
}
