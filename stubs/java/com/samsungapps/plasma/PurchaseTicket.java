// Stand-in for the Samsung Plasma SDK (not served): the ticket of a purchase that was started.
package com.samsungapps.plasma;

public class PurchaseTicket {
    private final String itemId;

    public PurchaseTicket(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() { return itemId; }
}
