// Stand-in for React Native's ReactActivity (react-android is not served here): a plain Activity
// that names the JavaScript component; it loads no JavaScript.
package com.facebook.react;

import android.app.Activity;

public abstract class ReactActivity extends Activity {
    protected abstract String getMainComponentName();
}
