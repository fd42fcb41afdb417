/*
 * Shows the signed-in user's past orders in a list. Each time the screen resumes, it shows a
 * loading dialog and sends a GetOrderHistory request with the email and password stored in
 * Settings. The activity is its own response listener, so onResponse hides the dialog and, when
 * the reply carries an order array, binds it to the list through HistoryAdapter.
 */
package com.solteno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.itemadapter.HistoryAdapter;
import com.solteno.requests.GetOrderHistory;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.netcab.R;

public class ActivityOrderHistory extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    private ListView lv_items = null;
    /**
     * Shared by onResume, which shows it before the request, and onResponse, which hides it
     * whatever the reply is.
     */
    LoadingDialog loadingDialog = new LoadingDialog(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lv_items = findViewById(R.id.lst_history_items);

    }

    @Override
    protected void onResume() {
        super.onResume();

        loadingDialog.showLoading("", null);
        // The fetch runs on every resume, not only on create, so coming back to this screen
        // reloads the list.
        getOrderHistory();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private void getOrderHistory() {

        Settings settings = Settings.getInstance(this);
        String email = settings.getEmail();
        String password = settings.getPassword();

        SendMessageTask sendMessageTask = new SendMessageTask(this, this.getApplicationContext());

        GetOrderHistory getOrderHistoryMessage = new GetOrderHistory();
        getOrderHistoryMessage.setEmail(email).setPassword(password);

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getOrderHistoryMessage);
    }

    @Override
    public void onResponse(final TaxiMessage message, TaxiMessageResponse response) {
        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }

        // The same GetOrderHistory type serves as both request and reply. A null or different
        // reply leaves the list as it was.
        if (response instanceof GetOrderHistory) {
            GetOrderHistory orderHistory = (GetOrderHistory)response;
            // A null array keeps whatever adapter the list already has.
            if (orderHistory.OrderHistoryArray != null) {
                HistoryAdapter adapter = new HistoryAdapter(this, orderHistory.OrderHistoryArray);
                lv_items.setAdapter(adapter);
            }
        }
    }
}
