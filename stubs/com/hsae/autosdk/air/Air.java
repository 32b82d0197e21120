// Stand-in for the head unit's climate SDK (com.hsae.autosdk.air.Air, the HSAE air-conditioner app and the car's
// HVAC behind it), which this machine lacks. AirEngine loads this class by reflection, takes getInstance() and
// polls the getters below (it sends the climate no commands). Air.install(app) (AppStart does it for each class
// in its STUBS list) puts a climate unit in place holding the run's system properties (air.on=true, air.temp=22,
// air.windLevel=3 (0 auto, 1 off, 2..7), air.windMode=1 (0..8), air.ac=true; unset: off, no temperature), and a
// test may change them with the setters. Until install, getInstance() returns null (no climate SDK).
package com.hsae.autosdk.air;

import android.app.Application;

public class Air {

    private static volatile Air sInstance;

    private volatile boolean mOn;
    private volatile boolean mAc;
    private volatile String mLeftTem = "";
    private volatile String mRightTem = "";
    /** 0 = auto, 1 = off, 2..7 = fan steps. */
    private volatile int mWindLevel = 1;
    /** 0..8, head/body/feet combinations. */
    private volatile int mWindMode;

    private Air() {
    }

    /** Nothing to register with the host (the engine finds the class on the class path): sets the unit in place. */
    public static synchronized Air install(Application app) {
        String temp = System.getProperty("air.temp", "");
        sInstance = new Air().setOn(Boolean.getBoolean("air.on")).setAc(Boolean.getBoolean("air.ac"))
                .setTemperature(temp, temp).setWindLevel(Integer.getInteger("air.windLevel", 1))
                .setWindMode(Integer.getInteger("air.windMode", 0));
        return sInstance;
    }

    public static Air getInstance() { return sInstance; }

    public boolean getOnOffStatus() { return mOn; }
    public boolean getAcStatus() { return mAc; }
    public boolean getInnerCircleStatus() { return false; }
    public int getAutoMode() { return 0; }
    public String getLeftTem() { return mLeftTem; }
    public String getRightTem() { return mRightTem; }
    public int getLeftTemLevel() { return 0; }
    public int getRightTemLevel() { return 0; }
    public int getWindLevel() { return mWindLevel; }
    public int getWindMode() { return mWindMode; }

    public Air setOn(boolean on) { mOn = on; return this; }
    public Air setAc(boolean on) { mAc = on; return this; }
    /** Left and right set temperatures as the unit shows them ("22", "22.5", "LO", "HI"). */
    public Air setTemperature(String left, String right) { mLeftTem = left; mRightTem = right; return this; }
    public Air setWindLevel(int level) { mWindLevel = level; return this; }
    public Air setWindMode(int mode) { mWindMode = mode; return this; }
}
