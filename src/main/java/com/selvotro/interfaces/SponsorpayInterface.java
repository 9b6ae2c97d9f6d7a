package com.selvotro.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Offerwall integration. The host forwards activity results and install broadcasts to it.
 */
public interface SponsorpayInterface
{

	// initialize the offerwall
	void init(Activity activity, Context context, String key, String user, boolean debug);

	// show the offerwall
	void showOfferwall(String placement);

	// pass result to sponsorpay
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	// handle callback for app install
	void onReceiveInstall(Context context, Intent data);

}
