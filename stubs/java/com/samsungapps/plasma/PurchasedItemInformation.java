// Stand-in for the Samsung Plasma SDK (not served): a paid item.
package com.samsungapps.plasma;

public class PurchasedItemInformation extends ItemInformation {
    private final String paymentId;
    private final long purchaseDate;

    public PurchasedItemInformation(ItemInformation item, String paymentId, long purchaseDate) {
        super(item.getItemId(), item.getItemName(), item.getItemDescription(), item.getItemPrice(),
                item.getCurrencyUnit(), item.getCurrencyUnitHasPenny(), item.getCurrencyUnitPrecedes());
        this.paymentId = paymentId;
        this.purchaseDate = purchaseDate;
    }

    public String getPaymentId() { return paymentId; }
    public long getPurchaseDate() { return purchaseDate; }
}
