package com.splunk.mint;

import android.app.Application;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Splunk Mint crash and performance reporting (not served here): there is no
 * service to report to, so sessions, transactions and events are not recorded anywhere. Each
 * started transaction still gets its own id.
 */
public class Mint {

    public static void initAndStartSession(Application application, String apiKey) {
    }

    public static String transactionStart(String name) {
        return UUID.randomUUID().toString();
    }

    public static void transactionStop(String transactionId) {
    }

    public static void transactionCancel(String transactionId, String reason, Map<String, Object> data) {
    }

    public static void logEvent(String event, MintLogLevel level, Map<String, Object> data) {
    }
}
