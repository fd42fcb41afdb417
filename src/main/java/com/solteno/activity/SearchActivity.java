package com.solteno.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solteno.RequestTask;
import com.galdavex.netcab.R;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Address search. Suggestions for the typed text are listed as they arrive; tapping one returns
 * the address and its position to MainActivity (request code 6) with RESULT_OK.
 */
public class SearchActivity extends ActivityConnected {

    private AutoCompleteTextView acSearch;
    private ListView lvSearchResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout llSearchLayout = (LinearLayout) findViewById(R.id.llSearchLayout);
        llSearchLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        acSearch = (AutoCompleteTextView) findViewById(R.id.acSearch);
        lvSearchResults = (ListView) findViewById(R.id.lvSearchResults);

        acSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // One character is enough to ask for suggestions, as in MainActivity's booking
                // panel. Empty text clears the list.
                if (charSequence.length() >= 1) {
                    try {
                        new RequestTask(charSequence.toString(), lvSearchResults, acSearch).execute();
                    } catch (RejectedExecutionException reje) {
                        reje.printStackTrace();
                    }
                } else {
                    lvSearchResults.setAdapter(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        lvSearchResults.setOnItemClickListener((adapterView, view, i, l) -> returnAddress((TextView) view.findViewById(R.id.text1)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Returns the picked address. Server rows carry their position in the tag of text1 as
     * {id, lat, lon, street, distance}; Google rows carry none, so their text is geocoded as
     * MainActivity does, and without a result MainActivity keeps its previous coordinates.
     */
    private void returnAddress(TextView text1) {
        String searchTerm = text1.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("searchterm", searchTerm);

        if (text1.getTag() instanceof Object[]) {
            Object[] row = (Object[]) text1.getTag();
            intent.putExtra("searchLat", (double) row[1]);
            intent.putExtra("searchLon", (double) row[2]);
        } else {
            try {
                List<Address> ads = new Geocoder(getBaseContext()).getFromLocationName(searchTerm, 1);
                if (ads != null && ads.size() > 0) {
                    intent.putExtra("searchLat", ads.get(0).getLatitude());
                    intent.putExtra("searchLon", ads.get(0).getLongitude());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The map is centred on the result and keeps it: the scroll that follows does not look
        // the centre's address up again.
        intent.putExtra("showSearchedAddress", true);
        intent.putExtra("dontRefreshAfterScroll", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
