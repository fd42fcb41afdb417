/*
 * Abstract base for screens that need a logged-in user. Each time such a screen resumes before a
 * login has succeeded, it shows a loading dialog and sends a Login with the stored e-mail and
 * password. The answer arrives in onResponse, which hides the dialog and records the outcome in
 * mActivityState: 5 for a successful login and 4 for anything else.
 */
package com.solteno.activity;

import android.os.AsyncTask;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;

public abstract class ActivityBaseLogin extends ActivityConnected
        implements SendMessageTask.OnTaxiServiceResponseListener {


    LoadingDialog loadingDialog;
    /**
     * Starts at 0, so the first resume always sends a login; subclasses can read it to see how the
     * last attempt ended.
     */
    protected int mActivityState;

    public ActivityBaseLogin () {
        super();
        mActivityState = 0;
        loadingDialog = new LoadingDialog(this);

    }

    @Override
    protected void onResume () {
        // 5 = logged in
        if (mActivityState != 5) {
            SendMessageTask send = new SendMessageTask(this, this.getApplicationContext());
            loadingDialog.showLoading("", null);

            Settings settings = Settings.getInstance(this);

            send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Login().setEmail(settings.getEmail()).setPassword(settings.getPassword()));
        }
        super.onResume();
    }



    @Override
    public void onResponse (TaxiMessage msg, TaxiMessageResponse response) {
        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }

        if (response instanceof LoginResponse) {
            if (response.getResponse() == 0) {
                LoginResponse loginResponse = (LoginResponse)response;
                // Only result code 0 together with login status 0 counts as logged in, and after
                // that later resumes send nothing.
                if (loginResponse.getLoginStatus() == 0) {
                    mActivityState = 5;
                } else {
                    mActivityState = 4;
                }
            } else {
                mActivityState = 4;
            }
        } else {
            mActivityState = 4;
        }
    }

}
