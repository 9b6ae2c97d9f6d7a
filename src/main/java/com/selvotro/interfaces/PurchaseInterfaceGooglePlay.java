/*
 * Declares Google Play billing: init against an activity, an init state from the three codes
 * below, product queries by id with per-product title, description and price, purchase start,
 * consume, ownership checks and destroy; owned purchases come back as a String array.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface PurchaseInterfaceGooglePlay {

	int GOOGLE_PLAY_NOT_INITIALIZED		= 0;
	int GOOGLE_PLAY_INITIALIZED			= 1;
	int GOOGLE_PLAY_INITIALIZATION_FAILED	= 2;

	void init(FragmentActivity parent);

	int getInitState();

	void queryProductIds(String[] productIds);

	String getTitle(String productId);
	
	String getDescription(String productId);
	
	String getPrice(String productId);

	void startPurchase(String productId);

	String[] getAllOwnedJsonAndSignature();

	void consume(String productId);

	boolean hasProduct(String productId);

	void destroy();
}
