package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Booking hand-off between BookingOverview and ActivityLogin for a user who is not signed in,
 * kept in SharedPreferences.
 */
public class UnregisterSettings {

    private static final String PREFS_NAME = "unregisterSettings";

    private static final String mDevicebookTag = "devicebook";
    private static final String mStatusTag = "status";
    private static final String mVTag = "v";

    private static UnregisterSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private UnregisterSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized UnregisterSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new UnregisterSettings(appContext);
        }
        return instance;
    }

    public String getDevicebook() {
        return prefs.getString(mDevicebookTag, "");
    }

    public void setDevicebook(String devicebook) {
        prefs.edit().putString(mDevicebookTag, devicebook).apply();
    }

    /**
     * "true" while a booking waits for the login, else "false".
     */
    public String getStatus() {
        return prefs.getString(mStatusTag, "false");
    }

    public boolean getV() {
        return prefs.getBoolean(mVTag, false);
    }

    public void setV(boolean v) {
        prefs.edit().putBoolean(mVTag, v).apply();
    }
}
