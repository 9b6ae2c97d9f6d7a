package com.selvotro.interfaces;

/**
 * Reports a Huawei purchase outcome: the purchase's signed data with its signature, or an error.
 */
public interface CallbackHuawei {
    void onHuaweiEndTransaction(String signedData, String signature);

    /**
     * canceled separates a user cancel from other purchase errors.
     */
    void onHuaweiTransactionError(boolean canceled);
}
