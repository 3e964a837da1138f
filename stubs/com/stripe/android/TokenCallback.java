/*
 * Stand-in for Stripe's TokenCallback. Stripe is a billing service; no served version of
 * stripe-android has the 11-argument Card constructor the app calls. Stripe.createToken answers
 * through this on the main looper.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
