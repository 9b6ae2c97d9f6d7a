package com.selvotro.interfaces;

/**
 * Reports a Google Play purchase outcome: the product with its signed data, or an error.
 */
public interface CallbackGooglePlay {
    void onGooglePlayEndTransaction(String productId, String signedData);

    /**
     * canceled separates a user cancel from other purchase errors.
     */
    void onGooglePlayTransactionError(boolean canceled);
}
