package com.solteno;

/**
 * Global constants used in the application
 */
public class Globals {
    /**
     * Location change event
     */
    public static final String EXTRA_LOCATION = "com.solteno.LOCATION";

    /**
     * Connection state change event
     */
    public static final String EXTRA_CONNECTION_STATE = "com.solteno.CONNECTION_STATE";

    /**
     * App is not logged in
     */
    public static final int NOT_LOGGED_IN = 0;

    /**
     * User has registered, but hasn't verified the account
     */
    public static final int NOT_VERIFIED = 2;

    /**
     * User doesn't want to register right now / register later
     */
    public static final int REGISTER_LATER = 4;

    /**
     * User wants to make a new order
     */
    public static final int BOOK_ACTIVE = 3;

    /**
     * User is registered
     * */
    public static final int REGISTERED = 5;

    // REQUESTS
    //Loging request
    public static final int REQUEST_LOGIN = 0;

    // Book taxi request
    public static final int REQUEST_BOOK = 1;

    // Register request
    public static final int REQUEST_REGISTER = 2;

    // Book taxi finished
    public static final int REQUEST_BOOK_FINISHED = 3;

    // Logof request
    public static final int REQUEST_LOGOFF = 4;

    // Rating request
    public static final int REQUEST_RATING = 5;

    // Search request
    public static final int REQUEST_SEARCH = 6;

    // Messaging request
    public static final int REQUEST_MESSAGING = 7;

    // Request for showing the order history
    public static final int REQUEST_ORDER_HISTORY = 8;

    // Request forgotten password
    public static final int REQUEST_FORGOT_PASSWORD = 9;

    // Request resend password
    public static final int REQUEST_RESEND_PASSWORD = 10;

    // Request administrator mode for showing active vehicles
    public static final int REQUEST_ADMIN_ACTIVE_VEHICLES = 11;

    // Request credit card settings
    public static final int REQUEST_CREDIT_CARD_SETTINGS = 12;

    // Request for receiving data for credit card payment
    public static final int REQUEST_CREDIT_CARD_PAYMENT = 13;
}
