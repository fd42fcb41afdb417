/*
 * Feeds a ListView with one row per ActiveRide, each inflated from row_active_ride and later
 * reused through convertView. The list is held by reference, not copied. updateItems swaps it, and
 * getCount, getItem and getItemId all read whichever list is current.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.responses.GetActiveTargetsByVehicleResponse.ActiveRide;
import com.galdavex.netcab.R;

import java.util.List;

/**
 * Admin mode: the running orders of one driver, with pickup, destination, dispatch time and
 * status.
 */
public class ActiveRidesAdapter extends BaseAdapter {

    private Context context;
    private List<ActiveRide> rides;

    public ActiveRidesAdapter(Context context, List<ActiveRide> rides) {
        this.context = context;
        this.rides = rides;
    }

    /**
     * The list is replaced by reference, and notifyDataSetChanged makes the ListView call getCount
     * and getView again. rides must not be null, since getCount calls size on it.
     */
    public void updateItems(List<ActiveRide> rides) {
        this.rides = rides;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rides.size();
    }

    @Override
    public ActiveRide getItem(int position) {
        return rides.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the order's IdTarget, so it follows the ride rather than its place in the
        // list.
        return rides.get(position).IdTarget;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the ListView offers no recycled row; a reused row keeps its
        // layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_active_ride, parent, false);
        }
        // Every text is set on each call, so a recycled row shows nothing from the ride it showed
        // before.
        ActiveRide ride = getItem(position);

        ((TextView) convertView.findViewById(R.id.tvActiveRideAddress)).setText(ride.Address);
        ((TextView) convertView.findViewById(R.id.tvActiveRideDestination)).setText(ride.Destination);
        ((TextView) convertView.findViewById(R.id.tvActiveRideDispatchAt)).setText(ride.DispatchAt);
        ((TextView) convertView.findViewById(R.id.tvActiveRideStatus)).setText(context.getString(R.string.list_ride_status, ride.Status));

        return convertView;
    }
}
