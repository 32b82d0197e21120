// Stand-in for the head unit's vehicle SDK (the car's trip computer), which this machine lacks.
// engine.DriveEngine loads com.hsae.autosdk.vehicle.Vehicle by reflection and polls its getters.
// A run registers the car with Vehicle.install() and sets the values it wants, e.g.
// Vehicle.install().setCurrentSpeed(60).setCurrOil(85); until then getInstance() returns null (no car).
package com.hsae.autosdk.vehicle;

public class Vehicle {

    private static volatile Vehicle sInstance;

    private volatile int mCurrentSpeed;        // km/h
    private volatile int mCurrOil;             // 0.1 L/100km
    private volatile int mOilValid;            // 1 = fuel values invalid
    private volatile int mTrip1Speed;          // km/h
    private volatile int mTrip1Oil;            // 0.1 L/100km
    private volatile int mTrip1Mileage;        // km
    private volatile String mOutdoorTempDisplay = "";

    /** Registration hook: puts a fresh car (all zero) in place and returns it. */
    public static synchronized Vehicle install() { sInstance = new Vehicle(); return sInstance; }

    /** Takes the car away again. */
    public static synchronized void uninstall() { sInstance = null; }

    public static Vehicle getInstance() { return sInstance; }

    public int getCurrentSpeed() { return mCurrentSpeed; }
    public int getCurrOil() { return mCurrOil; }
    public int getOilValid() { return mOilValid; }
    public int getTrip1Speed() { return mTrip1Speed; }
    public int getTrip1Oil() { return mTrip1Oil; }
    public int getTrip1Mileage() { return mTrip1Mileage; }
    public String getOutdoorTempDisplay() { return mOutdoorTempDisplay; }

    public Vehicle setCurrentSpeed(int kmh) { mCurrentSpeed = kmh; return this; }
    public Vehicle setCurrOil(int tenthsL100km) { mCurrOil = tenthsL100km; return this; }
    public Vehicle setOilValid(int v) { mOilValid = v; return this; }
    public Vehicle setTrip1(int speedKmh, int oilTenths, int mileageKm) {
        mTrip1Speed = speedKmh; mTrip1Oil = oilTenths; mTrip1Mileage = mileageKm; return this;
    }
    public Vehicle setOutdoorTempDisplay(String s) { mOutdoorTempDisplay = s == null ? "" : s; return this; }
}
