/*
 * Sends log messages and exceptions from both React Native and Java code to one Datadog logger
 * kept in a static field, and reports Java exceptions to Sentry with the stored user id attached.
 * init must run before any other logging method, because the logger is created only there. The
 * React methods resolve their promise with true, or with the exception message if logging throws,
 * and never reject.
 */
package com.brarefen.ErrorManagement;

import android.content.Context;
import android.content.SharedPreferences;

import com.datadog.android.Datadog;
import com.datadog.android.log.Logger;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.brarefen.MainApplication;
import com.brarefen.R;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

public class ErrorHandler extends ReactContextBaseJavaModule {
    private static Logger logger;

    public ErrorHandler(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "ErrorHandlerNative";
    }

    public static Logger getLogger() {
        return logger;
    }

    /*
        Method for Logging Error from React Native
     */
    @ReactMethod
    public void sendError(String errorMessage, Promise promise) {
        try {
            logger.e(errorMessage);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(e.getMessage());
        }
    }

    /*
       Method for Logging Information from React Native
    */
    @ReactMethod
    public void logEvents(String info, Promise promise) {
        try {
            logger.i(info);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(e.getMessage());
        }
    }

    /*
     Method for Logging Error from Java
     */
    public static void logError(String errorMessage) {
        // A null message is skipped here, unlike logInfo, which passes its argument straight to
        // the logger.
        if (errorMessage != null)
            logger.e(errorMessage);
    }

    /*
      Method for Logging Information from Java
    */
    public static void logInfo(String info) {
        logger.i(info);
    }

    /*
        Initialisation method
     */
    public static void init() {
        Context appContext = MainApplication.getAppContext();
        // The client token comes from string resources, and Datadog is initialised before the
        // Logger is built.
        Datadog.initialize(appContext, appContext.getResources().getString(R.string.logger_token), "https://mobile-http-intake.logs.datadoghq.com");
        logger = new Logger.Builder()
                .setNetworkInfoEnabled(true)
                .setLogcatLogsEnabled(true)
                .setDatadogLogsEnabled(true)
                .build();
    }

    /*
        Method for Sending Error Back in case of Manual Native Error Logging
     */
    public static void sendError(final Exception e) {
        // Attach the stored user id to the event.
        Context appContext = MainApplication.getAppContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences(appContext.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // An empty username is attached when no userId has been saved.
        String userID = sharedPref.getString("userId", "");
        Sentry.getContext().setUser(new UserBuilder().setUsername(userID).build());
        // The exception goes to Sentry first, and then its message goes to Datadog.
        Sentry.capture(e);
        logger.e(e.getMessage());
    }
}
