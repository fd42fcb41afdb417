/*
 * Shows the message thread for the ride whose id is copied from MainActivity.idTarget when the
 * screen is created, and lets the user post new messages to it. onCreate fetches the thread once.
 * onSendClick clears the input, toggles the keyboard and posts the text, and a successful send
 * starts a fresh fetch. Each fetch with a non-null list replaces the list adapter on the UI
 * thread, scrolls to the last message, resets the stored unread count to zero and sends a local
 * broadcast with action NOW.
 */
package com.solteno.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.itemadapter.MessagingAdapter;
import com.solteno.requests.GetMessagesForCurrentRide;
import com.solteno.requests.SendMessageToCurrentDriver;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetMessagesForCurrentRideResponse;
import com.solteno.responses.SendMessageToDriverResponse;
import com.galdavex.netcab.R;

public class MessagingActivity extends ActivityConnected {

    private ListView lstMessages;
    private EditText txbMessage;
    MessagingAdapter adapter = null;
    /**
     * Ride id as a decimal string, shared by the fetch and send paths. It is static, so creating
     * another instance overwrites it for every user of the class.
     */
    public static String id_target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first fetch below, which reads it. For example, idTarget 42 becomes "42"
        // here and is parsed back to 42 in sendTextToDriver.
        id_target = Integer.toString(MainActivity.idTarget);

        setContentView(R.layout.activity_messaging);

        lstMessages = (ListView) findViewById(R.id.lst_messages);
        txbMessage = (EditText) findViewById(R.id.txb_message);

        retrieveMessagesForCurrentRide();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void onSendClick(View view) {
        String text = txbMessage.getText().toString();
        // Blank or whitespace-only input such as "   " is dropped and the field is left as is;
        // otherwise the untrimmed text is sent.
        if (text.trim().length() == 0) return;
        txbMessage.setText("");
        txbMessage.clearFocus();
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state rather than forcing it closed.
        if (imm != null) imm.toggleSoftInput(0, 0);
        sendTextToDriver(text);
    }

    private void sendTextToDriver(String text) {
        SendMessageTask stask = new SendMessageTask(
                (pRequest, pResponse) -> {
                    // Only a successful send refreshes the thread; failures and other response
                    // types are silently ignored.
                    if (pResponse instanceof SendMessageToDriverResponse && ((SendMessageToDriverResponse)pResponse).Success) {
                        retrieveMessagesForCurrentRide();
                    }
                },
                getApplicationContext()
        );

        SendMessageToCurrentDriver message = new SendMessageToCurrentDriver();
        // The send request takes the id as an int, while the fetch request below takes the string
        // form.
        message.setIdTarget(Integer.parseInt(id_target));
        message.setMessage(text);
        stask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);

    }

    public void retrieveMessagesForCurrentRide() {
        SendMessageTask stask = new SendMessageTask(
                (pRequest, pResponse) -> {
                    if (pResponse instanceof GetMessagesForCurrentRideResponse) {
                        GetMessagesForCurrentRideResponse response = (GetMessagesForCurrentRideResponse) pResponse;
                        // A null list leaves the current adapter, the unread counter and any
                        // listeners untouched.
                        if (response.MessagingList != null) {
                            // The adapter is rebuilt from the whole list on every fetch. It is
                            // attached through runOnUiThread because view changes must happen on
                            // the UI thread.
                            adapter = new MessagingAdapter(getApplicationContext(), response.MessagingList);
                            runOnUiThread(() -> {
                                lstMessages.setAdapter(adapter);
                                scrollMyListViewToBottom();
                            });
                            //unread msgs

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor edit = settings.edit();
                            // Loading the thread resets the stored unread counter to zero, and
                            // apply writes it asynchronously.
                            edit.putInt("msgs_unread", 0);
                            edit.apply();

                            final Intent intent = new Intent();
                            // Local receivers registered for action NOW get a two-element
                            // messageReceived array whose second element is "0".
                            intent.putExtra("messageReceived", new String[] { "", "0"});
                            intent.setAction("NOW"); // A string to identify what needs to be done
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                },
                getApplicationContext()
        );

        GetMessagesForCurrentRide request = new GetMessagesForCurrentRide();
        request.setIdTarget(id_target);
        stask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void scrollMyListViewToBottom() {
        // Skips scrolling until a fetch has produced an adapter.
        if (lstMessages == null || adapter == null) return;
        // post queues the selection so it runs after the list handles the new adapter. With an
        // empty list, getCount() - 1 is -1.
        lstMessages.post(
                () -> lstMessages.setSelection(
                        adapter.getCount() - 1
                )
        );
    }
}
