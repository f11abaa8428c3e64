/*
 * Checks SyteviaUtil's static bridge methods against a launched AppActivity under Robolectric. It
 * covers the version from the manifest, device info from Build, vibration, and the location codes
 * for a missing permission and for disabled providers. It also covers the choice between GPS and
 * network fixes, dropping a disabled provider, stopping updates, the GPS settings dialog, the
 * permission result messages and the escaping of the script sent to the game. Each test starts
 * from reset statics and a freshly set up activity; permissions and provider states are set per
 * test through shadows.
 */
package com.sytevia;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class SyteviaUtilTest {

    private AppActivity activity;
    private LocationManager locationManager;

    @Before
    public void launch() throws Exception {
        // Clears the bridge and agent singletons so that onCreate binds this activity, not one
        // from an earlier test.
        TestStatics.reset();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private void grant() {
        // Without this call the shadow application reports both location permissions as not
        // granted.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private void providers(boolean gps, boolean network) {
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, gps);
        shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, network);
    }

    /**
     * Longitude is latitude plus 1, so checking both proves lat and lng come from the same fix;
     * for example, lat 10 gives lng 11.
     */
    private static Location fix(String provider, double lat, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lat + 1);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void getVersionReadsTheManifest() throws Exception {
        JSONObject version = json(SyteviaUtil.getVersion());
        // Expects the manifest's version name and version code, here 1.0 and 1.
        assertEquals("1.0", version.getString("version"));
        assertEquals(1, version.getInt("shortVersion"));
    }

    @Test
    public void getHanrwareInfoNamesTheDevice() throws Exception {
        JSONObject info = json(SyteviaUtil.getHanrwareInfo());
        // OS Version must end with the build's incremental in brackets; the text before it is not
        // checked.
        assertTrue(info.getString("OS Version").endsWith("(" + Build.VERSION.INCREMENTAL + ")"));
        assertEquals(Build.DEVICE, info.getString("Device"));
        assertEquals(Build.MODEL, info.getString("Model"));
        assertEquals(Build.PRODUCT, info.getString("Product"));
    }

    @Test
    public void getShockVibrates() {
        SyteviaUtil.getShock(300);
        // The shadow keeps the last vibration length, so the 300 ms passed to getShock must arrive
        // unchanged.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void startLocationWithPermissionStartsBothProviders() throws Exception {
        grant();
        providers(true, true);
        // With permission and both providers on, the answer reports gpsStat open and exactly one
        // listener is registered on each provider.
        assertEquals("open", json(SyteviaUtil.startLocation(50)).getString("gpsStat"));
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(NETWORK_PROVIDER).size());
    }

    @Test
    public void startLocationCodes() throws Exception {
        // Without permission the answer carries errcode 1, and a permission request with code 200
        // is made.
        JSONObject denied = json(SyteviaUtil.startLocation(50));
        assertEquals("1", denied.getString("errcode"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);

        grant();
        providers(false, false);
        // With permission but both providers disabled, gpsStat is close and errcode is 2.
        JSONObject off = json(SyteviaUtil.startLocation(50));
        assertEquals("close", off.getString("gpsStat"));
        assertEquals("2", off.getString("errcode"));
    }

    @Test
    public void permissionResultIsLogged() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output, where the permission result handler prints its messages;
        // finally restores it so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            String[] permissions = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
            // Uses code 200, the code of startLocation's request. Both permissions are granted
            // first and denied second, and the denied run must not print the success message.
            activity.onRequestPermissionsResult(200, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertTrue(printed.toString().contains("权限申请成功"));
            printed.reset();
            activity.onRequestPermissionsResult(200, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertTrue(printed.toString().contains("权限不够"));
            assertFalse(printed.toString().contains("权限申请成功"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void getLocationGivesTheBetterFix() throws Exception {
        grant();
        providers(true, true);
        SyteviaUtil.startLocation(50);
        // GPS at 50 m and time 1000 against network at 500 m and time 2000: the GPS fix, 1 s older
        // but ten times more accurate, must be reported, giving lat 10 and lng 11.
        shadowOf(locationManager).simulateLocation(fix(GPS_PROVIDER, 10, 50, 1000));
        shadowOf(locationManager).simulateLocation(fix(NETWORK_PROVIDER, 20, 500, 2000));
        // Delivers the simulated fixes to the listeners before getLocation reads them.
        ShadowLooper.idleMainLooper();
        JSONObject location = json(SyteviaUtil.getLocation());
        assertEquals(10, location.getDouble("gpsLat"), 0);
        assertEquals(11, location.getDouble("gpsLng"), 0);
    }

    @Test
    public void getLocationShapes() throws Exception {
        // No permission yet: gpsStat close and errcode 1.
        JSONObject denied = json(SyteviaUtil.getLocation());
        assertEquals("close", denied.getString("gpsStat"));
        assertEquals("1", denied.getString("errcode"));

        grant();
        providers(false, false);
        SyteviaUtil.startLocation(50);
        // Permission granted but providers off: errcode 2.
        assertEquals("2", json(SyteviaUtil.getLocation()).getString("errcode"));

        // GPS on but no fix delivered: the answer still has coordinates, both 0.
        providers(true, false);
        SyteviaUtil.startLocation(50);
        JSONObject noFix = json(SyteviaUtil.getLocation());
        assertEquals(0, noFix.getDouble("gpsLat"), 0);
        assertEquals(0, noFix.getDouble("gpsLng"), 0);
    }

    @Test
    public void isBetterLocationBranches() throws Exception {
        grant();
        providers(true, true);
        // The last known fixes are set before startLocation. The network fix at 5 m must beat the
        // GPS fix at 500 m, so lat 20 is reported without any fix being delivered.
        shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 10, 500, 1000));
        shadowOf(locationManager).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 20, 5, 2000));
        SyteviaUtil.startLocation(50);
        assertEquals(20, json(SyteviaUtil.getLocation()).getDouble("gpsLat"), 0);

        // Calls isBetterLocation with an old fix at 100 m and time 100000 ms as its first
        // argument. A null first argument gives true and a null second gives false. A 50 m fix 10
        // s newer is better, as is a 50 m fix 50 s older, but a 50 m fix 60 s older is not. A fix
        // of equal accuracy 10 s newer is not better either.
        MyLocation myLocation = new MyLocation();
        Location old = fix(GPS_PROVIDER, 1, 100, 100000);
        assertTrue(myLocation.isBetterLocation(null, old));
        assertFalse(myLocation.isBetterLocation(old, null));
        assertTrue(myLocation.isBetterLocation(old, fix(GPS_PROVIDER, 1, 50, 110000)));
        assertTrue(myLocation.isBetterLocation(old, fix(GPS_PROVIDER, 1, 50, 50000)));
        assertFalse(myLocation.isBetterLocation(old, fix(GPS_PROVIDER, 1, 50, 40000)));
        assertFalse(myLocation.isBetterLocation(old, fix(GPS_PROVIDER, 1, 100, 110000)));
    }

    @Test
    public void disabledProviderDropsOut() throws Exception {
        // GPS at 5 m would win here, but disabling GPS must drop both its fix and its listener,
        // leaving the network fix with lat 20.
        grant();
        providers(true, true);
        SyteviaUtil.startLocation(50);
        shadowOf(locationManager).simulateLocation(fix(GPS_PROVIDER, 10, 5, 1000));
        shadowOf(locationManager).simulateLocation(fix(NETWORK_PROVIDER, 20, 500, 2000));
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(20, json(SyteviaUtil.getLocation()).getDouble("gpsLat"), 0);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void stopLocationCloses() throws Exception {
        grant();
        providers(true, true);
        SyteviaUtil.startLocation(50);
        assertEquals("close", json(SyteviaUtil.stopLocation()).getString("gpsStat"));
        // Stopping removes every listener, and getLocation afterwards also reports close.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals("close", json(SyteviaUtil.getLocation()).getString("gpsStat"));
    }

    @Test
    public void openGPSSettingCancelDoesNothingAndOkOpensSettings() {
        // The first pass presses the negative button and expects no activity to be started.
        SyteviaUtil.openGPSSetting();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());

        SyteviaUtil.openGPSSetting();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button must start the location settings screen for a result, with request
        // code 123456789.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(123456789, started.requestCode);
    }

    @Test
    public void setGameMsgEmitsEscapedJson() throws Exception {
        // The value holds a single quote and a backslash. JSONObject writes the backslash as two.
        // The script quoting then escapes the quote as \' and doubles each backslash again, giving
        // four before b; double quotes stay as they are.
        SyteviaUtil.setGameMsg(new JSONObject().put("name", "it's a\\b"));
        ShadowLooper.idleMainLooper();
        // Reads the first message logged under the bridge's tag; the posted work ran during
        // idleMainLooper.
        String script = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg;
        assertEquals("cc.game.emit('getgps', '{\"name\":\"it\\'s a\\\\\\\\b\"}')", script);
    }
}
