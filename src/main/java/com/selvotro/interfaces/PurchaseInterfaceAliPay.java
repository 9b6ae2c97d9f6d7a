/*
 * Contract for starting an AliPay payment for one product and trade number, with results reported
 * back through a Handler.
 */
package com.selvotro.interfaces;

import android.app.Activity;
import android.os.Handler;

public interface PurchaseInterfaceAliPay {
	public void goAliPay(final Activity activity, 
			String productName, 
			String productDescription,
			String price, 
			String tradeNo,
			Handler asyncCallback
			);
}
