/*
 * Hosts the React Native root component and, when created, sets up app-wide services: the sync
 * account, Sentry, Amplitude and the install referrer. Configuration changes are sent out again as
 * a broadcast intent for other receivers. The referrer details are saved in shared preferences
 * under keys that RNDeviceModule reads back, and a boolean flag marks that they were fetched.
 */
package com.brarefen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.react.ReactActivity;
import com.brarefen.sync.AccountGeneral;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "brarefen";
    }

    //Broadcasting configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Listeners must register for this action string, and the new Configuration travels as the
        // newConfig extra.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is requested before the React activity itself is created.
        SplashScreen.show(this, R.style.SplashScreenTheme);
        super.onCreate(savedInstanceState);
        Context appContext = getApplicationContext();
        AccountGeneral.createSyncAccount(this);
        Sentry.init(this.getResources().getString(R.string.sentry_url), new AndroidSentryClientFactory(appContext));
        Amplitude.getInstance()
            .initialize(this, this.getResources().getString(R.string.amplitude_key))
            .enableForegroundTracking(getApplication());

        //Locking orientation if Operating System is not androidO
        int androidRelease = Build.VERSION.SDK_INT;
        // Orientation is locked to portrait on every API level except 26, where it is left unset.
        if (androidRelease != 26) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        checkReferral();
    }

    /**
     * Gets Referrer for App Directly from the Google Play Store.
     */
    private void checkReferral() {
        final Context appContext = getApplicationContext();
        final SharedPreferences sharedPref = appContext.getSharedPreferences(appContext.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Once the flag is true, later launches never contact the Play Store referrer service
        // again.
        if (sharedPref.getBoolean("is_referrer_fetched", false)) {
            // Referrer already fetched, do not fetch again!
            return;
        }
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                SharedPreferences.Editor editor = sharedPref.edit();
                // Only the OK code writes anything; for any other code the flag stays false, the
                // commit stores nothing new and the next launch tries again.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String installReferrer = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            // Both timestamps are in seconds, unlike the PackageInfo install times
                            // that RNDeviceModule reads, which are in milliseconds.
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            //Set the details in SharedPreferences
                            editor.putString("install_referrer", installReferrer);
                            editor.putLong("referrer_click_time", referrerClickTime);
                            editor.putLong("app_install_time", appInstallTime);
                        } catch (Exception e) {
                            // A failure while reading the details is only logged, and the finally
                            // block still marks the referrer as fetched, so it is not retried.
                            Log.d("INSTALL_REFFERAL", String.valueOf(e.getMessage()));
                        } finally {
                            // Mark the referrer as fetched so it is not fetched again.
                            editor.putBoolean("is_referrer_fetched", true);
                        }
                        break;
                }
                // commit writes synchronously on the callback thread before the connection is
                // closed.
                editor.commit();
                referrerClient.endConnection();

            }

            // A dropped connection is ignored, and no retry is started here.
            @Override
            public void onInstallReferrerServiceDisconnected() {

            }

        });
    }
}
