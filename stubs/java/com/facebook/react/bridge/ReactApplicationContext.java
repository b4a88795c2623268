// Stand-in for React Native's ReactApplicationContext: the application's Context, handed to modules.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
