package com.solteno.payment;

import com.solteno.activity.ActivityPayment;

/**
 * Card payment through AllSecure. No AllSecure account is set up for the app, so a payment
 * reports an error.
 */
public class AllSecurePayment extends PaymentClass {

    public AllSecurePayment(ActivityPayment activity) {
        super(activity);
    }

    @Override
    public void payAmount(double amount) {
        onError("AllSecure payment is not available");
    }
}
