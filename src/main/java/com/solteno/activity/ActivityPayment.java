/*
 * Shows the tariff breakdown and total for a ride target and pays that total. When an IdTarget
 * extra is present, onCreate chains two requests: a GetTarget reply triggers a GetDefaultTariff
 * request, and that second reply fills the three tariff rows, takes the total from the target's
 * DriverFare, and enables Pay only if both response codes are 0. Pay picks a payment
 * implementation from the default payment type in Settings and hands it this activity together
 * with the amount. onPaid and onCancel close the screen with an OK or cancelled result, and
 * onError shows a toast.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solteno.Globals;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.CreditCardModel;
import com.solteno.payment.AllSecurePayment;
import com.solteno.payment.BrainTreePayment;
import com.solteno.payment.CashPayment;
import com.solteno.payment.PaymentClass;
import com.solteno.payment.PaymentInterface;
import com.solteno.requests.GetDefaultTariff;
import com.solteno.requests.GetTarget;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ActivityPayment extends ActivityConnected implements PaymentInterface {

    private TextView tvStartRidePrice;
    private TextView tvKilometerPrice;
    private TextView tvWaitTimePrice;
    private TextView tvTotalRidePrice;
    private Button btnPay;
    private Button btnSelectPaymentOption;
    private LoadingDialog loadingDialog;
    /**
     * Only a fallback; onCreate replaces it with the default_currency string resource.
     */
    private String currency = "€";

    /**
     * Stays 0 until the tariff reply arrives, which is also when Pay can first become enabled.
     */
    private double mPaymentAmount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);
        currency = getApplicationContext().getResources().getString(R.string.default_currency);

        final Bundle extras = getIntent().getExtras();

        tvStartRidePrice = (TextView)findViewById(R.id.tvStartRidePrice);
        tvKilometerPrice = (TextView)findViewById(R.id.tvKilometerPrice);
        tvWaitTimePrice = (TextView)findViewById(R.id.tvWaitTimePrice);
        tvTotalRidePrice = (TextView)findViewById(R.id.tvTotalRidePrice);
        btnPay = (Button)findViewById(R.id.btnPay);
        btnPay.setEnabled(false);   // until the total is known
        btnSelectPaymentOption = findViewById(R.id.btnSelectPaymentOption);

        // The label is set from the stored card at start and refreshed when the card screen
        // returns.
        setUpCreditCardButton(CreditCardModel.getInstance(this));

        final ActivityPayment context = this;
        btnSelectPaymentOption.setOnClickListener(view -> {
            Intent i = new Intent(context, ActivityChangeCreditCard.class);
            startActivityForResult(i, Globals.REQUEST_CREDIT_CARD_SETTINGS);
        });

        btnPay.setOnClickListener(view -> {
            PaymentInterface pi;
            // Any payment type without a case of its own falls back to cash.
            switch (Settings.getInstance(context).getDefaultPaymentType()) {
                case AllSecure:
                    pi = new AllSecurePayment(context);
                    break;
                case Cash:
                    pi = new CashPayment(context);
                    break;
                case BrainTree:
                    pi = new BrainTreePayment(context);
                    break;
                default:
                    pi = new CashPayment(context);
            }
            // The button is enabled only once both replies have come with mPaymentAmount.
            pi.payAmount(mPaymentAmount);
        });

        // Without extras no request is sent, no loading dialog is created, and Pay stays disabled.
        if (extras != null) {
            // getInt gives 0 when the key is missing, so that value is then requested as the
            // target.
            int idTarget = extras.getInt("IdTarget");

            GetTarget getTarget = new GetTarget();
            getTarget.IdTarget = idTarget;

            // The tariff request starts only inside this callback, so the outer GetTarget reply
            // stays captured and can supply DriverFare once the tariff arrives.
            SendMessageTask sendMessageTaskGetTarget = new SendMessageTask((message, response) -> {
                if (response instanceof GetTarget) {

                    GetDefaultTariff getDefaultTariff = new GetDefaultTariff();

                    SendMessageTask sendMessageTaskGetDefaultTariff = new SendMessageTask((message1, response2) -> {
                        if (response2 instanceof GetDefaultTariff) {
                            GetDefaultTariff getDefaultTariffResponse = (GetDefaultTariff)response2;
                            double startFare = getDefaultTariffResponse.Tariff.startFee;
                            double kmFare = getDefaultTariffResponse.Tariff.priceKm;
                            double waitTimeFare = getDefaultTariffResponse.Tariff.waitTimeHour;

                            mPaymentAmount = ((GetTarget)response).DriverFare;
                            // Both codes must be 0. For example, a target code of 0 with a tariff
                            // code of 1 fills in the prices but leaves Pay disabled.
                            btnPay.setEnabled(response.getResponse() == 0 && response2.getResponse() == 0);

                            // Locale.UK fixes a dot as the decimal separator, so a start fee of
                            // 2.5 prints as the currency followed by "2.50".
                            tvStartRidePrice.setText(String.format(Locale.UK, currency + "%.2f", startFare));
                            tvKilometerPrice.setText(String.format(Locale.UK, currency + "%.2f", kmFare));
                            tvWaitTimePrice.setText(String.format(Locale.UK, currency + "%.2f", waitTimeFare));

                            tvTotalRidePrice.setText(String.format(Locale.UK, currency + "%.2f", mPaymentAmount));
                        }

                        // The dialog is hidden here whether or not the tariff reply was of the
                        // expected type.
                        loadingDialog.hideLoading();
                    }, this);
                    sendMessageTaskGetDefaultTariff.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDefaultTariff);
                } else {
                    // A reply that is not a GetTarget stops the chain: no tariff request is sent
                    // and Pay stays disabled.
                    loadingDialog.hideLoading();
                }
            }, this);

            // Created before either task runs, because both callbacks hide it.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.showLoading("", findViewById(R.id.clPaymentActivity));

            sendMessageTaskGetTarget.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getTarget);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The label is refreshed for any result code, including a cancelled card screen, since the
        // stored card may still have changed.
        if (requestCode == Globals.REQUEST_CREDIT_CARD_SETTINGS) {
            setUpCreditCardButton(CreditCardModel.getInstance(this));
        }
    }

    private void setUpCreditCardButton(CreditCardModel creditCardModel) {
        // An empty masked card number means no card is stored, so the button offers to set one.
        if (creditCardModel.getTransformedCardNumber().length() > 0) {
            // payment_edit_card is formatted with the card model and then the masked card number.
            btnSelectPaymentOption.setText(String.format(Locale.UK, getString(R.string.payment_edit_card), creditCardModel.getCardModel(), creditCardModel.getTransformedCardNumber()));
        } else {
            btnSelectPaymentOption.setText(getString(R.string.payment_set_card));
        }
    }

    @Override
    public void onPaid(PaymentClass.PaymentType paymentType) {
        // Returns the intent that started this screen as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void payAmount(double amount) {
    }
}
