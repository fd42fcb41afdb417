/*
 * Card entry screen built on the Braintree CardForm. It requires number, expiry and security code,
 * shows the accepted card brands and highlights the one detected while typing. A valid submit
 * writes the masked number and expiry into the CreditCardModel singleton, clears the full number
 * and security code there, and closes the screen. An invalid submit makes the form show its
 * errors, and on opening the fields are filled from the model when a masked number was saved.
 */
package com.solteno.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.braintreepayments.cardform.utils.CardNumberTransformation;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.SupportedCardTypesView;
import com.solteno.model.CreditCardModel;
import com.galdavex.netcab.R;

public class ActivityChangeCreditCard extends AppCompatActivity {

    /**
     * The brands shown as accepted, restored whenever the form reports CardType.EMPTY.
     */
    private static final CardType[] SUPPORTED_CARD_TYPES = { CardType.VISA, CardType.MASTERCARD,
            CardType.AMEX, CardType.DINERS_CLUB, CardType.DISCOVER };

    private CardForm mCardForm;

    private SupportedCardTypesView mSupportedCardTypesView;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credit_card);
        // A named local lets the lambdas below reach this activity's fields and pass it as
        // context.
        ActivityChangeCreditCard activity = this;

        mSupportedCardTypesView = (SupportedCardTypesView) findViewById(R.id.supported_card_types);
        mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);

        mCardForm = (CardForm) findViewById(R.id.card_form);
        mCardForm.cardRequired(true)
                .maskCardNumber(true)
                .maskCvv(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .mobileNumberExplanation("Make sure SMS is enabled for this mobile number")
                .actionLabel(getString(R.string.str_default_price))
                .setup(this);
        mCardForm.setOnCardTypeChangedListener(cardType -> {
            if (cardType == CardType.EMPTY) {
                activity.mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);
            } else {
                activity.mSupportedCardTypesView.setSelected(new CardType[] { cardType });
            }
            // Every change is saved to the model, including the EMPTY type's name when the field
            // no longer identifies a brand.
            CreditCardModel.getInstance(activity).setCardModel(cardType.name());
        });
        mCardForm.setOnCardFormSubmitListener(() -> {
            if (activity.mCardForm.isValid()) {
                CreditCardModel creditCardModel = CreditCardModel.getInstance(activity);
                // Only the masked number and the expiry are kept: neither the full card number nor
                // the security code is stored (an earlier one is cleared).
                creditCardModel.setCardNumber("");
                CardNumberTransformation cardTransformer = new CardNumberTransformation();
                // The transformation of the typed number is what the model keeps as the masked
                // number.
                creditCardModel.setTransformedCardNumber(cardTransformer.getTransformation(activity.mCardForm.getCardNumber(), null).toString());
                creditCardModel.setExpirationMonth(activity.mCardForm.getExpirationMonth());
                creditCardModel.setExpirationYear(activity.mCardForm.getExpirationYear());
                creditCardModel.setCVV("");
                activity.finish();
            } else {
                // validate() marks the invalid fields so the user can see what to correct.
                activity.mCardForm.validate();
            }
        });

        CreditCardModel creditCardModel = CreditCardModel.getInstance(this);
        // Prefills only when a masked number exists; the card and security-code fields take
        // whatever the model returns for the full number and CVV, which the submit above sets to
        // empty.
        if (creditCardModel.getTransformedCardNumber().length() > 0 ) {
            mCardForm.getCardEditText().setText(creditCardModel.getCardNumber());
            // Month and year are joined in that order with no separator.
            String expirationDate = String.format("%s%s", creditCardModel.getExpirationMonth(), creditCardModel.getExpirationYear());
            mCardForm.getExpirationDateEditText().setText(expirationDate);
            mCardForm.getCvvEditText().setText(creditCardModel.getCVV());
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The scan entry is added only where CardForm reports card scanning as available.
        if (mCardForm.isCardScanningAvailable()) {
            getMenuInflater().inflate(R.menu.bt_card_io, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.bt_card_io_button) {
            mCardForm.scanCard(this);
            return true;
        }
        // Items other than the scan button are reported as unhandled after the superclass has seen
        // them.
        return false;
    }
}
