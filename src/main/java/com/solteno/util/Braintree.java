package com.solteno.util;

/**
 * Braintree client token, asked for on every start of the map screen.
 */
public class Braintree {

    /**
     * Does nothing: there is no payment provider here, so there is no token to fetch (card
     * payment answers with an error anyway). It never blocks and never throws.
     */
    public static void getClientToken() {
    }
}
