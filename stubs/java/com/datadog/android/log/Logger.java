// Replacement for Datadog's Logger (not served here): writes each message with the logger's
// attributes to logcat when logcat logs are enabled.
package com.datadog.android.log;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Logger {
    private static final String TAG = "Datadog";
    private final boolean logcatLogsEnabled;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private Logger(boolean logcatLogsEnabled) {
        this.logcatLogsEnabled = logcatLogsEnabled;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void e(String message) {
        if (logcatLogsEnabled) Log.e(TAG, message + " " + attributes);
    }

    public void i(String message) {
        if (logcatLogsEnabled) Log.i(TAG, message + " " + attributes);
    }

    public static class Builder {
        private boolean logcatLogsEnabled;

        public Builder setNetworkInfoEnabled(boolean enabled) {
            return this;
        }

        public Builder setLogcatLogsEnabled(boolean enabled) {
            logcatLogsEnabled = enabled;
            return this;
        }

        /**
         * This stub ignores the flag; in the Datadog SDK, enabling it has the Logger send its logs
         * to Datadog.
         */
        public Builder setDatadogLogsEnabled(boolean enabled) {
            return this;
        }

        public Logger build() {
            return new Logger(logcatLogsEnabled);
        }
    }
}
