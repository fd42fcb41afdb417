package com.solteno.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the runtime permissions the app needs. Requests are made only when the
 * context is an Activity, since the result comes back to its onRequestPermissionsResult.
 */
public class Permission {

    private static final int REQUEST_CODE_READ_PHONE_STATE = 1342;

    private final Context mContext;

    public Permission(Context context) {
        mContext = context;
    }

    public boolean checkFineLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean checkReadPhoneStatePermission() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * True when at least one of the permissions is not granted yet, that is when they still have
     * to be requested.
     */
    public boolean lacksPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission))
                return true;
        }
        return false;
    }

    public void requestMultiplePermissions(String[] permissions, int requestCode) {
        if (mContext instanceof Activity)
            ActivityCompat.requestPermissions((Activity) mContext, permissions, requestCode);
    }

    public void requestPermissionReadPhoneState() {
        requestMultiplePermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_READ_PHONE_STATE);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
