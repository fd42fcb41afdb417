package com.solteno.payment;

/**
 * A payment and the callbacks that report how it ended.
 */
public interface PaymentInterface {

    void onPaid(PaymentClass.PaymentType paymentType);

    void onError(String message);

    void onCancel();

    void payAmount(double amount);
}
