package com.solteno.payment;

import com.solteno.activity.ActivityPayment;

/**
 * Card payment through Braintree. No Braintree account is set up for the app, so a payment
 * reports an error.
 */
public class BrainTreePayment extends PaymentClass {

    public BrainTreePayment(ActivityPayment activity) {
        super(activity);
    }

    @Override
    public void payAmount(double amount) {
        onError("Braintree payment is not available");
    }
}
