/*
 * Shows past orders, held as GetTarget objects, one row each from row_history, with the fare
 * formatted through the list_fare string. A row's click opens the details dialog for the order
 * bound to that row by the latest getView.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.dialogs.RideDetailsDialog;
import com.solteno.requests.GetTarget;
import com.galdavex.netcab.R;

import java.util.List;

/**
 * Rows of the order history: pickup, destination, dispatch time and fare. Tapping a row opens
 * RideDetailsDialog for that order, so the context must be an activity.
 */
public class HistoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list is held by reference and nothing here replaces it. Edits the caller makes to this
     * same list show after notifyDataSetChanged.
     */
    private List<GetTarget> orders;

    public HistoryAdapter(Context context, List<GetTarget> orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public GetTarget getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IdTarget as the row id ties each row to its order.
        return orders.get(position).IdTarget;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when none is recycled; a reused row gets every text and its
            // click handler set again below.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_history, parent, false);
        }
        // The order is final so the click lambda can capture this call's order; a recycled row
        // then opens the order it now shows.
        final GetTarget order = getItem(position);

        ((TextView) convertView.findViewById(R.id.tvHistoryAddress)).setText(order.Address);
        ((TextView) convertView.findViewById(R.id.tvHistoryDestination)).setText(order.Destination);
        ((TextView) convertView.findViewById(R.id.tvHistoryDispatchAt)).setText(order.DispatchAt);
        ((TextView) convertView.findViewById(R.id.tvHistoryFare)).setText(context.getString(R.string.list_fare, order.DriverFare));

        // The dialog shows itself when it is built.
        convertView.setOnClickListener(v -> new RideDetailsDialog(context, order));

        return convertView;
    }
}
