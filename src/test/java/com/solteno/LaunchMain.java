package com.solteno;

import org.junit.runner.JUnitCore;

/** Interactive start (mvn -q test-compile exec:java): runs AppLauncher with steps read from standard input. */
public class LaunchMain {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        String certs = System.getProperty("netcab.certs", "target/certs");
        System.setProperty("netcab.certs", certs);
        System.setProperty("javax.net.ssl.trustStore", certs + "/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }
}
