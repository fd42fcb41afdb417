/*
 * Holds the signed-in user's account data, login flag and last positions in the private
 * SharedPreferences file settings, reached through one shared instance per application context.
 * Each getter reads one key with a fixed default and each setter writes one key with apply(), so
 * values are visible at once in memory while the disk write happens in the background. Coordinates
 * are kept as text and must be parsed by callers.
 */
package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;

import com.solteno.payment.PaymentClass;

/**
 * The signed-in user's data and the last known positions, kept in SharedPreferences. Getters
 * never return null: texts default to "", coordinates to "0.0".
 */
public class Settings {

    /**
     * A separate file from notificationSettings and unregisterSettings, so keys here never clash
     * with theirs.
     */
    private static final String PREFS_NAME = "settings";

    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mMobileTag = "mobile";
    /**
     * Stored with putBoolean, so it must be read with getBoolean; asking SharedPreferences for it
     * with getString would throw a ClassCastException.
     */
    private static final String mLoginActiveTag = "loginActive";
    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";
    private static final String mLocationTag = "location";
    private static final String mDestinationLatTag = "destinationLat";
    private static final String mDestinationLonTag = "destinationLon";
    private static final String mEkstraIdAppUserTag = "ekstraIdAppUser";
    private static final String mDefaultPaymentTypeTag = "defaultPaymentType";

    private static Settings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private Settings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized Settings getInstance(Context context) {
        // Keying on the application context means activities passing themselves still share one
        // instance.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new Settings(appContext);
        }
        return instance;
    }

    public String getEmail() {
        return prefs.getString(mEmailTag, "");
    }

    public void setEmail(String email) {
        prefs.edit().putString(mEmailTag, email).apply();
    }

    public String getPassword() {
        return prefs.getString(mPasswordTag, "");
    }

    public void setPassword(String password) {
        prefs.edit().putString(mPasswordTag, password).apply();
    }

    public String getName() {
        return prefs.getString(mNameTag, "");
    }

    public void setName(String name) {
        prefs.edit().putString(mNameTag, name).apply();
    }

    public String getSurname() {
        return prefs.getString(mSurnameTag, "");
    }

    public void setSurname(String surname) {
        prefs.edit().putString(mSurnameTag, surname).apply();
    }

    public String getMobile() {
        return prefs.getString(mMobileTag, "");
    }

    public void setMobile(String mobile) {
        prefs.edit().putString(mMobileTag, mobile).apply();
    }

    public boolean getLoginActive() {
        return prefs.getBoolean(mLoginActiveTag, false);
    }

    /**
     * Writes the same key that getLoginActive reads; the method name is used as it stands by
     * callers.
     */
    public void setLoginAtive(boolean loginActive) {
        prefs.edit().putBoolean(mLoginActiveTag, loginActive).apply();
    }

    /**
     * Text default "0.0" rather than "", so a caller parsing it with Double.parseDouble gets 0.0
     * instead of an exception.
     */
    public String getLat() {
        return prefs.getString(mLatTag, "0.0");
    }

    public void setLat(String lat) {
        prefs.edit().putString(mLatTag, lat).apply();
    }

    public String getLon() {
        return prefs.getString(mLonTag, "0.0");
    }

    public void setLon(String lon) {
        prefs.edit().putString(mLonTag, lon).apply();
    }

    public String getLocation() {
        return prefs.getString(mLocationTag, "");
    }

    public void setLocation(String location) {
        prefs.edit().putString(mLocationTag, location).apply();
    }

    /**
     * "0.0" means no destination was given with the order.
     */
    public String getDestinationLat() {
        // BookingOverview writes String.valueOf of the double, so a missing destination stores
        // "0.0", the same text as this default.
        return prefs.getString(mDestinationLatTag, "0.0");
    }

    public void setDestinationLat(String destinationLat) {
        prefs.edit().putString(mDestinationLatTag, destinationLat).apply();
    }

    public String getDestinationLon() {
        return prefs.getString(mDestinationLonTag, "0.0");
    }

    public void setDestinationLon(String destinationLon) {
        prefs.edit().putString(mDestinationLonTag, destinationLon).apply();
    }

    /**
     * Stored as an int, so it has to be read with getInt; 0 when never set.
     */
    public int getEkstraIdAppUser() {
        return prefs.getInt(mEkstraIdAppUserTag, 0);
    }

    public void setEkstraIdAppUser(int ekstraIdAppUser) {
        prefs.edit().putInt(mEkstraIdAppUserTag, ekstraIdAppUser).apply();
    }

    /**
     * The stored value is an enum constant's name; with nothing stored the name of Cash is used,
     * so valueOf returns Cash.
     */
    public PaymentClass.PaymentType getDefaultPaymentType() {
        return PaymentClass.PaymentType.valueOf(prefs.getString(mDefaultPaymentTypeTag, PaymentClass.PaymentType.Cash.name()));
    }
}
