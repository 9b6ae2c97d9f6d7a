/*
 * Receives PayPal checkout outcomes and records each one in PayPalManager.transactionResult as
 * success, failure or cancel, where game code polls it. alert only writes the outcome to the log.
 */
package com.selvotro.warspear;

import android.util.Log;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

class ResultDelegate implements PayPalResultDelegate, Serializable {


	private static final long serialVersionUID = 10001L;
	
	  public void onPaymentSucceeded(
	      String payKey,
	      String paymentStatus) {
	    PayPalManager.transactionResult = PayPalManager.TRANSACTION_SUCCESS;
		alert("SUCCESS",
	          "You have successfully completed your transaction.");	    
	  }

	  public void onPaymentFailed(
	      String paymentStatus,
	      String correlationID,
	      String payKey, // unused
	      String errorID,
	      String errorMessage) {
	    
		PayPalManager.transactionResult = PayPalManager.TRANSACTION_FAILED;
		// The error ID and message are kept only in the log, not in the recorded result.
		alert("FAILURE", errorID + " " + errorMessage);			    
	  }

	  public void onPaymentCanceled(String paymentStatus) {
		PayPalManager.transactionResult = PayPalManager.TRANSACTION_CANCELED;  
		alert("CANCELED", "The transaction has been cancelled.");
	  }

	  void alert(String title, String body) {
	    Log.i("Warspear", title + " " + body);
	  }


	}
