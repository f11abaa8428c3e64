/*
 * Works as a main program that runs its one Robolectric test through JUnit and exits with 1 on the
 * first failure, 0 otherwise. The test launches AppActivity with location permissions granted and
 * calls each SyteviaUtil bridge method in turn, printing its answer. Simulated GPS and network
 * fixes are fed in between the location calls. It then keeps the app resumed for the number of
 * seconds given as the first argument, and finally pauses, stops and destroys it.
 */
package com.sytevia;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example, not part of the test run: Robolectric, the Android host, launches AppActivity,
 * and this class plays the game scripts, calling each bridge method and printing its answer. The
 * app then stays in the foreground for the seconds given (0 by default), so that heartbeats reach
 * the analytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        // Passed as a system property because JUnit creates the test class itself and hands it no
        // arguments; a non-numeric argument makes parseInt in the test throw.
        System.setProperty("example.seconds", args.length > 0 ? args[0] : "0");
        for (Failure failure : JUnitCore.runClasses(StartExample.class).getFailures()) {
            System.out.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Every fix is stamped with the current time.
     */
    private static Location fix(String provider, double lat, double lng, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void start() throws Exception {
        // Routes Android log output, including the scripts the bridge receives and the agent's
        // messages, to standard output.
        ShadowLog.stream = System.out;
        // Granted before launch, so startLocation finds the permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        LocationManager device = (LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE);

        System.out.println("getVersion: " + SyteviaUtil.getVersion());
        System.out.println("getHanrwareInfo: " + SyteviaUtil.getHanrwareInfo());
        SyteviaUtil.getShock(200);
        // Reads back the duration the shadow vibrator recorded, which shows what getShock(200)
        // passed on.
        System.out.println("getShock(200): vibrated " + shadowOf(app.get().getSystemService(Vibrator.class)).getMilliseconds() + " ms");
        System.out.println("startLocation(50): " + SyteviaUtil.startLocation(50));
        System.out.println("getLocation, no fix yet: " + SyteviaUtil.getLocation());
        // A GPS fix at 8 m accuracy and a network fix at 120 m; the next printed answer shows
        // which one getLocation keeps.
        shadowOf(device).simulateLocation(fix(GPS_PROVIDER, 48.8584, 2.2945, 8));
        shadowOf(device).simulateLocation(fix(NETWORK_PROVIDER, 48.86, 2.29, 120));
        // Runs the queued main-looper work so the listeners receive both fixes before getLocation.
        ShadowLooper.idleMainLooper();
        String location = SyteviaUtil.getLocation();
        System.out.println("getLocation, GPS fix (8 m) and network fix (120 m): " + location);
        SyteviaUtil.openGPSSetting();
        // The dialog is shown through the main looper, so that work must run before the latest
        // dialog is looked up.
        ShadowLooper.idleMainLooper();
        System.out.println("openGPSSetting: dialog showing " + ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).dismiss();
        System.out.println("setGameMsg(getLocation's answer):");
        // Sends getLocation's JSON back to the scripts; the emitted script shows up in the log.
        SyteviaUtil.setGameMsg(new JSONObject(location));
        // Runs the posted work so the bridge call happens and is logged before the next print.
        ShadowLooper.idleMainLooper();
        System.out.println("stopLocation: " + SyteviaUtil.stopLocation());
        System.out.println("getLocation after stop: " + SyteviaUtil.getLocation());

        int seconds = Integer.parseInt(System.getProperty("example.seconds"));
        System.out.println("in the foreground for " + seconds + " s");
        // Keeps the app resumed so heartbeats can be sent; with the default of 0 it moves straight
        // on.
        Thread.sleep(seconds * 1000L);
        // Drives the lifecycle through to destroy so the agent flushes and shuts down before main
        // exits.
        app.pause().stop().destroy();
    }
}
