/*
 * Stand-in for Stripe's Card. Stripe is a billing service; no served version of stripe-android
 * has the 11-argument constructor the app calls. Holds the fields and checks them:
 * number (spaces and dashes ignored; digits only, 13 to 19 of them, Luhn check), expiry (month 1
 * to 12, not before the current month; a year below 100 is 20xx), CVC (3 or 4 digits). The
 * holder's name and address go nowhere on the device, so they are not kept.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc, String name,
                String addressLine1, String addressLine2, String addressCity, String addressState,
                String addressZip, String addressCountry) {
        mNumber = number == null ? null : number.replaceAll("[\\s-]", "");
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc == null ? null : cvc.trim();
    }

    public boolean validateNumber() {
        if (mNumber == null || !mNumber.matches("[0-9]{13,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        for (int i = mNumber.length() - 1; i >= 0; i--) {
            int digit = mNumber.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpiryDate() {
        if (mExpMonth == null || mExpYear == null || mExpMonth < 1 || mExpMonth > 12) {
            return false;
        }
        int year = mExpYear < 100 ? 2000 + mExpYear : mExpYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && mExpMonth >= thisMonth);
    }

    public boolean validateCVC() {
        return mCvc != null && mCvc.matches("[0-9]{3,4}");
    }
}
