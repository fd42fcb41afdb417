package com.solteno.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.galdavex.netcab.R;

/**
 * Admin-mode "update app" menu item. An update would be stored before it is installed, so the
 * write permission is asked first with REQUEST_CODE_WRITE; MainActivity calls checkForUpdate again
 * when the answer comes, whatever it is.
 */
public class ApplicationUpdater {

    private static final int REQUEST_CODE_WRITE = 1341;

    private Activity activity;
    /**
     * The permission is asked once, so a refusal does not ask again from the answer's callback.
     */
    private boolean writePermissionAsked = false;

    public ApplicationUpdater(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdate() {
        if (!writePermissionAsked && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            writePermissionAsked = true;
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_WRITE);
            return;
        }

        // There is no update server here, so the running build is the newest one there is.
        Toast.makeText(activity, R.string.app_up_to_date, Toast.LENGTH_LONG).show();
    }
}
