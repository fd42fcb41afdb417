/*
 * Lists the vehicles on shift in a ListView, one row per ActiveVehicle from row_active_vehicle,
 * and passes a tap on a row to the listener given at construction. The list is held by reference,
 * and updateItems swaps it and triggers a redraw. Each getView rebinds both texts and the click
 * handler of the row it returns.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteno.responses.GetActiveVehiclesResponse.ActiveVehicle;
import com.galdavex.netcab.R;

import java.util.List;

/**
 * Admin mode: the vehicles on shift, by number and driver. Tapping a row hands that vehicle to
 * the listener.
 */
public class ActiveVehicleAdapter extends BaseAdapter {

    /**
     * Receives the tapped vehicle's id, number, driver name and driver id, copied from its
     * ActiveVehicle fields.
     */
    public interface OnActiveVehicleClickListener {
        void onActiveVehicleClick(int idVehicle, int vehicleNumber, String driverName, int idDriver);
    }

    private Context context;
    private List<ActiveVehicle> vehicles;
    /**
     * This is called on every row tap without a null check, so it must not be null.
     */
    private OnActiveVehicleClickListener listener;

    public ActiveVehicleAdapter(Context context, List<ActiveVehicle> vehicles, OnActiveVehicleClickListener listener) {
        this.context = context;
        this.vehicles = vehicles;
        this.listener = listener;
    }

    public void updateItems(List<ActiveVehicle> vehicles) {
        this.vehicles = vehicles;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public ActiveVehicle getItem(int position) {
        return vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is IdVehicle, so it follows the vehicle rather than its position.
        return vehicles.get(position).IdVehicle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled one is offered; otherwise its views are
            // reused and rebound below.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_active_vehicle, parent, false);
        }
        final ActiveVehicle vehicle = getItem(position);

        ((TextView) convertView.findViewById(R.id.tvActiveVehicleNumber)).setText(context.getString(R.string.list_vehicle_number, vehicle.VehicleNumber));
        ((TextView) convertView.findViewById(R.id.tvActiveVehicleDriver)).setText(vehicle.DriverName);

        // The lambda captures this call's vehicle, and setting it again on each bind replaces the
        // handler of a recycled row, so a tap never reports the vehicle that row showed before.
        convertView.setOnClickListener(v -> listener.onActiveVehicleClick(vehicle.IdVehicle, vehicle.VehicleNumber, vehicle.DriverName, vehicle.IdDriver));

        return convertView;
    }
}
