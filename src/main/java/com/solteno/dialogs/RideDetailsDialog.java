/*
 * A dialog that shows one ride's details read from a GetTarget: addresses, passenger count,
 * dispatch, pick-up and drop-off times, ride time, fare and remark. The constructor stores the
 * target and shows the dialog at once. That first show runs onCreate, which inflates the layout,
 * looks up the text views and fills them. The close button or back dismisses it.
 */
package com.solteno.dialogs;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solteno.requests.GetTarget;
import com.galdavex.netcab.R;

public class RideDetailsDialog extends Dialog {
    private TextView tvAddress, tvDestination, tvNumberOfCustomers, tvDispatchedAt, tvPickedUpAt, tvDropOffAt, tvRideTime, tvDriveFare, tvRemark;
    private Button btnClose;
    private GetTarget mTarget;

    public RideDetailsDialog(@NonNull Context context, GetTarget targetData) {
        super(context, R.style.AppTheme);
        // Stored before show because the first show runs onCreate, which reads it; callers get a
        // visible dialog just by constructing one.
        mTarget = targetData;
        this.setCancelable(true);
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ride_details);

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) actionBar.hide();

        tvAddress = findViewById(R.id.tvAddress);
        tvDestination = findViewById(R.id.tvDestination);
        tvNumberOfCustomers = findViewById(R.id.tvNumberOfCustomers);
        tvDispatchedAt = findViewById(R.id.tvDispatchedAt);
        tvPickedUpAt = findViewById(R.id.tvPickedUpAt);
        tvDropOffAt = findViewById(R.id.tvDropOffAt);
        tvRideTime = findViewById(R.id.tvRideTime);
        tvDriveFare = findViewById(R.id.tvDriveFare);
        tvRemark = findViewById(R.id.tvRemark);
        btnClose = findViewById(R.id.btnClose);
        // Each opening builds a new dialog, so closing dismisses this one (its window is released).
        btnClose.setOnClickListener(v -> dismiss());

        // With no target the views keep whatever text the layout gives them.
        if (mTarget != null) {
            tvAddress.setText(mTarget.Address);
            tvDestination.setText(mTarget.Destination);
            // String.valueOf turns the number into text; TextView's int overload would treat an
            // int as a string resource id.
            tvNumberOfCustomers.setText(String.valueOf(mTarget.NumberOfCustomers));
            tvDispatchedAt.setText(mTarget.DispatchAt);
            tvPickedUpAt.setText(mTarget.PickedUpAt);
            tvDropOffAt.setText(mTarget.DropOffAt);
            tvRideTime.setText(mTarget.RideTime);
            tvDriveFare.setText(String.valueOf(mTarget.DriverFare));
            tvRemark.setText(mTarget.Remark);
        }
    }
}
