package com.brarefen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileModule extends ReactContextBaseJavaModule {

    public FileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Directory";
    }

    @ReactMethod
    public void moveDirectory(String sourceDirectory, String destinationDirectory, Promise promise) {
        File source = new File(sourceDirectory);
        File destination = new File(destinationDirectory);
        //delete destination if exists
        try {
            // The destination is removed first because moveDirectory fails when it already exists,
            // but only when the source is a directory that can replace it. deleteQuietly ignores a
            // missing target.
            if (source.isDirectory()) {
                FileUtils.deleteQuietly(destination);
            }
            FileUtils.moveDirectory(source, destination);
            promise.resolve(true);
        } catch (Exception e) {
            // Failures resolve instead of rejecting, so callers must tell true apart from an error
            // string.
            promise.resolve(e.toString());
        }
    }

    @ReactMethod
    public void deleteDirectory(String directory, Promise promise) {
        File file = new File(directory);
        try {
            FileUtils.deleteDirectory(file);
            promise.resolve(true);
        } catch (IOException e) {
            promise.resolve(e.toString());
        }
    }
}
