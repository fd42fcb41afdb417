package com.solteno.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.RenderScript;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.util.AppSettings;
import com.solteno.util.BlurProcessor;
import com.solteno.util.LowMemoryBitmap;
import com.galdavex.netcab.R;

/**
 * Loading overlay added on top of the activity's content. It is hidden, not removed, when loading
 * ends.
 */
public class LoadingDialog {
    private Activity activity;
    /**
     * Set while this instance's overlay shows: a second showLoading on it is ignored until
     * hideLoading clears it.
     */
    private boolean alertOn = false;
    private LinearLayout loadingDialog;
    private String TAG = "LoadingDialog";

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void showLoading(String loadingDialogMessage, View v) {
        if (!alertOn) {
            Log.d(TAG, "showLoading");
            alertOn = true;

            //blur the regular view
            Bitmap blurred = null;
            // The current screen is blurred only in Ekstra mode and when a source view is given.
            // Otherwise the layout keeps its own background.
            if (v != null && AppSettings.getEnableEkstraMode()) {

                LowMemoryBitmap lowMemoryBitmap = BlurProcessor.getLowMemoryBitmapFromView(v, activity);
                RenderScript rs = RenderScript.create(activity.getApplicationContext());
                blurred = new BlurProcessor(rs).blur(lowMemoryBitmap.getBitmap(), 10f, 1);
                rs.destroy();
            }

            loadingDialog = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.loading_dialog, null);
            // Each show inflates and adds a new overlay, and earlier ones stay in the hierarchy as
            // GONE.
            activity.addContentView(loadingDialog, activity.getWindow().getAttributes());

            TextView loadingDialogText = loadingDialog.findViewById(R.id.tvProgress);
            loadingDialogText.setText(loadingDialogMessage);

            loadingDialog.setVisibility(View.VISIBLE);
            loadingDialog.bringToFront();

            //add background
            if (loadingDialog != null && blurred != null && AppSettings.getEnableEkstraMode()) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), blurred);
                loadingDialog.setBackground(bitmapDrawable);
            }
        }

    }

    public void hideLoading() {
        // An instance that never showed an overlay has none to hide.
        if (loadingDialog != null && alertOn) {
            Log.d(TAG, "hideLoading");
            loadingDialog.setVisibility(View.GONE);
            alertOn = false;
        }
    }

}
