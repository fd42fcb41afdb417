/*
 * Reacts to messaging-token refreshes by sending the new token with the device id to the server,
 * but only when messaging is enabled in app settings. The context captured in attachBaseContext
 * feeds both the permission helper and the id lookup. onTokenRefresh checks for the phone-state
 * permission first. sendRegistrationToServer then runs the request on a background pool and only
 * logs the outcome.
 */
package com.solteno.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solteno.SendMessageTask;
import com.solteno.permission.Permission;
import com.solteno.requests.UpdateFirebaseInstanceId;
import com.solteno.responses.UpdateFirebaseInstanceIdResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseInstanceIDSvc";

    private Context ctx;
    Permission permission;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Capturing the context here means the permission helper exists before any token callback
        // arrives.
        ctx = base;
        permission = new Permission(ctx);
    }

    /**
     * Called when the InstanceID token is updated; sends the new token to the server.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        if (AppSettings.getEnableMessagingAndPushNotifications()) {

            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            // Without the phone-state permission, this refresh only asks for it and sends nothing;
            // the token is not kept for a later attempt.
            if ((ctx != null) && (!permission.checkReadPhoneStatePermission())) {
                permission.requestPermissionReadPhoneState();
            }
            else {
                String imei = new AndroidId(ctx).getAndroidId();

                Log.d(TAG, "Refreshed token received");

                sendRegistrationToServer(refreshedToken, imei, ctx);
            }
        }
    }

    /**
     * Sends the token together with the device id to the server.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(final String token, String imei, Context ctx)
    {
        // A null device id skips the update without logging anything.
        if (imei != null)
        {
            SendMessageTask task = new SendMessageTask((taxiMessage, response) ->
            {
                // Success is logged only when the reply is an UpdateFirebaseInstanceIdResponse
                // with Success set; any other reply counts as a failure.
                if (response instanceof UpdateFirebaseInstanceIdResponse)
                {
                    if (((UpdateFirebaseInstanceIdResponse)response).Success)
                    {
                        Log.d(TAG, "FirebaseInstanceID updated");
                    }else{
                        Log.d(TAG, "Failed to update FirebaseInstanceID");
                    }

                }else{
                    Log.d(TAG, "Failed to update FirebaseInstanceID");
                }

            }, ctx);

            // The thread pool executor lets this request run in parallel with other tasks instead
            // of queueing behind them.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UpdateFirebaseInstanceId(imei, token));
        }
    }
}
