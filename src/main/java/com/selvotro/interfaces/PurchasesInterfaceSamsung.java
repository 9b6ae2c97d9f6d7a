/*
 * Declares Samsung purchases: create against an activity, request the item list and a purchase,
 * and read back the item information list and purchase ticket as raw objects; isInitialized and
 * transactionInProgress return ints, and the transaction codes 0 to 4 match the Amazon values.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface PurchasesInterfaceSamsung {
    int TRANSACTION_NOT_INIT           = 0;
    int TRANSACTION_IN_PROGRESS        = 1;
    int TRANSACTION_SUCCESS            = 2;
    int TRANSACTION_FAILED             = 3;
    int TRANSACTION_CANCELED           = 4;

    boolean create(FragmentActivity parent);
    
    int isInitialized();

    void requestItems();

    void requestPurchaseItem(String item);

    Object GetItemInformationListRaw();

    Object GetPurchaseTicketRaw();

    int transactionInProgress();
}
