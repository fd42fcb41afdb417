/*
 * Holds session data in static fields that every screen in the process shares. Only currentState
 * and estimatedPrice are saved, in the private "model" preferences; alternateHosts and
 * ekstraIdAppUser last only as long as the process.
 */
package com.solteno.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.solteno.util.AlternateHost;

import java.util.ArrayList;

/**
 * State of the session shared by the screens. saveModelState and loadModelState keep the session
 * state and the estimated price across restarts.
 */
public class Model {

    public enum SessionState { WithoutOrder, Ordering, SearchingForTaxi, WaitingForTaxi, Driving }

    private static final String PREFS_NAME = "model";

    private static final String mCurrentStateTag = "currentState";
    private static final String mEstimatedPriceTag = "estimatedPrice";

    /**
     * It starts as WithoutOrder until loadModelState overwrites it from storage.
     */
    public static SessionState currentState = SessionState.WithoutOrder;

    public static ArrayList<AlternateHost> alternateHosts;

    public static int ekstraIdAppUser;

    public static String estimatedPrice;

    public static void saveModelState(Context context) {
        // The enum is stored by its name, so renaming a SessionState constant makes a saved value
        // unreadable.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(mCurrentStateTag, currentState.name())
                .putString(mEstimatedPriceTag, estimatedPrice)
                .apply();
    }

    public static void loadModelState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to WithoutOrder when nothing is saved; valueOf throws on a name that matches
        // no constant.
        currentState = SessionState.valueOf(prefs.getString(mCurrentStateTag, SessionState.WithoutOrder.name()));
        // The default is the current in-memory value, so when nothing is saved the price stays as
        // it was.
        estimatedPrice = prefs.getString(mEstimatedPriceTag, estimatedPrice);
    }
}
