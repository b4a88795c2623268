// Stand-in for React Native's Promise: what a module method hands its result to.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
