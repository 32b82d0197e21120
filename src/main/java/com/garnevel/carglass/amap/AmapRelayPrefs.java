/*
 * Stores relay settings (role, peer IP, ports) in a private SharedPreferences file, and getters
 * return defaults for keys never set. init must run before any getter or setter, because they all
 * dereference the static sp field, which stays null until then.
 */
package com.garnevel.carglass.amap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 中转模块配置。
 */
public final class AmapRelayPrefs {
    private static final String NAME = "amap_relay";
    private static SharedPreferences sp;

    /**
     * Uses the application context, so the static field never keeps an Activity alive.
     */
    public static void init(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getRole()      { return sp.getString("role", "client"); }
    public static String getPeerIp()    { return sp.getString("peer_ip", "192.168.43.1"); }
    public static int    getPort()         { return sp.getInt("port", 19999); }
    public static int    getDiscoverPort() { return sp.getInt("discover_port", 19998); }

    /**
     * apply writes to disk asynchronously, but getters see the new value immediately.
     */
    public static void setRole(String v)      { sp.edit().putString("role", v).apply(); }
    public static void setPeerIp(String v)    { sp.edit().putString("peer_ip", v).apply(); }
    public static void setPort(int v)         { sp.edit().putInt("port", v).apply(); }
}
