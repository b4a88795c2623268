// Stand-in for the Amplitude analytics SDK (not served here): it takes its settings and sends nothing.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

public class Amplitude {
    private static final Amplitude instance = new Amplitude();

    public static Amplitude getInstance() {
        return instance;
    }

    public Amplitude initialize(Context context, String apiKey) {
        return this;
    }

    public Amplitude enableForegroundTracking(Application application) {
        return this;
    }
}
