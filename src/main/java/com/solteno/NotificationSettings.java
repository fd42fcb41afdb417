/*
 * Keeps four order-stage values in the private SharedPreferences file notificationSettings through
 * one shared instance. Each getter reads its key with a fixed default, and each setter writes one
 * key with apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a set sees the new value.
 */
package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stages of the running order already seen, kept in SharedPreferences as text: taxi on the way,
 * customer in car and booking complete start at "0"; the driving status is "true" or "false".
 */
public class NotificationSettings {

    private static final String PREFS_NAME = "notificationSettings";

    private static final String mTaxiOnWayTag = "taxiOnWay";
    private static final String mCustomerInCarTag = "customerInCar";
    private static final String mBookCompleteTag = "bookComplete";
    private static final String mDrivingStatusTag = "drivingStatus";

    private static NotificationSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private NotificationSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized NotificationSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The check compares by reference; any context of the same application gives the same
        // application context, so the cached instance is reused rather than rebuilt.
        if (instance == null || instance.context != appContext) {
            instance = new NotificationSettings(appContext);
        }
        return instance;
    }

    /**
     * Stage values are stored as text, not numbers, so callers compare strings; a stage never set
     * reads as "0".
     */
    public String getTaxiOnWay() {
        return prefs.getString(mTaxiOnWayTag, "0");
    }

    public void setTaxiOnWay(String taxiOnWay) {
        prefs.edit().putString(mTaxiOnWayTag, taxiOnWay).apply();
    }

    public String getCustomerInCar() {
        return prefs.getString(mCustomerInCarTag, "0");
    }

    public void setCustomerInCar(String customerInCar) {
        prefs.edit().putString(mCustomerInCarTag, customerInCar).apply();
    }

    public String getBookComplete() {
        return prefs.getString(mBookCompleteTag, "0");
    }

    public void setBookComplete(String bookComplete) {
        prefs.edit().putString(mBookCompleteTag, bookComplete).apply();
    }

    /**
     * Also text rather than a boolean, so it must be compared with "true" or "false" and never
     * read with getBoolean.
     */
    public String getDrivingStatus() {
        return prefs.getString(mDrivingStatusTag, "false");
    }

    public void setDrivingStatus(String drivingStatus) {
        prefs.edit().putString(mDrivingStatusTag, drivingStatus).apply();
    }
}
