/*
 * Contract for PayPal payments: init with a sandbox flag, poll the initialization state, start a
 * transaction, then poll its state. Activity results are routed in through handleActivityResult.
 */
package com.selvotro.interfaces;

import android.app.Activity;
import android.content.Intent;

public interface PurchaseInterfacePayPal {
    public void init(Activity activity, boolean Sandbox, String visualElements);
	public int isInitialized();
	public boolean initializationInProgress();
	public void transaction(String productID,
			String productName,
			String productDescription,
			String price,
			String currency,
			String paymentNote);
	public int transactionInProgress();

	  public boolean handleActivityResult(int requestCode, int resultCode, Intent intent);
		
	  /**
	   * Initialization states as plain ints, starting at 0 for not initialized.
	   */
	  public static final int INIT_NOT_INITIALIZED = 0;
	  public static final int INIT_INITIALIZED = 1;
	  public static final int INIT_INITIALIZATION_FAILED = 2;
	  
	  /**
	   * Transaction states; TRANSACTION_NOT_INIT shares the value 0 with INIT_NOT_INITIALIZED but
	   * belongs to a separate set.
	   */
	  public static final int TRANSACTION_NOT_INIT = 0;
	  public static final int TRANSACTION_IN_PROGRESS = 1;
	  public static final int TRANSACTION_SUCCESS = 2;
	  public static final int TRANSACTION_FAILED = 3;
	  public static final int TRANSACTION_CANCELED = 4;
	}
