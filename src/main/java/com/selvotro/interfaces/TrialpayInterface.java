/*
 * Contract for showing an offerwall with campaign, credits and offers-left data.
 */
package com.selvotro.interfaces;

import android.app.Activity;

 public interface TrialpayInterface {
	 public void showOfferwall(Activity activity, String key, String publisherCampaignId, String trialpayCredits, int offersLeft);
}
