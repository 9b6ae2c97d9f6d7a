/*
 * Declares Huawei in-app purchases with the same members as the Google Play interface except that
 * querySku replaces queryProductIds, there is no destroy, and handleActivityResult takes activity
 * results back and returns a boolean.
 */
package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface PurchaseInterfaceHuawei {

	int HUAWEI_NOT_INITIALIZED = 0;
	int HUAWEI_INITIALIZED = 1;
	int HUAWEI_INITIALIZATION_FAILED = 2;

	void init(FragmentActivity parent);

	int getInitState();

	void querySku(String[] productIds);

	String getTitle(String productId);
	
	String getDescription(String productId);
	
	String getPrice(String productId);

	void startPurchase(String productId);

	String[] getAllOwnedJsonAndSignature();

	void consume(String productId);

	boolean hasProduct(String productId);

    boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data);
}
