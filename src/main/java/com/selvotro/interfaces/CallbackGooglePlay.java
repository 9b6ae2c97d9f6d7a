package com.selvotro.interfaces;

/**
 * Reports a Google Play purchase outcome: the purchase's signed data with its signature, or an error.
 */
public interface CallbackGooglePlay {
    void onGooglePlayEndTransaction(String signedData, String signature);

    /**
     * canceled separates a user cancel from other purchase errors.
     */
    void onGooglePlayTransactionError(boolean canceled);
}
