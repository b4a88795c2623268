package com.brarefen;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native: takes the packages from MainApplication, creates their modules and picks one
 * by name, as JavaScript does.
 */
public final class Modules {
    private Modules() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String name) {
        ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext((Context) app);
        for (ReactPackage reactPackage : app.getReactNativeHost().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals(name)) {
                    return (T) module;
                }
            }
        }
        throw new IllegalArgumentException("No module " + name);
    }

    public static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Records what a module method resolves. */
    public static class RecordingPromise implements Promise {
        public Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }
    }
}
