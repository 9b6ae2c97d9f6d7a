package com.selvotro.interfaces;

/**
 * Reports a Huawei purchase outcome: the product with its signed data, or an error.
 */
public interface CallbackHuawei {
    void onHuaweiEndTransaction(String productId, String signedData);

    /**
     * canceled separates a user cancel from other purchase errors.
     */
    void onHuaweiTransactionError(boolean canceled);
}
