package com.selvotro.interfaces;

/**
 * Reports a Yandex Store purchase outcome: the purchase's signed data with its signature, or an error.
 */
public interface CallbackYandexStore {
    void onYandexStoreEndTransaction(String signedData, String signature);
    /**
     * canceled separates a user cancel from other purchase errors.
     */
    void onYandexStoreTransactionError(boolean canceled);
}
