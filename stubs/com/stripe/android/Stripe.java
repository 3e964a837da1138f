/*
 * Stand-in for Stripe's Stripe client. Stripe is a billing service; no served version of
 * stripe-android has the 11-argument Card constructor the app calls. This one needs a
 * publishable key (empty: AuthenticationException), checks the card on the device and answers
 * on the main looper: onSuccess with a new token "tok_" + random hex, or onError naming the
 * first invalid field. Charging is the server's work (the stand-in server here).
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.UUID;

public class Stripe {

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.trim().length() == 0) {
            throw new AuthenticationException("no publishable key");
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!card.validateNumber()) {
                    callback.onError(new Exception("card number rejected"));
                } else if (!card.validateExpiryDate()) {
                    callback.onError(new Exception("expiry date rejected"));
                } else if (!card.validateCVC()) {
                    callback.onError(new Exception("security code rejected"));
                } else {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString()
                            .replace("-", "").substring(0, 24)));
                }
            }
        });
    }
}
