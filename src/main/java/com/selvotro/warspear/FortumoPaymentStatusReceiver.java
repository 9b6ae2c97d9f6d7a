/*
 * Receives Fortumo billing broadcasts and maps billing_status into MDActivity.fortumoStatus for
 * the activity to read later: 0 becomes 2, 2 becomes 3, and anything else becomes 4.
 */
package com.selvotro.warspear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FortumoPaymentStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		int billingStatus = intent.getExtras().getInt("billing_status");
		
		Log.i("Warspear","FortumoPaymentActivity billing_status:" + billingStatus);
		
		if (billingStatus == 0)
		{
			MDActivity.fortumoStatus = 2;
		}
		else if (billingStatus == 2)
		{			
	
			// credit_amount is parsed only to be logged.
			int coins = Integer.parseInt(intent.getStringExtra("credit_amount"));
			Log.i("Warspear","FortumoPaymentActivity coins:" + coins);
			MDActivity.fortumoStatus = 3;					
		}
		else
		{
			MDActivity.fortumoStatus = 4;	
		}
		
	}

}
