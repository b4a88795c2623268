// Stand-in for React Native's ReadableMap: a JavaScript object passed to a module method.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    HashMap<String, Object> toHashMap();
}
