/*
 * Sets SoLoader's test mode first, so it is already set when the app's own onCreate runs.
 */
package com.kq.kanqiu;

import com.facebook.soloader.SoLoader;

/** The host's part under Robolectric: Fresco's SoLoader in test mode, then the app's own start. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
