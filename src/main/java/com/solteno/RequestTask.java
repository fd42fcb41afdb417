package com.solteno;

import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.solteno.asynctask.GoogleAutocomplete;
import com.solteno.model.AddressSuggestionArrayAdapter;
import com.solteno.model.GetNearestAddressByNameResponseArray;
import com.solteno.requests.GetNearestAddressByName;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

/**
 * Looks up address suggestions for the text typed into a field and shows them in listView, one row
 * per address with its text in R.id.text1. The server search (GetNearestAddressByName, nearest to
 * SendMessageTask.locationLat/locationLon first) is used unless Google search is switched on. The
 * request runs on an AsyncTask; the list is filled on the UI thread.
 */
public class RequestTask implements SendMessageTask.OnTaxiServiceResponseListener {

    private String text;
    private ListView listView;
    private AutoCompleteTextView field;

    public RequestTask(String text, ListView listView, AutoCompleteTextView field) {
        this.text = text;
        this.listView = listView;
        this.field = field;
    }

    public void execute() {
        Context context = listView.getContext();
        if (AppSettings.getUseGoogleSearch()) {
            new GoogleAutocomplete((requestCount, results) -> {
                if (results != null && isCurrent()) {
                    listView.setAdapter(new AddressSuggestionArrayAdapter(context, results));
                }
            }, 0).execute(text);
        } else {
            new SendMessageTask(this, context).execute(new GetNearestAddressByName(text, SendMessageTask.locationLat, SendMessageTask.locationLon));
        }
    }

    @Override
    public void onResponse(TaxiMessage msg, TaxiMessageResponse response) {
        if (response instanceof GetNearestAddressByNameResponseArray && response.getResponse() == 0 && isCurrent()) {
            listView.setAdapter(new AddressSuggestionArrayAdapter(listView.getContext(), (GetNearestAddressByNameResponseArray) response));
        }
    }

    /**
     * A reply is shown only while the field still holds the text it was asked for, so a slower
     * reply to an older text, or one arriving after a row was picked, is dropped.
     */
    private boolean isCurrent() {
        return text.equals(field.getText().toString());
    }
}
