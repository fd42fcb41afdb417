package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase (not served here): the app object that the messaging calls hang on.
 * Nothing needs setting up, so initializing only hands back the one app of the process.
 */
public class FirebaseApp {

    private static final FirebaseApp instance = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return instance;
    }
}
