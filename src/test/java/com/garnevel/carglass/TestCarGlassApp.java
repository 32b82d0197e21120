package com.garnevel.carglass;

/**
 * The Application of every Robolectric run here (Robolectric takes "Test" + the manifest's application
 * class when it exists): CarGlassApp plus the manual phone address 127.0.0.1. The home screen starts
 * ProjectionController, which without a manual address scans the LAN /24 for the phone five seconds
 * later on a thread that outlives the test; with one it only dials 127.0.0.1. A test that needs
 * another address sets its own.
 */
public class TestCarGlassApp extends CarGlassApp {
    @Override
    public void onCreate() {
        super.onCreate();
        getSharedPreferences("scrcpycar_wireless", MODE_PRIVATE).edit().putString("wifi_target", "127.0.0.1").commit();
    }
}
