/*
 * Stand-in for Stripe's AuthenticationException. Stripe is a billing service; no served version
 * of stripe-android has the 11-argument Card constructor the app calls, so the app is compiled and
 * run against a small replacement that checks cards and makes tokens on the device.
 */
package com.stripe.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
