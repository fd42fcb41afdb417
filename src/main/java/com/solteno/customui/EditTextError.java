/*
 * An EditText that marks itself as in error with a right-side alert icon, a shake animation, focus
 * and an extra error drawable state that its background can style. Every constructor calls init,
 * which clears the error on any text change, so a flagged field resets as soon as its text
 * changes. The setError overloads set mIsError and then call refreshDrawableState, which makes
 * onCreateDrawableState add state_error while the flag is on.
 */
package com.solteno.customui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.galdavex.netcab.R;

public class EditTextError extends AppCompatEditText {
    /**
     * Read by onCreateDrawableState; each setError overload writes it before refreshing the
     * drawable state.
     */
    private boolean mIsError = false;

    public EditTextError(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public EditTextError(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EditTextError(Context context) {
        super(context);

        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Fires for text set from code as well as typing, and goes through the
                // one-argument override, which removes the icon and the error state.
                setError(null);
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * When showPopup is true the error also goes to the inherited TextView handling (its message
     * popup) with the same icon.
     * Either way, the icon, shake and focus follow whether error is non-null.
     */
    public void setError(final CharSequence error,
                         boolean showPopup) {
        mIsError = error != null;

        Drawable errorDrawable = getResources().getDrawable(R.drawable.ic_alert_circled);
        // Bounds must be set, because setCompoundDrawables, unlike its WithIntrinsicBounds
        // variant, draws a drawable only within its own bounds.
        errorDrawable.setBounds(new Rect(
                0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight()
        ));

        // Only this path reaches TextView's own error message. The overrides below never call
        // super.setError, so a plain setError shows the icon, shake and focus but no message
        // popup.
        if (showPopup) super.setError(error, errorDrawable);
        if (mIsError) {
            super.setCompoundDrawables(null, null, errorDrawable, null);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
            requestFocus();
        } else {
            super.setCompoundDrawables(null, null, null, null);
        }

        refreshDrawableState();
    }

    @Override
    public void setError(final CharSequence error) {
        mIsError = error != null;

        Drawable errorDrawable = getResources().getDrawable(R.drawable.ic_alert_circled);
        errorDrawable.setBounds(new Rect(
                0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight()
        ));

        setError(error, errorDrawable);

        refreshDrawableState();
    }


    @Override
    public void setError(final CharSequence error,
                         Drawable errorDrawable) {
        mIsError = error != null;

        // A null error clears every compound drawable on the field, not just the alert icon.
        if (mIsError) {
            super.setCompoundDrawables(null, null, errorDrawable, null);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
            requestFocus();
        } else {
            super.setCompoundDrawables(null, null, null, null);
        }

        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to write state_error;
        // without it the merge would overrun the array.
        final int[] drawableState =
                super.onCreateDrawableState(extraSpace + 1);

        if (mIsError) {
            mergeDrawableStates(drawableState, STATE_ERROR);
        }

        return drawableState;
    }

    /**
     * Custom state that state-list drawables on this view can select on.
     */
    private static final int[] STATE_ERROR =
            { R.attr.state_error };
}
