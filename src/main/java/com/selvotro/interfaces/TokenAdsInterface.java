/*
 * Contract for an offer service: init with app credentials, then show offers for one user.
 */
package com.selvotro.interfaces;

import android.app.Activity;

public interface TokenAdsInterface {
	public void init(Activity activity, String appId, String secretKey);
	public void showOffers(Activity activity, String userId);
}
