/*
 * Starts MainActivity under Robolectric and checks what start-up leaves behind. That covers the
 * application context, the logger, the sync account, the crash-reporting client, a showing dialog,
 * the portrait lock, install-referrer handling, and the broadcast sent on a configuration change.
 * The referrer test fakes the service that the referrer client binds to, so the activity's own
 * code path runs end to end.
 */
package com.brarefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.sync.AccountGeneral;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import io.sentry.Sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartSetsUpTheApp() {
        // Sends log output to the console so that start-up logs are visible while the test runs.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper during start-up, so queued work has finished
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity.getApplicationContext(), MainApplication.getAppContext());
        assertNotNull(ErrorHandler.getLogger());
        // Exactly one account of the app's type exists after start-up.
        assertArrayEquals(new Account[]{AccountGeneral.getAccount()},
                AccountManager.get(activity).getAccountsByType(AccountGeneral.ACCOUNT_TYPE));
        assertNotNull(Sentry.getStoredClient());
        // getLatestDialog returns the last dialog created; start-up must have left one showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // No Play Store here: the referrer check ends without storing anything.
        SharedPreferences preferences = Modules.preferences();
        assertFalse(preferences.contains("is_referrer_fetched"));
        assertFalse(preferences.contains("install_referrer"));
    }

    @Test
    public void apiLevel26IsNotLockedToPortrait() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is set through reflection and restored in
        // finally; otherwise later tests would see 26.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // At API level 26 the activity leaves the orientation unspecified instead of locking
            // it to portrait.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void installReferrerIsStoredOnceAndNotFetchedAgain() {
        // The test plays the Play Store that the real install-referrer client binds to.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The shadow hands out the stub below only for a bind intent equal to this one, and
        // resolveInfo makes the package manager report the service as present.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = service.getPackageName();
        resolveInfo.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        // An array, so the anonymous stub can count calls; a captured local variable must be
        // effectively final.
        int[] requests = {0};
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=friend");
        details.putLong("referrer_click_timestamp_seconds", 1700000000L);
        details.putLong("install_begin_timestamp_seconds", 1700000100L);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        // Each call counts one request and returns the same details bundle.
                        requests[0]++;
                        return details;
                    }
                });

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences preferences = Modules.preferences();
        assertTrue(preferences.getBoolean("is_referrer_fetched", false));
        assertEquals("utm_source=friend", preferences.getString("install_referrer", null));
        // The click and install timestamps are stored under referrer_click_time and
        // app_install_time with their values unchanged.
        assertEquals(1700000000L, preferences.getLong("referrer_click_time", 0));
        assertEquals(1700000100L, preferences.getLong("app_install_time", 0));

        // A second start, with is_referrer_fetched already true, must not call the service again,
        // so the count stays at 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requests[0]);
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange delivers the new configuration to the running activity.
        controller.configurationChange(landscape);

        Intent sent = null;
        // Keeps the last broadcast whose action is onConfigurationChanged and ignores every other
        // broadcast sent during start-up.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("onConfigurationChanged".equals(intent.getAction())) sent = intent;
        }
        assertNotNull(sent);
        // The configuration travels in the newConfig extra; the class-typed getParcelableExtra
        // exists from API 33.
        Configuration newConfig = sent.getParcelableExtra("newConfig", Configuration.class);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, newConfig.orientation);
    }
}
