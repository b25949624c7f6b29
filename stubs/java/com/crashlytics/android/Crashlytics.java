/*
 * Stand-in for Crashlytics' crash reporter (a hosted service, not served here): crash() crashes
 * the app the way the real one's test crash does, and nothing is reported anywhere.
 */
package com.crashlytics.android;

public class Crashlytics {
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
