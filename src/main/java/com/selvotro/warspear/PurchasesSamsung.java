/*
 * Wraps the Samsung Plasma SDK: create builds the Plasma client, requestItems asks for the item
 * list, and requestPurchaseItem starts one purchase at a time. Results arrive as PlasmaListener
 * callbacks that only store data in fields. Callers poll isInitialized, transactionInProgress and
 * the getters instead of being called back. create must run first, since the other methods
 * dereference mPlasma.
 */
package com.selvotro.warspear;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.PurchasesInterfaceSamsung;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;

public class PurchasesSamsung implements PurchasesInterfaceSamsung, PlasmaListener {
	
	/**
	 * Values of transactionResult, returned by transactionInProgress.
	 */
	public static final int TRANSACTION_NOT_INIT = 0;
	public static final int TRANSACTION_IN_PROGRESS = 1;
	public static final int TRANSACTION_SUCCESS = 2;
	public static final int TRANSACTION_FAILED = 3;
	public static final int TRANSACTION_CANCELED = 4;
	
	private static final String __ITEM_GROUP_ID = "YOUR_ITEM_GROUP_ID"; 
	/**
	 * Passed with a start of 1 to the item list request.
	 */
	private static final int __ITEM_LIST_REQUEST_COUNT = 15;

	/**
	 * Static, so it is shared by every instance; it keeps its last outcome until the next purchase
	 * sets IN_PROGRESS.
	 */
	public static int transactionResult = TRANSACTION_NOT_INIT;

	protected PurchaseTicket transactionPurchaseTicket = null;
	protected PurchasedItemInformation transactionPurchasedItemInformation = null;

	private Plasma mPlasma = null;
	/**
	 * Post-incremented on each request, so the first request gets 0 and the next 1; the callbacks
	 * here ignore the id.
	 */
	private int mTransactionId = 0;

	private FragmentActivity mActivity = null;
	
	/**
	 * Set when a list request fails; no method here clears it.
	 */
	private boolean mFailedReceiveItemList = false;

	/**
	 * Null until the first list callback, and a list after that, empty on failure.
	 */
	ArrayList<ItemNativeInformation> mNativeItemList = null;

	static class ItemNativeInformation
	{
		public String localizedTitle;
		public String localizedDescription;
		public String price;
		public String itemId;		
	}		
	
	public boolean create(FragmentActivity aActivity) {
		Log.d("Warspear", "PurchasesInterfaceSamsung::create");
		mActivity = aActivity;
		
		mPlasma = new Plasma(__ITEM_GROUP_ID, mActivity);
		mPlasma.setPlasmaListener(this);
		if (Utils.isDebugBuild()) {
			mPlasma.setDeveloperFlag(1);
		}		

		return true;
	}

	public void requestItems() {
		// Returns at once; the list arrives later through onItemInformationListReceived.
		mPlasma.requestItemInformationList(mTransactionId++, 1, __ITEM_LIST_REQUEST_COUNT);
	}
	
	/**
	 * Returns 0 until a list callback has arrived or when create was never called, 1 once a list
	 * arrived, and -1 once a list request has failed.
	 */
	public int isInitialized() {
		int nResult = 0;
		if (mPlasma != null && mNativeItemList != null) {
			if (mFailedReceiveItemList) {
				Log.d("Warspear", "isInitialized=" + "-1");
				nResult = -1;
			}
			else {
				Log.d("Warspear", "isInitialized=" + "1");
				nResult = 1;
			}
		}
		return nResult;
	}
	
	public int transactionInProgress() {
		return transactionResult;
	}

	public ArrayList<ItemNativeInformation> GetItemInformationList() {
		return mNativeItemList;
	}

	public PurchaseTicket GetPurchaseTicket() {
		return transactionPurchaseTicket;
	}

	/**
	 * Same values as the typed getters, returned as Object.
	 */
	public Object GetItemInformationListRaw() {
		return GetItemInformationList();
	}

	public Object GetPurchaseTicketRaw() {
		return GetPurchaseTicket();
	}

	public void requestPurchaseItem(String aItemId) {
		// A call made while a purchase is IN_PROGRESS is dropped without telling the caller; any
		// finished state, FAILED included, allows a new purchase.
		if (transactionResult != TRANSACTION_IN_PROGRESS) {
			transactionResult = TRANSACTION_IN_PROGRESS;
			mPlasma.requestPurchaseItem(mTransactionId++, aItemId);
		}
	}

	@Override
	public void onItemInformationListReceived( int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList ) {		
		// Any non-zero status counts as failure: an empty list is stored so isInitialized sees a
		// list, and the flag makes it return -1.
		if (statusCode != 0) {
			mNativeItemList = new ArrayList<ItemNativeInformation>();
			mFailedReceiveItemList = true;
			return;
		}
				
		// Each successful callback replaces the list, so repeated requests don't pile up items.
		mNativeItemList = new ArrayList<ItemNativeInformation>();
		for (ItemInformation it : itemInformationList) {
			ItemNativeInformation info = new ItemNativeInformation();
			info.localizedTitle = it.getItemName();
			info.localizedDescription = it.getItemDescription();
			info.price = getPriceStringWithCurrencyUnit(it);
			info.itemId = it.getItemId();
			mNativeItemList.add(info);
		}	
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation) {
		
		// Status 0 counts as success, 100 as cancel, and every other code as failure.
		switch(statusCode) {
		case 0:
			transactionResult = TRANSACTION_SUCCESS;

			transactionPurchasedItemInformation = purchasedItemInformation;

			{			
				StringBuilder purchasedItemInformationStringBuilder = new StringBuilder();
				// The details are built and logged only in debug builds.
				if (Utils.isDebugBuild()) {
					purchasedItemInformationStringBuilder.append("Item name: ").append(purchasedItemInformation.getItemName()).append("\n");
					purchasedItemInformationStringBuilder.append("Item ID: ").append(purchasedItemInformation.getItemId()).append("\n");
					purchasedItemInformationStringBuilder.append("Payment ID: ").append(purchasedItemInformation.getPaymentId()).append("\n");
					purchasedItemInformationStringBuilder.append("Purchase date: ").append(purchasedItemInformation.getPurchaseDate()).append("\n");
					// The purchased-item object goes to the ItemInformation formatter, which it
					// can because it is a subtype of ItemInformation.
					purchasedItemInformationStringBuilder.append("Price: ").append(getPriceStringWithCurrencyUnit(purchasedItemInformation));
					
					Log.d("Warspear", "onPurchaseItemFinished" +  purchasedItemInformationStringBuilder.toString());
				}
				
			}
			break;
		case 100:
			transactionResult = TRANSACTION_CANCELED;
			break;
		default: 
			transactionResult = TRANSACTION_FAILED;				
			Log.d("Warspear", "onPurchaseItemFinished default error");
			break;				
		}


	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket) {
		Log.d("Warspear", "onPurchaseItemInitialized");
		// Stores the ticket whatever statusCode is and leaves transactionResult unchanged.
		transactionPurchaseTicket = purchaseTicket;
	}

	/**
	 * Purchase history results are ignored.
	 */
	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
	}
	
	private String getPriceStringWithCurrencyUnit(ItemInformation itemInformation) {
		
		String priceStringFormatString;
        // Example: price 1.5 gives "1.50" when the currency has pennies and "2" when not, since
        // %.0f rounds half up; String.format uses the default locale, so the separator may be a
        // comma.
        if ( itemInformation.getCurrencyUnitHasPenny() ) {
            priceStringFormatString = "%.2f";            
        } else {
        	priceStringFormatString = "%.0f"; 
        }
        
        String priceString = String.format(priceStringFormatString, itemInformation.getItemPrice() );
                
        StringBuffer priceStringWithCurrencyUnitBuffer = new StringBuffer();       
        
        // Example: "$" before the number gives "$1.50", and "€" after it gives "1.50€"; no space
        // is added either way.
        if ( itemInformation.getCurrencyUnitPrecedes() ) {
            priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
            priceStringWithCurrencyUnitBuffer.append(priceString);            
        } else {
	        priceStringWithCurrencyUnitBuffer.append(priceString);
        	priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
        }
        
        return priceStringWithCurrencyUnitBuffer.toString();
   }

}
