/*
 * Watches typing in the address or destination field. It toggles the focused field's right-hand
 * icon and fires one autocomplete request per change, showing only the newest reply in a shared
 * list. The activity's sentSearchRequest counter is the shared token: each change increments it
 * and passes its value to the request, and a reply is used only if the counter still matches.
 */
package com.solteno;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solteno.asynctask.GoogleAutocomplete;
import com.solteno.itemadapter.GoogleAutocompleteAdapter;
import com.galdavex.netcab.R;

class SearchTextWatcher implements TextWatcher {

    final MainActivity activity;

    final ListView listView;

    final AutoCompleteTextView addressView, destinationView;

    SearchTextWatcher(MainActivity activity, ListView listView, AutoCompleteTextView address, AutoCompleteTextView destination) {
        this.activity = activity;
        this.listView = listView;
        this.addressView = address;
        this.destinationView = destination;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the focused field is updated. Index 2 is the right drawable, which must be set;
        // alpha 0 hides it for empty text and 255 shows it.
        if (addressView.isFocused()) {
            if (s.length() == 0) {
                addressView.getCompoundDrawables()[2].setAlpha(0);
            } else {
                addressView.getCompoundDrawables()[2].setAlpha(255);
            }
        } else if (destinationView.isFocused()) {
            if (s.length() == 0) {
                destinationView.getCompoundDrawables()[2].setAlpha(0);
            } else {
                destinationView.getCompoundDrawables()[2].setAlpha(255);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, so typing "abc" sends three requests, and only the reply carrying
        // id 3 can be used.
        activity.sentSearchRequest++;
        GoogleAutocomplete googleAutocomplete = new GoogleAutocomplete((requestID, gaList) -> {
            if (requestID == activity.sentSearchRequest) {
                if (gaList != null) {
                    if (!activity.addressSelected ||
                            !activity.destinationSelected) {
                        // Adapter and visibility changes are posted to the UI thread.
                        activity.runOnUiThread(() -> {
                            ListAdapter adapter = new GoogleAutocompleteAdapter(activity, R.layout.list_item_search, gaList);
                            listView.setAdapter(adapter);

                            // The list shows only when there is at least one result and neither
                            // focus flag on the activity is set; otherwise it is hidden but still
                            // holds the new adapter.
                            if (gaList.size() > 0 &&
                                    !activity.addressFocused &&
                                    !activity.destinationFocused) {
                                listView.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        }, activity.sentSearchRequest);

        googleAutocomplete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
    }
}
