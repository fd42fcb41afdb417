/*
 * Feeds an Android list of address suggestions in one of two modes, fixed by the constructor: rows
 * from the server's nearest-address search, or place maps from a Google search. Server rows show
 * their street text at once. Google rows stay hidden until a GoogleDistanceMatrix request, run on
 * the shared thread pool from the current location to the place, returns and fills in the names
 * and distance. The tag on the text1 view links each row view to the item it currently shows.
 */
package com.solteno.model;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.SendMessageTask;
import com.solteno.util.GoogleDistanceMatrix;
import com.galdavex.netcab.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressSuggestionArrayAdapter extends BaseAdapter {

	/**
	 * Each row is {id, lat, lon, street, distance}, in the order that getResultList builds it.
	 */
	private List<Object[]> suggestions = new ArrayList<>();
	private List<HashMap<String,String>> suggestionsGoogle=  new ArrayList<>();
	private Context context;
	private boolean isGoogleSearch;



	public AddressSuggestionArrayAdapter(Context context, GetNearestAddressByNameResponseArray suggestions) {
		this.context = context;
		this.isGoogleSearch = false;
		if (suggestions != null) {
			this.suggestions = suggestions.getResultList();
		} else {
			this.suggestions = new ArrayList<>();
		}
	}

	public AddressSuggestionArrayAdapter(Context context, List<HashMap<String,String>> suggestions) {
		this.context = context;
		this.isGoogleSearch = true;
		if (suggestions != null) {
			this.suggestionsGoogle = suggestions;
		} else {
			this.suggestionsGoogle = new ArrayList<>();
		}
	}


	@Override
	public int getCount() {

		return ( this.isGoogleSearch ? suggestionsGoogle.size() :  suggestions.size() );
	}

	@Override
	public Object[] getItem(int position) {


		// Reads only the server list. In Google mode that list stays at its empty default, so this
		// should be called only in server mode.
		return suggestions.get(position);

	}

	/**
	 * Google mode's item: a map, not an Object[] row.
	 */
	private HashMap<String,String> getGoogleItem(int position) {


		return suggestionsGoogle.get(position);

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null ) {
			// Server mode inflates list_item and Google mode inflates list_item_search. A recycled
			// convertView is reused as it is.
			if (inflater!=null && !isGoogleSearch)
				convertView = inflater.inflate(R.layout.list_item,
					parent, false);
			else
				convertView = inflater.inflate(R.layout.list_item_search,
						parent, false);
		}
		if ( !isGoogleSearch && convertView!=null) {
			// Index 3 holds the street. The whole row is stored as the tag, so the id and
			// coordinates travel with the view.
			Object[] thisItem = getItem(position);

			((TextView) convertView.findViewById(R.id.text1)).setText(thisItem[3].toString());
			convertView.findViewById(R.id.text1).setTag(thisItem);
		}else if (convertView!=null){
			final HashMap<String,String> thisRes = getGoogleItem(position);

			// Locale.UK keeps a dot as the decimal separator, giving text such as
			// 46.056947,14.505751 whatever the device language.
			String origin = String.format(Locale.UK, "%.6f,%.6f", SendMessageTask.locationLat,SendMessageTask.locationLon);
			String destination = "place_id:"+thisRes.get("place_id");

			// The row is hidden until the callback has filled in its names, so a recycled view
			// doesn't show the previous place in the meantime.
			convertView.setVisibility(View.GONE);

			final View view=convertView;

			new GoogleDistanceMatrix(origin, destination, result -> {
				// A row view reused for another place since this request was sent is left to that
				// place's request.
				if (view.findViewById(R.id.text1).getTag() != thisRes) return;

				((TextView) view.findViewById(R.id.text1)).setText(thisRes.get("main_text"));
				((TextView) view.findViewById(R.id.tvSubAddress)).setText(thisRes.get("secondary_text"));

				view.findViewById(R.id.llDestination).setVisibility(View.VISIBLE);
				try {
					// The distance text is read from rows[0].elements[0].distance.text. If any
					// step is missing, only the distance block is hidden, and the names still
					// show.
					JSONObject obj= new JSONObject(result);
					String distanceText=obj.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").getString("text");

					((TextView)view.findViewById(R.id.tvDistance)).setText(distanceText);


				} catch (JSONException e) {
					e.printStackTrace();
					view.findViewById(R.id.llDestination).setVisibility(View.GONE);

				}

				view.setVisibility(View.VISIBLE);

			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Set after the request is started. The callback compares this tag by identity to tell
			// whether the view still shows this place.
			convertView.findViewById(R.id.text1).setTag(thisRes);
		}


		return convertView;

	}

}
