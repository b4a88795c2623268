// Stand-in for react-native-splash-screen (not served here): shows a dialog in the given theme.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    public static void show(Activity activity, int themeResId) {
        Dialog splashDialog = new Dialog(activity, themeResId);
        splashDialog.setCancelable(false);
        splashDialog.show();
    }
}
