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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;

import com.brarefen.ErrorManagement.ErrorHandler;
import com.brarefen.sync.AccountGeneral;

import io.sentry.Sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartSetsUpTheApp() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity.getApplicationContext(), MainApplication.getAppContext());
        assertNotNull(ErrorHandler.getLogger());
        assertArrayEquals(new Account[]{AccountGeneral.getAccount()},
                AccountManager.get(activity).getAccountsByType(AccountGeneral.ACCOUNT_TYPE));
        assertNotNull(Sentry.getStoredClient());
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
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
