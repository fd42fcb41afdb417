/*
 * Lays a terms overlay over the current screen by inflating a layout into the activity's content,
 * optionally with a blurred snapshot of a given view as its background. showTermsDialog(View) does
 * the blur first. The private overload then adds the overlay unless one is already showing.
 * hideTermsDialog hides and detaches it and clears alertOn, so the next call can show a new one.
 */
package com.solteno.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.RenderScript;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solteno.util.AppSettings;
import com.solteno.util.BlurProcessor;
import com.solteno.util.LowMemoryBitmap;
import com.galdavex.netcab.R;

public class TermsDialog {
    private Activity activity;
    /**
     * Set while this instance's overlay shows, so only one terms overlay is shown at a time on its
     * screen.
     */
    private boolean alertOn = false;
    private View lastTermsDialogView;

    public TermsDialog(Activity activity) {
        this.activity = activity;
    }

    public void showTermsDialog(View v) {
        Bitmap blurred = null;
        // The snapshot is taken before the overlay is added, so it shows the screen underneath.
        // The blur also runs when an overlay is already up, and its result is then not used.
        if (v != null && AppSettings.getEnableEkstraMode()) {

            LowMemoryBitmap lowMemoryBitmap = BlurProcessor.getLowMemoryBitmapFromView(v, activity);
            RenderScript rs = RenderScript.create(activity.getApplicationContext());
            blurred = new BlurProcessor(rs).blur(lowMemoryBitmap.getBitmap(), 10f, 1);
            rs.destroy();
        }

        View terms = showTermsDialog();

        // terms is null when an overlay was already showing, so that overlay keeps its current
        // background.
        if (terms != null && blurred != null && AppSettings.getEnableEkstraMode()) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), blurred);

            terms.setBackground(bitmapDrawable);
        }
    }

    private View showTermsDialog() {
        if (!alertOn) {
            alertOn = true;


            RelativeLayout terms = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.terms_dialog, null);
            // Kept so hideTermsDialog can find and detach this view.
            lastTermsDialogView = terms;
            activity.addContentView(terms, activity.getWindow().getAttributes());

            terms.setVisibility(View.VISIBLE);
            terms.bringToFront();

            return terms;
        }
        return null;
    }


    /**
     * Hidden and removed; the next show inflates a fresh view.
     */
    public void hideTermsDialog() {
        if (alertOn) {
            if (lastTermsDialogView != null) {
                // Detaching it from its parent as well as hiding it means repeated show and hide
                // cycles do not leave hidden overlays stacked in the content view.
                lastTermsDialogView.setVisibility(View.GONE);
                ((ViewGroup) lastTermsDialogView.getParent()).removeView(lastTermsDialogView);
                alertOn = false;
            }
        }
    }
}
