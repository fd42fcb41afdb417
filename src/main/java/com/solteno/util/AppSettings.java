/*
 * Keeps the app flavor's settings in static fields shared by the whole process. Each field starts
 * with a built-in default, initialize(Context) overwrites every one of them with one resource read
 * per field, and the static getters return the field as it is at the moment of the call. Only
 * initialize writes the fields, so once it has returned they change only if it is called again.
 */
package com.solteno.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.galdavex.netcab.R;

/**
 * Settings of the app flavor, read by initialize from the app's resources (res/values/settings.xml).
 * Until then the fields hold the same values, so the getters can be asked before initialize runs
 * (e.g. from attachBaseContext or a service).
 */
public class AppSettings {

    private static String host = "localhost:44380";
    private static String ekstraWsHost = "ekstra-ws.invalid";
    private static String ekstraIntermediateWcfHost = "ekstra-wcf.invalid/";
    private static boolean enableEkstraMode = false;
    private static boolean enableAdminMode = false;
    private static boolean getStatusExtended = false;
    private static boolean showDriverId = false;
    private static boolean showNavigationBar = true;
    private static String defaultLat = "45.3816";
    private static String defaultLon = "20.3903";
    private static double distanceMovedUpdateThreshold = 20;
    private static int locationUpdateAllowRefreshTime = 20000;
    private static boolean enableMapZoomControls = false;
    private static boolean enableNearestTaxiTimeDisplay = false;
    private static boolean enableMarkerClickable = true;
    private static String companyWebsite = "https://localhost:44380/company";
    private static boolean enableCallCenterButton = true;
    private static String callCenterPhoneNumber = "+381230000000";
    private static boolean hideGpsIconeIfNoLocation = false;
    private static boolean enableAnonymousOrders = false;
    private static boolean estimatedPriceShownAfterRide = true;
    private static boolean enableRequestCategories = true;
    private static boolean enableMessagingAndPushNotifications = true;
    private static boolean enableDisplayOnlyNearestNVehicles = false;
    private static int nNearestVehicleDisplayNumber = 5;
    private static boolean enableUnitDisplayForUnregisteredUsers = true;
    private static boolean hideAvailableTaxisDisplay = false;
    private static String mainColor = "#1565C0";
    private static boolean useOldTaxiInfoDisplay = false;
    private static boolean enableNewTaxiInfoDisplay = true;
    /**
     * Kept as text, unlike markerDisplayType, because initialize reads it with getString.
     */
    private static String assignUnitDisplayLabelType = "0";
    private static int markerDisplayType = 0;
    private static boolean useAndroidSearch = true;
    private static boolean useGoogleSearch = false;
    private static String googleMapsApiKey = "";
    private static int googleSearchRadius = 5000;
    private static boolean enableRijndaelEncryption = false;
    private static String appName = "NetCab";

    /**
     * Each line replaces one default in turn. Resources throw NotFoundException for a missing id,
     * which leaves the fields before it updated and those after it at their defaults.
     */
    public static void initialize(Context context) {
        Resources res = context.getResources();

        host = res.getString(R.string.host);
        ekstraWsHost = res.getString(R.string.ekstra_ws_host);
        ekstraIntermediateWcfHost = res.getString(R.string.ekstra_intermediate_wcf_host);
        enableEkstraMode = res.getBoolean(R.bool.enable_ekstra_mode);
        enableAdminMode = res.getBoolean(R.bool.enable_admin_mode);
        getStatusExtended = res.getBoolean(R.bool.get_status_extended);
        showDriverId = res.getBoolean(R.bool.show_driver_id);
        showNavigationBar = res.getBoolean(R.bool.show_navigation_bar);
        defaultLat = res.getString(R.string.default_lat);
        defaultLon = res.getString(R.string.default_lon);
        // getInteger returns an int that is widened into the double field, so after initialize
        // this is always a whole number: a resource of 20 is stored as 20.0.
        distanceMovedUpdateThreshold = res.getInteger(R.integer.distance_moved_update_threshold);
        locationUpdateAllowRefreshTime = res.getInteger(R.integer.location_update_allow_refresh_time);
        enableMapZoomControls = res.getBoolean(R.bool.enable_map_zoom_controls);
        enableNearestTaxiTimeDisplay = res.getBoolean(R.bool.enable_nearest_taxi_time_display);
        enableMarkerClickable = res.getBoolean(R.bool.enable_marker_clickable);
        companyWebsite = res.getString(R.string.company_website);
        enableCallCenterButton = res.getBoolean(R.bool.enable_call_center_button);
        callCenterPhoneNumber = res.getString(R.string.call_center_phone_number);
        hideGpsIconeIfNoLocation = res.getBoolean(R.bool.hide_gps_icon_if_no_location);
        // Read as text, not as a bool resource: parseBoolean is true only for "true" in any letter
        // case, so "1" or "yes" both give false.
        enableAnonymousOrders = Boolean.parseBoolean(res.getString(R.string.enable_anonymous_orders));
        estimatedPriceShownAfterRide = res.getBoolean(R.bool.estimated_price_shown_after_ride);
        enableRequestCategories = res.getBoolean(R.bool.enable_request_categories);
        enableMessagingAndPushNotifications = res.getBoolean(R.bool.enable_messaging_and_push_notifications);
        enableDisplayOnlyNearestNVehicles = res.getBoolean(R.bool.enable_display_only_nearest_n_vehicles);
        nNearestVehicleDisplayNumber = res.getInteger(R.integer.nearest_vehicle_display_number);
        enableUnitDisplayForUnregisteredUsers = res.getBoolean(R.bool.enable_unit_display_for_unregistered_users);
        hideAvailableTaxisDisplay = res.getBoolean(R.bool.hide_available_taxis_display);
        // Read back as "#RRGGBB" text for Color.parseColor and HTML font tags.
        mainColor = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, R.color.main_color));
        useOldTaxiInfoDisplay = res.getBoolean(R.bool.use_old_taxi_info_display);
        enableNewTaxiInfoDisplay = res.getBoolean(R.bool.enable_new_taxi_info_display);
        assignUnitDisplayLabelType = res.getString(R.string.assign_unit_display_label_type);
        markerDisplayType = res.getInteger(R.integer.marker_display_type);
        useAndroidSearch = res.getBoolean(R.bool.use_android_search);
        useGoogleSearch = res.getBoolean(R.bool.use_google_search);
        googleMapsApiKey = res.getString(R.string.google_maps_api_key);
        googleSearchRadius = res.getInteger(R.integer.google_search_radius);
        enableRijndaelEncryption = res.getBoolean(R.bool.enable_rijndael_encryption);
        appName = res.getString(R.string.app_name);
    }

    public static String getHost() {
        return host;
    }

    public static String getEkstraWsHost() {
        return ekstraWsHost;
    }

    public static String getEkstraIntermediateWcfHost() {
        return ekstraIntermediateWcfHost;
    }

    public static boolean getEnableEkstraMode() {
        return enableEkstraMode;
    }

    public static boolean getEnableAdminMode() {
        return enableAdminMode;
    }

    public static boolean getGetStatusExtended() {
        return getStatusExtended;
    }

    public static boolean getShowDriverId() {
        return showDriverId;
    }

    public static boolean getShowNavigationBar() {
        return showNavigationBar;
    }

    /**
     * Text, not a number, so callers parse it themselves, e.g. the default "45.3816" into 45.3816.
     */
    public static String getDefaultLat() {
        return defaultLat;
    }

    public static String getDefaultLon() {
        return defaultLon;
    }

    public static double getDistanceMovedUpdateThreshold() {
        return distanceMovedUpdateThreshold;
    }

    public static int getLocationUpdateAllowRefreshTime() {
        return locationUpdateAllowRefreshTime;
    }

    public static boolean getEnableMapZoomControls() {
        return enableMapZoomControls;
    }

    public static boolean getEnableNearestTaxiTimeDisplay() {
        return enableNearestTaxiTimeDisplay;
    }

    public static boolean getEnableMarkerClickable() {
        return enableMarkerClickable;
    }

    public static String getCompanyWebsite() {
        return companyWebsite;
    }

    public static boolean getEnableCallCenterButton() {
        return enableCallCenterButton;
    }

    public static String getCallCenterPhoneNumber() {
        return callCenterPhoneNumber;
    }

    public static boolean getHideGpsIconeIfNoLocation() {
        return hideGpsIconeIfNoLocation;
    }

    public static boolean getEnableAnonymousOrders() {
        return enableAnonymousOrders;
    }

    public static boolean getEstimatedPriceShownAfterRide() {
        return estimatedPriceShownAfterRide;
    }

    public static boolean getEnableRequestCategories() {
        return enableRequestCategories;
    }

    public static boolean getEnableMessagingAndPushNotifications() {
        return enableMessagingAndPushNotifications;
    }

    public static boolean getEnableDisplayOnlyNearestNVehicles() {
        return enableDisplayOnlyNearestNVehicles;
    }

    public static int getnNearestVehicleDisplayNumber() {
        return nNearestVehicleDisplayNumber;
    }

    public static boolean getEnableUnitDisplayForUnregisteredUsers() {
        return enableUnitDisplayForUnregisteredUsers;
    }

    public static boolean getHideAvailableTaxisDisplay() {
        return hideAvailableTaxisDisplay;
    }

    /**
     * Always six uppercase hex digits after '#', with the alpha byte masked off: a main_color of
     * 0x801565C0 comes back as "#1565C0".
     */
    public static String getMainColor() {
        return mainColor;
    }

    public static boolean getUseOldTaxiInfoDisplay() {
        return useOldTaxiInfoDisplay;
    }

    public static boolean getEnableNewTaxiInfoDisplay() {
        return enableNewTaxiInfoDisplay;
    }

    public static String getAssignUnitDisplayLabelType() {
        return assignUnitDisplayLabelType;
    }

    /**
     * An int read with getInteger, while the label type above is kept as text.
     */
    public static int getMarkerDisplayType() {
        return markerDisplayType;
    }

    /**
     * True: where the server's GetNearestAddress reply (or Google) names no street,
     * GetLocationByCoordinates asks the platform Geocoder; false: it shows no_address_found.
     */
    public static boolean getUseAndroidSearch() {
        return useAndroidSearch;
    }

    public static boolean getUseGoogleSearch() {
        return useGoogleSearch;
    }

    public static String getGoogleMapsApiKey() {
        return googleMapsApiKey;
    }

    public static int getGoogleSearchRadius() {
        return googleSearchRadius;
    }

    public static boolean getEnableRijndaelEncryption() {
        return enableRijndaelEncryption;
    }

    public static String getAppName() {
        return appName;
    }
}
