package com.solteno.payment;

import com.solteno.activity.ActivityPayment;

/**
 * Base of the payment types: a payment pays the amount its own way and reports the outcome to
 * the payment screen.
 */
public abstract class PaymentClass implements PaymentInterface {

    public enum PaymentType { Cash, AllSecure, BrainTree }

    private final ActivityPayment activity;

    PaymentClass(ActivityPayment activity) {
        this.activity = activity;
    }

    @Override
    public void onPaid(PaymentType paymentType) {
        activity.onPaid(paymentType);
    }

    @Override
    public void onError(String message) {
        activity.onError(message);
    }

    @Override
    public void onCancel() {
        activity.onCancel();
    }
}
