// Replacement for Datadog's Android SDK (not served here): nothing is sent over the network; its
// Logger writes to logcat.
package com.datadog.android;

import android.content.Context;

public class Datadog {
    public static void initialize(Context context, String clientToken, String endpointUrl) {
    }
}
