package com.solteno.util;

import android.content.Context;

/**
 * The device's Android id, sent to the server as the device id ("imei").
 */
public class AndroidId {

    private final Context mContext;

    public AndroidId(Context context) {
        mContext = context;
    }

    /**
     * Settings.Secure.ANDROID_ID, or "" when the device has none.
     */
    public String getAndroidId() {
        String androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }
}
