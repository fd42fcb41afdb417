package com.solteno.payment;

import com.solteno.activity.ActivityPayment;

/**
 * Cash goes to the driver, so there is nothing to charge: the ride counts as paid at once.
 */
public class CashPayment extends PaymentClass {

    public CashPayment(ActivityPayment activity) {
        super(activity);
    }

    @Override
    public void payAmount(double amount) {
        onPaid(PaymentType.Cash);
    }
}
