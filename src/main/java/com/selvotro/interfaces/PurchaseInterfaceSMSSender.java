/*
 * Declares an SMS purchase sender that is set up with an Activity, composes and sends messages,
 * and reports send status.
 */
package com.selvotro.interfaces;

import android.app.Activity;

public interface PurchaseInterfaceSMSSender {
	public void Init(Activity cxt);


	public boolean IsServiceAvailable();

	public void Destroy();

	public void CreateMessage(String number, String orderid);

	public void Send(String number, String sms_text);


	/**
	 * Status values are plain ints that this interface does not define.
	 */
	public int GetLastSmsStatus();
}
