package com.solteno.util;

import java.util.Locale;

/**
 * Finds the user's country for the phone prefix on the registration screen. The answer comes from
 * the device locale; a locale without a two-letter country gives FALLBACK_COUNTRY_CODE. The
 * callback runs at once, on the constructing thread.
 */
public class CountryCodeDetector {

    public interface OnCountryCodeDetected {
        void onCountryCodeDetected(String countryCode);
    }

    /**
     * The flavor's own country (its call centre number is +381).
     */
    private static final String FALLBACK_COUNTRY_CODE = "RS";

    public CountryCodeDetector(OnCountryCodeDetected listener) {
        String country = Locale.getDefault().getCountry();
        // Regions such as "419" (Latin America) are numeric and not countries.
        if (country == null || !country.matches("[A-Za-z]{2}")) {
            country = FALLBACK_COUNTRY_CODE;
        }
        listener.onCountryCodeDetected(country.toUpperCase(Locale.US));
    }
}
