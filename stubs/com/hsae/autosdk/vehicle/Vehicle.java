// Stand-in for the head unit's vehicle SDK (the car's trip computer), which this machine lacks.
// engine.DriveEngine loads com.hsae.autosdk.vehicle.Vehicle by reflection and polls its getters.
// A run registers the car with Vehicle.install(app) (AppStart does it for each class in its STUBS list);
// the car then holds the values the run gives as system properties (vehicle.currentSpeed=60,
// vehicle.currOil=85, ...; unset ones are 0 / ""), and a test may change them with the setters.
// Until install, getInstance() returns null: no car.
package com.hsae.autosdk.vehicle;

import android.app.Application;

public class Vehicle {

    private static volatile Vehicle sInstance;

    private volatile int mCurrentSpeed;        // km/h
    private volatile int mCurrOil;             // 0.1 L/100km
    private volatile int mOilValid;            // 1 = fuel values invalid
    private volatile int mTrip1Speed;          // km/h
    private volatile int mTrip1Oil;            // 0.1 L/100km
    private volatile int mTrip1Mileage;        // km
    private volatile String mOutdoorTempDisplay = "";

    /** Registration hook: puts a car holding the run's vehicle.* system properties in place and returns it. */
    public static synchronized Vehicle install(Application app) {
        Vehicle v = new Vehicle()
                .setCurrentSpeed(Integer.getInteger("vehicle.currentSpeed", 0))
                .setCurrOil(Integer.getInteger("vehicle.currOil", 0))
                .setOilValid(Integer.getInteger("vehicle.oilValid", 0))
                .setTrip1(Integer.getInteger("vehicle.trip1Speed", 0), Integer.getInteger("vehicle.trip1Oil", 0),
                        Integer.getInteger("vehicle.trip1Mileage", 0))
                .setOutdoorTempDisplay(System.getProperty("vehicle.outdoorTempDisplay", ""));
        sInstance = v;
        return v;
    }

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
