package com.solteno.itemadapter;

import android.content.Context;

import com.solteno.model.AddressSuggestionArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Google autocomplete suggestions: AddressSuggestionArrayAdapter in its Google mode, which always
 * lays its rows out with R.layout.list_item_search, so resource is not read.
 */
public class GoogleAutocompleteAdapter extends AddressSuggestionArrayAdapter {

    public GoogleAutocompleteAdapter(Context context, int resource, List<HashMap<String,String>> suggestions) {
        super(context, suggestions);
    }
}
