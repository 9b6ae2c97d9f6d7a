/*
 * Declares Yandex Store purchases with the same members as the Huawei interface plus destroy:
 * three init codes 0 to 2, SKU queries, per-product strings, purchase, consume, ownership checks
 * and an activity-result hook.
 */
package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface PurchaseInterfaceYandexStore {

	int YANDEX_STORE_NOT_INITIALIZED     = 0;
	int YANDEX_STORE_INITIALIZED         = 1;
	int YANDEX_STORE_INITIALIZATION_FAILED   = 2;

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

	void destroy();

}
