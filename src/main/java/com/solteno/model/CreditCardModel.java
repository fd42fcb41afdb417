/*
 * Keeps one payment card as separate string entries in the private "creditCard" SharedPreferences
 * file, reached through a singleton bound to the application context. Each setter writes with
 * apply, which updates the in-memory values at once and saves to disk in the background, so a
 * getter called right after a setter already sees the new value. The entries are independent, and
 * nothing here keeps the number, expiry and CVV consistent with one another.
 */
package com.solteno.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved payment card, kept in SharedPreferences. Getters return "" when nothing is saved.
 */
public class CreditCardModel {

    private static final String PREFS_NAME = "creditCard";

    private static final String mCardNumberTag = "cardNumber";
    private static final String mTransformedCardNumberTag = "transformedCardNumber";
    private static final String mExpirationMonthTag = "expirationMonth";
    private static final String mExpirationYearTag = "expirationYear";
    private static final String mCVVTag = "cvv";
    private static final String mCardModelTag = "cardModel";

    /**
     * One instance is shared by all callers and is rebuilt when a different application context is
     * passed.
     */
    private static CreditCardModel instance;

    /**
     * Only an application context is stored here, so the singleton never holds an activity.
     */
    private final Context context;
    private final SharedPreferences prefs;

    private CreditCardModel(Context context) {
        this.context = context;
        // The prefs object is fetched once and reused by every getter and setter. MODE_PRIVATE
        // limits the file to this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized CreditCardModel getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so calls from the same app keep one instance.
        // synchronized stops two threads from creating it at once.
        if (instance == null || instance.context != appContext) {
            instance = new CreditCardModel(appContext);
        }
        return instance;
    }

    public String getCardNumber() {
        return prefs.getString(mCardNumberTag, "");
    }

    public void setCardNumber(String cardNumber) {
        // apply returns before the disk write finishes, but getCardNumber already returns the new
        // value.
        prefs.edit().putString(mCardNumberTag, cardNumber).apply();
    }

    public String getTransformedCardNumber() {
        return prefs.getString(mTransformedCardNumberTag, "");
    }

    /**
     * Nothing here derives this from the card number, so callers set both themselves.
     */
    public void setTransformedCardNumber(String transformedCardNumber) {
        prefs.edit().putString(mTransformedCardNumberTag, transformedCardNumber).apply();
    }

    public String getExpirationMonth() {
        return prefs.getString(mExpirationMonthTag, "");
    }

    public void setExpirationMonth(String expirationMonth) {
        prefs.edit().putString(mExpirationMonthTag, expirationMonth).apply();
    }

    public String getExpirationYear() {
        return prefs.getString(mExpirationYearTag, "");
    }

    public void setExpirationYear(String expirationYear) {
        prefs.edit().putString(mExpirationYearTag, expirationYear).apply();
    }

    public String getCVV() {
        return prefs.getString(mCVVTag, "");
    }

    public void setCVV(String cvv) {
        prefs.edit().putString(mCVVTag, cvv).apply();
    }

    public String getCardModel() {
        return prefs.getString(mCardModelTag, "");
    }

    public void setCardModel(String cardModel) {
        prefs.edit().putString(mCardModelTag, cardModel).apply();
    }
}
