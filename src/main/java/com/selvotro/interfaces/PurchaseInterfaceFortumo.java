/*
 * Declares a Fortumo payment flow read through two sets of int codes: mdFortumoAvailableStatus
 * returns an availability code and mdFortumoGetStatus a payment state, mdFortumoStart begins
 * payment for an activity with two strings, and handleActivityResult takes activity results back.
 */
package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface PurchaseInterfaceFortumo {

	int FORTUMO_STATE_NOT_INIT	= 0;
	int FORTUMO_STATE_WAIT		= 1;
	int FORTUMO_STATE_CANCEL	= 2;
	int FORTUMO_STATE_OK		= 3;
	int FORTUMO_STATE_FAIL		= 4;
	
	/**
	 * Availability codes reuse the values 0 to 3 of the state codes above, so a value alone does
	 * not show which set it came from.
	 */
	int FORTUMO_AVAILABLE_NOT_INIT	= 0;
	int FORTUMO_AVAILABLE_WAIT		= 1;
	int FORTUMO_AVAILABLE_YES		= 2;
	int FORTUMO_AVAILABLE_NO		= 3;

	int mdFortumoAvailableStatus(FragmentActivity parent);

	int mdFortumoGetStatus();

	void mdFortumoStart(FragmentActivity parent, final String SID, final String advIFA);

	boolean handleActivityResult(int requestCode, int resultCode, Intent pData);
}
