/*
 * Checks three modules, found by their JavaScript names. It covers device info returned as a JSON
 * string, values saved through the data bridge and the way they tag later log messages, and errors
 * and events sent from JavaScript to the logger. Log output is read back through Robolectric's
 * ShadowLog.
 */
package com.brarefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.util.Log;

import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.Modules.RecordingPromise;
import com.brarefen.databridge.DataBridgeModule;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataAndLogsTest {

    /**
     * Returns the most recent entry under the logger's tag; it throws an index error when nothing
     * was logged.
     */
    private static LogItem lastLog() {
        List<LogItem> logs = ShadowLog.getLogsForTag("Datadog");
        return logs.get(logs.size() - 1);
    }

    @Test
    public void deviceInfoCarriesTheReferrerOnlyOnceFetched() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setNetworkOperatorName("Carrier One");
        RNDeviceModule module = Modules.get("RNDeviceInfo");
        assertEquals("Carrier One", module.getCarrier());

        RecordingPromise promise = new RecordingPromise();
        module.getDeviceInfo(promise);
        JSONObject info = new JSONObject((String) promise.value);
        assertEquals("com.brarefen", info.getString("packageName"));
        assertEquals("Brarefen", info.getString("appName"));
        assertEquals("Android", info.getString("os"));
        assertEquals("Carrier One", info.getString("carrier"));
        // No referrer key is present while is_referrer_fetched is unset in preferences.
        assertFalse(info.has("referrer"));

        // app_install_time is not written here, and the test expects appInstallTime to read 0.
        Modules.preferences().edit().putBoolean("is_referrer_fetched", true)
                .putString("install_referrer", "utm_source=friend").putLong("referrer_click_time", 17).commit();
        module.getDeviceInfo(promise);
        info = new JSONObject((String) promise.value);
        assertEquals("utm_source=friend", info.getString("referrer"));
        assertEquals(17, info.getLong("referrerClickTime"));
        assertEquals(0, info.getLong("appInstallTime"));
    }

    @Test
    public void savedDataReadsBackAsStringsAndTagsTheLogger() {
        DataBridgeModule module = Modules.get("DataBridgeManager");
        HashMap<String, Object> data = new HashMap<>();
        data.put("userId", 42);
        data.put("jsVersion", "3.1");
        // A null value is saved as well. The log line below shows it as an empty string, and
        // userId 42 reads back as the string "42".
        data.put("appVersion", null);
        RecordingPromise promise = new RecordingPromise();
        module.saveData(() -> data, promise);
        assertEquals(true, promise.value);

        module.getData("userId", promise);
        assertEquals("42", promise.value);
        // A key that was never saved resolves null rather than failing.
        module.getData("neverSaved", promise);
        assertNull(promise.value);

        ErrorHandler.logInfo("after save");
        // After saveData, each log message has the saved values appended in braces.
        assertEquals("after save {jsVersion=3.1, appVersion=, userId=42}", lastLog().msg);
    }

    @Test
    public void errorsAndEventsFromJavaScriptAreLogged() {
        ErrorHandler module = Modules.get("ErrorHandlerNative");
        RecordingPromise promise = new RecordingPromise();
        module.sendError("render failed", promise);
        assertEquals(true, promise.value);
        // sendError logs at ERROR level and logEvents at INFO; both messages start with the text
        // passed in.
        assertEquals(Log.ERROR, lastLog().type);
        assertTrue(lastLog().msg.startsWith("render failed"));

        // Cleared so that the next assertion cannot pass on the value sendError left behind.
        promise.value = null;
        module.logEvents("quiz opened", promise);
        assertEquals(true, promise.value);
        assertEquals(Log.INFO, lastLog().type);
        assertTrue(lastLog().msg.startsWith("quiz opened"));
    }
}
