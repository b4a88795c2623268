/*
 * Exposes to React Native a key-value store backed by one private SharedPreferences file. saveData
 * writes each entry of a JS object as a string, then copies three stored values onto the Datadog
 * logger's attributes, and getData reads one key back. The same preference file is read elsewhere,
 * for example for "dbName".
 */
package com.brarefen.databridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.datadog.android.log.Logger;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.MainApplication;
import com.brarefen.R;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class DataBridgeModule extends ReactContextBaseJavaModule {

  public DataBridgeModule(ReactApplicationContext context) {
      super(context);
  }

  @Override
  public String getName() {
      return "DataBridgeManager";
  }

  @ReactMethod
  public void saveData(ReadableMap jsonObject, Promise promise) {
    // toHashMap turns JS numbers into Double, so a stored 3 is written as "3.0".
    HashMap<String, Object> data = jsonObject.toHashMap();

    Set<String> keys = data.keySet();

    Context context = MainApplication.getAppContext();

    final SharedPreferences sharedPref = context.getSharedPreferences(
      context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

    for (String key: keys) {
      // every value is stored in its string form; a null value removes the key
      sharedPrefEditor.putString(key, Objects.toString(data.get(key), null));
    }

    // apply updates the in-memory preferences at once and writes to disk later, so the reads below
    // already see the values just saved.
    sharedPrefEditor.apply();

    Logger logger = ErrorHandler.getLogger();
    // Keys that were never stored give an empty attribute rather than null.
    logger.addAttribute("jsVersion", sharedPref.getString("jsVersion", ""));
    logger.addAttribute("appVersion", sharedPref.getString("appVersion", ""));
    logger.addAttribute("userId", sharedPref.getString("userId", ""));

    promise.resolve(true);
  }

  @ReactMethod
  public void getData(String key, Promise promise) {
    Context context = MainApplication.getAppContext();
    final SharedPreferences sharedPref = context.getSharedPreferences(
      context.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    // Resolves null when the key was never stored.
    promise.resolve(sharedPref.getString(key, null));
  }
}
