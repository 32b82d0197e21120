// Stand-in for the head unit's Bluetooth service com.hsae.bluetoothservice (the car's link to a phone), which this
// machine lacks. Bluetooth.install(app) (AppStart does it for each class in its STUBS list) makes the service
// bindable in Robolectric (the host) under the intent BtEngine binds and returns it. It starts from the run's
// system properties (bt.phone=Pixel and bt.mac=AA:BB:CC:DD:EE:FF pair and connect a phone, bt.battery=80 its
// charge; unset: no phone).
// It answers the state reads BtEngine makes (pullState); nothing in the app sends it commands.
package com.hsae.bluetoothsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Bluetooth extends IBluetoothManager.Stub {

    private static final String PKG = "com.hsae.bluetoothservice";
    private static final String SERVICE = PKG + ".service.BluetoothService";

    /** A paired phone as getPairedDevices() lists it; status 1 = connected, 0 = not. */
    public static class Device {
        private final String mName;
        private final String mMac;
        private int mStatus;

        Device(String name, String mac) { mName = name; mMac = mac; }

        public String getName() { return mName; }
        public String getMac() { return mMac; }
        public int getStatus() { return mStatus; }
    }

    private final List<Device> mPaired = new ArrayList<>();
    private Device mConnected;
    private String mLocalName = "CarGlass";
    private String mLocalAddress = "00:11:22:33:44:55";
    private int mBattery = -1;

    public static Bluetooth install(Application app) {
        Bluetooth bt = new Bluetooth();
        String mac = System.getProperty("bt.mac");
        if (mac != null) {
            bt.pair(System.getProperty("bt.phone", mac), mac).connect(mac).setBattery(Integer.getInteger("bt.battery", -1));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hsae.bluetoothsdk.IBluetoothManager").setClassName(PKG, SERVICE),
                new ComponentName(PKG, SERVICE), bt);
        return bt;
    }

    // ---- what a run sets ----

    public synchronized Bluetooth pair(String name, String mac) { mPaired.add(new Device(name, mac)); return this; }

    /** Connects a paired phone (HFP and A2DP); unknown addresses are refused. */
    public synchronized Bluetooth connect(String mac) {
        disconnect();
        for (Device d : mPaired) {
            if (d.mMac.equals(mac)) { d.mStatus = 1; mConnected = d; }
        }
        return this;
    }

    public synchronized Bluetooth disconnect() {
        if (mConnected != null) mConnected.mStatus = 0;
        mConnected = null;
        return this;
    }

    public synchronized Bluetooth setBattery(int percent) { mBattery = percent; return this; }

    // ---- what BtEngine reads ----

    public synchronized int getPowerStatus() { return 1; }
    /** profile 1 = HFP, 2 = A2DP; both follow the connected phone. */
    public synchronized int getConnectStatus(int profile) { return mConnected != null ? 1 : 0; }
    public synchronized String getConnectDeviceName() { return mConnected != null ? mConnected.mName : ""; }
    public synchronized String getConnectDeviceAddress() { return mConnected != null ? mConnected.mMac : ""; }
    public synchronized boolean isSearching() { return false; }
    public synchronized boolean isParing() { return false; }
    public synchronized List<Device> getPairedDevices() { return new ArrayList<>(mPaired); }
    public synchronized String getDeviceName() { return mLocalName; }
    public synchronized String getLocalDeviceAddress() { return mLocalAddress; }
    public synchronized int getBatteryCharge() { return mConnected != null ? mBattery : -1; }
    public synchronized boolean isA2dpConnected() { return mConnected != null; }
    public synchronized boolean isPlaying() { return false; }
    public synchronized String getMusicTitle() { return null; }
    public synchronized String getMusicArtist() { return null; }
    public synchronized int getCallStatus() { return 0; }
}
