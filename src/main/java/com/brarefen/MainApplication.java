/*
 * Stores the application context in a static field for code that has no context of its own, and
 * gives React Native's host the BrarefenPackage list. onCreate fills the field before anything can
 * ask for it.
 */
package com.brarefen;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.brarefen.ErrorManagement.ErrorHandler;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Null until onCreate runs, so getAppContext returns null before that.
     */
    private static Context appContext;

    /**
     * One host per application, built when the application is constructed; its package list is
     * what Modules.get walks in the tests.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new BrarefenPackage());
        }
    };

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Every logging call needs the logger, so it is set up before anything else runs.
        ErrorHandler.init();
    }
}
