// Stand-in for the Samsung Plasma SDK (not served): only the members this project calls. The store
// is not here: the stand-in holds the item group's catalogue (empty until stocked with putItem) and
// answers the listener on the main thread as the store would. No payment can be made here, so a
// purchase of a listed item ends cancelled, of an unknown one failed; only a test's own call to
// approveNextPayment makes the next purchase paid.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Plasma {
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_CANCELED = 100;
    public static final int STATUS_CODE_ITEM_NOT_FOUND = 9000;

    private static final Map<String, ItemInformation> catalogue = new LinkedHashMap<String, ItemInformation>();
    private static boolean paymentApproved = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlasmaListener listener;

    /**
     * The item group and activity are ignored in this stub; every Plasma shares one static
     * catalogue.
     */
    public Plasma(String itemGroupId, Activity activity) {
    }

    /** Stocks the store's catalogue (the seller does this on Samsung's side). */
    public static synchronized void putItem(ItemInformation item) {
        catalogue.put(item.getItemId(), item);
    }

    /** A test's own call: the next purchase is paid. */
    public static synchronized void approveNextPayment() {
        paymentApproved = true;
    }

    public void setPlasmaListener(PlasmaListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored in this stub; in the Samsung SDK this flag switches the store's test behaviour.
     */
    public void setDeveloperFlag(int flag) {
    }

    /** Answers items startNum..endNum (1-based) of the catalogue. */
    public void requestItemInformationList(final int transactionId, int startNum, int endNum) {
        final ArrayList<ItemInformation> items = new ArrayList<ItemInformation>();
        synchronized (Plasma.class) {
            int index = 0;
            for (ItemInformation item : catalogue.values()) {
                index++;
                if (index >= startNum && index <= endNum)
                    items.add(item);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onItemInformationListReceived(transactionId, STATUS_CODE_SUCCESS, items);
            }
        });
    }

    public void requestPurchaseItem(final int transactionId, final String itemId) {
        final ItemInformation item;
        final boolean paid;
        synchronized (Plasma.class) {
            item = catalogue.get(itemId);
            paid = item != null && paymentApproved;
            // Any purchase spends the approval, even one of an unknown item, so approve again
            // before each paid purchase.
            paymentApproved = false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (item == null) {
                    listener.onPurchaseItemFinished(transactionId, STATUS_CODE_ITEM_NOT_FOUND, null);
                    return;
                }
                // Both answers come in one posted task in this stub, with no payment screen
                // between them as the store shows.
                listener.onPurchaseItemInitialized(transactionId, STATUS_CODE_SUCCESS,
                        new PurchaseTicket(itemId));
                listener.onPurchaseItemFinished(transactionId, paid ? STATUS_CODE_SUCCESS : STATUS_CODE_CANCELED,
                        paid ? new PurchasedItemInformation(item, "payment-" + transactionId, System.currentTimeMillis()) : null);
            }
        });
    }
}
