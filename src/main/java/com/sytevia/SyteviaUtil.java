/*
 * Exposes device features to the game scripts through static methods that mostly return JSON
 * strings: app version, hardware details, vibration, a location-settings dialog, and location
 * tracking handed to one shared MyLocation. Init must receive the activity before any other call,
 * because every feature reaches the device through that stored activity. Starting location goes
 * through requirePermission, which either requests the location permissions or starts MyLocation,
 * and its integer code becomes a gpsStat/errcode message. getLocation and stopLocation reuse the
 * same MyLocation. setGameMsg sends a JSON message back to the scripts as a getgps game event.
 */
package com.sytevia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sdkbox.plugin.SDKBoxActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Bridge between the game scripts and device features
 * such as location, vibration and version info
 */
public class SyteviaUtil
{
    /**
     * Single shared instance, created lazily by getInstance. The activity is kept static so the
     * static bridge methods can reach it.
     */
    private static SyteviaUtil _instance = null;
    private static SDKBoxActivity _vInstance = null;

    /**
     * Minimum metres between location updates. Each requirePermission call replaces it before
     * passing it to MyLocation.
     */
    private int minDistance = 500;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public Integer MY_PERMISSIONS_REQUEST_LOCATION = 200;
    /**
     * Request code for the location settings screen opened from the GPS dialog.
     */
    public Integer REQUEST_CODE_LOCATION_SETTINGS = 123456789;

    public static SyteviaUtil getInstance() {
        if (_instance == null) {
            _instance = new SyteviaUtil();
        }


        return _instance;
    }

    public void Init(SDKBoxActivity rMain) {
        _vInstance = rMain;
    }

    public static SDKBoxActivity getViewInstance() {
        return _vInstance;
    }

    /**
     * Returns version (versionName) and shortVersion (versionCode); if the package lookup fails,
     * the result is the empty JSON object string.
     */
    public static String getVersion(){
        JSONObject msg = new JSONObject();
        try{
            PackageInfo pInfo = _vInstance.getPackageManager().getPackageInfo(_vInstance.getPackageName(), 0);
            try{
                msg.put("version", pInfo.versionName);
                msg.put("shortVersion", pInfo.versionCode);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return msg.toString();
    }

    public static void getShock(int rMilliseconds){
        SyteviaUtil.getInstance().getShockMove(rMilliseconds);
    }
    /**
     * Vibrates for the given number of milliseconds through the activity's vibrator service.
     */
    public void getShockMove(int rMilliseconds){
        Vibrator vibrator = (Vibrator)_vInstance.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(rMilliseconds);
        System.out.println("jswrapper getShockMove");
    }

    public MyLocation myLocation = null;
    /**
     * Lazily creates the one MyLocation that starting, reading and stopping all share, so its
     * flags and fixes persist between calls.
     */
    public MyLocation getLocInstance(){
        if(myLocation ==null) {
            myLocation = new MyLocation();
        }
        return myLocation;
    }

    /**
     * Returns -1 below Lollipop and 1 after asking for the permissions, with the answer arriving
     * later through onRequestPermissionsResult. When fine and coarse location are both already
     * granted, it returns MyLocation.startLocation's 2 or 99.
     */
    public int requirePermission(int rMetres){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//判断当前Android设备的版本，动态请求权限
            //判断当前activity是不是已经获得了该权限
            minDistance = rMetres;
            System.out.println("jswrapper requirePermission 1");
            if (ContextCompat.checkSelfPermission(_vInstance,Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(_vInstance,Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                System.out.println("jswrapper requirePermission 3");
              return getLocInstance().startLocation(_vInstance,minDistance);
            } else {//未获得权限，主动申请
                ActivityCompat.requestPermissions(_vInstance,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_LOCATION);
                System.out.println("jswrapper requirePermission 2");
                return 1;
            }
        } else {//系统版本过低，直接返回失败
            return -1;
        }
    }

    /**
     * The request counts as granted as soon as any result is granted, and the loop stops there;
     * each denied entry before it is only logged. Location is not started here, so the scripts
     * need a later startLocation call.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {

            boolean isPermission = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    isPermission = true;
                    break;
                } else {
                    isPermission = false;
                    System.out.println("jswrapper 权限不够");
                    ActivityCompat.shouldShowRequestPermissionRationale(_vInstance, permissions[i]);
                    JSONObject msg = new JSONObject();
                    try{
                        msg.put("gpsStat", "close");
                        msg.put("gpsReject", "本地gps没有打开");
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            if (isPermission) {
                System.out.println("jswrapper 权限申请成功");
            }
        }
    }

    /**
     * Maps requirePermission's code to the message for the scripts: 99 gives gpsStat open, and any
     * other code gives gpsStat close with that code as errcode. Example: permissions not yet
     * granted give code 1, so the message carries gpsStat close, errcode 1 and the reject text.
     */
    public static String startLocation(int rMetres) {
         int resultCode = SyteviaUtil.getInstance().requirePermission(rMetres);
        System.out.println("jswrapper start GPS back");
        JSONObject msg = new JSONObject();
        if(resultCode != 99){
            try{
                msg.put("gpsStat", "close");
                msg.put("errcode", Integer.toString(resultCode));
                msg.put("gpsReject", "本地gps没有打开");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else{
            try{
                msg.put("gpsStat", "open");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        System.out.println("jswrapper start GPS " + msg.toString());
        return msg.toString();
    }

    public static String getLocation(){
       return  SyteviaUtil.getInstance().getGPSLocation();
    }

    /**
     * Returns gpsLat and gpsLng of the chosen fix. With no fix but a provider enabled, it returns
     * 0 and 0, meaning no fix yet. With no provider enabled, it returns gpsStat close with errcode
     * 1 when either location permission is missing and 2 otherwise, matching startLocation's
     * codes.
     */
    public String getGPSLocation() {
        JSONObject msg = new JSONObject();
        Location mlocation = getLocInstance().getLocation();
        if(mlocation == null){
            if(getLocInstance().checkEnable()){
                try{
                    msg.put("gpsLat", 0);
                    msg.put("gpsLng", 0);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }else{
                int errcode = 2;
                try {
                    if (ContextCompat.checkSelfPermission(_vInstance,Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(_vInstance,Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        errcode = 1;
                    }
                    msg.put("gpsStat", "close");
                    msg.put("errcode", Integer.toString(errcode));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }else{
            try{
                msg.put("gpsLat", mlocation.getLatitude());
                msg.put("gpsLng", mlocation.getLongitude());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return msg.toString();
    }

    /**
     * The dialog is built and shown inside a runnable posted to the UI thread, as Android requires
     * for dialogs.
     */
    public static void openGPSSetting(){
        _vInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SyteviaUtil.getInstance().openDialogToOpenGPS();

            }
        });
    }


    public static String stopLocation(){
       return  SyteviaUtil.getInstance().stopGPSLocation();
    }
    /**
     * Removes both listeners through MyLocation and always reports gpsStat close.
     */
    public String stopGPSLocation(){

        getLocInstance().stopLocation();

        JSONObject msg = new JSONObject();
            try{
                msg.put("gpsStat", "close");
                msg.put("gpsReject", "定位已关闭");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        return msg.toString();
    }

    /**
     * OK opens the system location settings with REQUEST_CODE_LOCATION_SETTINGS, and Cancel only
     * logs; the dialog changes no location state itself.
     */
    public void openDialogToOpenGPS(){
        System.out.println("jswrapper 打开GPS弹窗");
        AlertDialog.Builder dialog = new AlertDialog.Builder(_vInstance);
        dialog.setTitle("GPS restriction");
        dialog.setMessage("Please turn your GPS on.");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                _vInstance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                             System.out.println("jswrapper 跳转到权限设置页面");
                            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            _vInstance.startActivityForResult(locationIntent,REQUEST_CODE_LOCATION_SETTINGS);
                }
                });
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                System.out.println("jswrapper 拒绝跳转到权限设置页面");
            }
        });
        dialog.show();
    }

    public static void setGameMsg(JSONObject rObj){
        // escaped for use inside a single-quoted script string
        final String msgObj = rObj.toString().replace("\\", "\\\\").replace("'", "\\'");
        // Evaluation is queued onto the GL thread instead of running on the caller's thread.
        _vInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("jswrapper stopGPSLocation>>>>>>>>1 cc.game.emit('getgps', "+"'"+ msgObj +"'"+")");
                Cocos2dxJavascriptJavaBridge.evalString("cc.game.emit('getgps', "+"'"+ msgObj +"'"+")");
            }
        });
    }

    /**
     * Builds the OS version (kernel version plus the build incremental), device, model and
     * product. Any JSON failure returns the empty object string instead of a partial object.
     */
    public static String getHanrwareInfo()
    {
        JSONObject msg = new JSONObject();
        try{
            msg.put("OS Version", System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")");
            msg.put("Device", android.os.Build.DEVICE);
            msg.put("Model", android.os.Build.MODEL);
            msg.put("Product", android.os.Build.PRODUCT);
        }catch (Exception ex){
            ex.printStackTrace();
            return "{}";
        }

        return msg.toString();
    }

}
