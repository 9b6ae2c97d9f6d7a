package com.selvotro.interfaces;

/**
 * Reports a Yandex Store purchase outcome: the product with its signed data, or an error.
 */
public interface CallbackYandexStore {
    void onYandexStoreEndTransaction(String productId, String signedData);
    /**
     * canceled separates a user cancel from other purchase errors.
     */
    void onYandexStoreTransactionError(boolean canceled);
}
