// Stand-in for the Samsung Plasma SDK (not served): the ticket of a purchase that was started.
package com.samsungapps.plasma;

public class PurchaseTicket {
    private final String itemGroupId;
    private final String itemId;
    private final int transactionId;

    public PurchaseTicket(String itemGroupId, String itemId, int transactionId) {
        this.itemGroupId = itemGroupId;
        this.itemId = itemId;
        this.transactionId = transactionId;
    }

    public String getItemGroupId() { return itemGroupId; }
    public String getItemId() { return itemId; }
    public int getTransactionId() { return transactionId; }
}
