/*
 * Lists the native modules that React Native exposes to JavaScript. MainApplication's host returns
 * this package, and the tests' Modules helper builds modules from it and picks one by getName.
 */
package com.brarefen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.databridge.DataBridgeModule;
import com.brarefen.downloads.DownloadedDataModule;
import com.brarefen.userdata.UserDataModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules, as JavaScript finds them by name.
 */
public class BrarefenPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds fresh module instances bound to the given context; Modules.get calls
        // this once per lookup.
        return Arrays.<NativeModule>asList(
                new ZipModule(reactContext),
                new FileModule(reactContext),
                new RNDeviceModule(reactContext),
                new DataBridgeModule(reactContext),
                new UserDataModule(reactContext),
                new DownloadedDataModule(reactContext),
                new ErrorHandler(reactContext));
    }
}
