package com.solteno.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Phone prefixes for the registration spinner, one per region libphonenumber supports, sorted by
 * country name. Each item is {region, "+" calling code, country name}, e.g. {"RS", "+381",
 * "Serbia"}; the region is what PhoneNumberUtil.parse takes as its default region.
 */
public class PhoneNumberArrayAdapter extends ArrayAdapter<String[]> {

    public PhoneNumberArrayAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1, buildItems());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private static List<String[]> buildItems() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<String[]> items = new ArrayList<>();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            items.add(new String[] { region, "+" + phoneNumberUtil.getCountryCodeForRegion(region),
                    new Locale("", region).getDisplayCountry() });
        }
        Collections.sort(items, (a, b) -> a[2].compareToIgnoreCase(b[2]));
        return items;
    }

    /**
     * Position of the region's item; an unknown region gives 0, the first item.
     */
    public int getItemPosition(String region) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i)[0].equalsIgnoreCase(region)) return i;
        }
        return 0;
    }

    /**
     * The closed spinner shows the region and its prefix, e.g. "RS +381".
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String[] item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item[0] + " " + item[1]);
        return view;
    }

    /**
     * The open list shows the country name and its prefix, e.g. "Serbia +381".
     */
    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        String[] item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item[2] + " " + item[1]);
        return view;
    }
}
