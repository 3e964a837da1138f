/*
 * Stand-in for Stripe's Token. Stripe is a billing service; no served version of stripe-android
 * has the 11-argument Card constructor the app calls. The stand-in Stripe makes tokens on the
 * device ("tok_" and a random part); the stand-in server takes them for charges.
 */
package com.stripe.android.model;

public class Token {

    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
