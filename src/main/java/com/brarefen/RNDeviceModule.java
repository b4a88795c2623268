/*
 * Gathers device, app and install-referrer metadata into a DevInfo object and hands it to
 * JavaScript as a JSON string. getDeviceInfo combines Build constants, the Android ID, a tablet
 * check based on screen size and density, the network operator name, the referrer values that
 * MainActivity saved in shared preferences, and version data from PackageManager. Fields whose
 * source is not available keep their default values.
 */
package com.brarefen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;

public class RNDeviceModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;
    WifiInfo wifiInfo;
    public RNDeviceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext=reactContext;
    }

    @Override
    public String getName() {
        return "RNDeviceInfo";
    }
    /*
        Method to Determine whether device is Tablet or not
    */
    public Boolean isTablet() {
        // Masking screenLayout keeps only the size class bits.
        int screenSize = getReactApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean device_large = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if (device_large) {
            DisplayMetrics metrics = getReactApplicationContext().getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            // For example, an xlarge screen at 320 dpi (DENSITY_XHIGH) counts as a tablet, while a
            // large screen at 480 dpi is not in this list and returns false. DENSITY_DEFAULT and
            // DENSITY_MEDIUM are both 160.
            if (densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || densityDpi == DisplayMetrics.DENSITY_HIGH
                    || densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || densityDpi == DisplayMetrics.DENSITY_TV
                    || densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }
        return false;
    }

    /*
        Method to Get Carrier name
    */
    @ReactMethod
    public String getCarrier(){
        TelephonyManager tm = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceInfo calls this directly to fill the carrier field.
        return tm.getNetworkOperatorName();
    }
    /*
        Method to Get Application Meta Data
    */
    @ReactMethod
    public void getDeviceInfo(Promise promise){
        PackageManager packageManager = reactContext.getPackageManager();
        String packageName = reactContext.getPackageName();
        Gson gson = new Gson();
        DevInfo devInfo = new DevInfo();
        devInfo.packageName = packageName;
        // IDFV holds the Settings.Secure ANDROID_ID, while deviceId holds the board name.
        devInfo.IDFV = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        devInfo.serialNumber = Build.SERIAL;
        devInfo.manufacturer = Build.BRAND;
        devInfo.model = Build.MODEL;
        devInfo.deviceId = Build.BOARD;
        devInfo.isTablet = isTablet();
        devInfo.carrier = getCarrier();
        devInfo.appName = reactContext.getResources().getString(R.string.app_name);
        devInfo.os = "Android";
        //Fetching saved data from Shared Preference
        SharedPreferences sharedPref = this.getReactApplicationContext().getSharedPreferences(getReactApplicationContext().getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The referrer fields stay null unless MainActivity has set the fetched flag, and Gson
        // leaves null fields out of the JSON by default.
        if(sharedPref.getBoolean("is_referrer_fetched", false)){
            devInfo.referrer = sharedPref.getString("install_referrer","");
            // Both times were stored in seconds, and 0 is used when a key is missing.
            devInfo.referrerClickTime = sharedPref.getLong("referrer_click_time",0);
            devInfo.appInstallTime = sharedPref.getLong("app_install_time",0);
        }
        // If the app's own package cannot be found, version stays null, the three numeric fields
        // stay 0 and the promise still resolves.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            devInfo.version = packageInfo.versionName;
            devInfo.firstInstallTime = packageInfo.firstInstallTime;
            devInfo.lastUpdateTime = packageInfo.lastUpdateTime;
            devInfo.appCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The promise always resolves with a JSON string and is never rejected here.
        promise.resolve(gson.toJson(devInfo));
    }
}
