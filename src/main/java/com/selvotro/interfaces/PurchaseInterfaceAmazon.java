/*
 * Declares an Amazon store purchase flow whose progress is read by polling: getInitState and
 * getTransactionState return the int codes below, querySKU takes an array of item names while the
 * skuGet methods look up title, description and price one SKU at a time, and completed purchases
 * come back as a JSON string.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface PurchaseInterfaceAmazon {

    void init(FragmentActivity parent);

    int AMAZON_NOT_INITIALIZED         = 0;
    int AMAZON_INITIALIZED             = 1;
    int AMAZON_INITIALIZATION_FAILED   = 2;

    int getInitState();

    /**
     * Transaction codes run 0 to 4; 0 is the not-initialized value in both this set and the init
     * set above.
     */
    int TRANSACTION_NOT_INIT           = 0;
    int TRANSACTION_IN_PROGRESS        = 1;
    int TRANSACTION_SUCCESS            = 2;
    int TRANSACTION_FAILED             = 3;
    int TRANSACTION_CANCELED           = 4;

    int getTransactionState();

    void startTransaction(String sku);

    boolean getQuerySKUState();

    String skuGetTitle(String sku);

    String skuGetDescription(String sku);

    String skuGetPrice(String sku);

    void querySKU(String[] itemNames);

    String getCompletedPurchasesJSON();

    void consume(String itemName);

    boolean hasProduct(String sku);

    void destroy();
}
