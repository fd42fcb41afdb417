/*
 * Handles incoming push messages when messaging is enabled. It logs the payload, raises a saved
 * unread counter, shows a system notification if the message has a notification part, and
 * broadcasts the message text and the new count inside the app. The counter is kept in default
 * shared preferences under msgs_unread. The local broadcast with action NOW carries the message to
 * receivers in the app.
 */
package com.solteno.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solteno.activity.MessagingActivity;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingSvc";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        if (AppSettings.getEnableMessagingAndPushNotifications()) {

            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }

            // The map lookup yields null when the data payload has no message key, and that null
            // is still broadcast.
            String msg = remoteMessage.getData().get("message");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The counter starts at 0 when unset. With 2 stored, this message makes it 3, which is
            // both saved and sent in the broadcast.
            int unreads = prefs.getInt("msgs_unread", 0);

            unreads = unreads + 1;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("msgs_unread", unreads);
            // apply writes to disk in the background, so the broadcast does not wait for the save.
            editor.apply();

            if (remoteMessage.getNotification() != null) {
                sendNotification(remoteMessage.getNotification());
            }
            
            Intent intent = new Intent();
            // Receivers get a two-element array: index 0 is the message text and index 1 the
            // unread count as a string, for example {"hi", "3"}.
            intent.putExtra("messageReceived", new String[] {msg, String.valueOf(unreads)});
            intent.setAction("NOW");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification received.
     */
    private void sendNotification(RemoteMessage.Notification notification) {

        Intent intent = new Intent(this, MessagingActivity.class);
        // If MessagingActivity is already in the task, the activities above it are closed and it
        // is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT makes the tap intent usable only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new notification replaces the one still shown instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
