/*
 * Holds one PayPal purchase at a time and walks it through the library. initLibraryWeak prepares
 * the library, off the caller's thread the first time. transaction stores the details and opens
 * ActivityPayPalButton; that screen's button calls transactionReally, which closes it and launches
 * checkout. The outcome lands in the static transactionResult, which is written here, by the
 * button screen on Back and by ResultDelegate, and read through transactionInProgress. getInstance
 * returns the most recently constructed instance, and the activity is held weakly so this object
 * does not keep it alive.
 */
package com.selvotro.warspear;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class PayPalManager
{
	WeakReference<Activity> context;
	private static final int server = 1;
	private static final int request = 1;
	
	public String transactionName;
	public String transactionCost;
	public String transactionCurrency;
	public String transactionMerchantName;
	public String transactionDescription;
	public String transactionAccountId;
	
	private ActivityPayPalButton _buttonActivity;
	
	private static PayPalManager _instance;

	public static final int TRANSACTION_NOT_INIT = 0;
	public static final int TRANSACTION_IN_PROGRESS = 1;
	public static final int TRANSACTION_SUCCESS = 2;
	public static final int TRANSACTION_FAILED = 3;
	public static final int TRANSACTION_CANCELED = 4;
	
	/**
	 * Starts as TRANSACTION_NOT_INIT and is set to TRANSACTION_IN_PROGRESS by every transaction
	 * call.
	 */
	public static int transactionResult = TRANSACTION_NOT_INIT;
	
	public PayPalManager(Activity context_)
	{
		context = new WeakReference<Activity>(context_);
		_instance = this;
	}
	
	static PayPalManager getInstance() {
		return _instance;
	}
	
	/**
	 * 0 until a check has run, then 1 if the PayPal library reports itself initialized and 2 if it
	 * does not.
	 */
	int libraryInitialized = 0;
	/**
	 * Polled by the renderer, which sleeps longer per frame while this is true.
	 */
	boolean isInitializationInProgress = false;
	
	public int isInitialized()
	{
		return libraryInitialized;
	}
	
	public boolean initializationInProgress()
	{
		return isInitializationInProgress;
	}
	
	public void initLibraryWeak()
	{
		// An existing library instance is checked at once; only the first setup runs on a thread,
		// and callers see its result later through isInitialized.
		if (PayPal.getInstance() != null)
		{
			libraryInitialized = PayPal.getInstance().isLibraryInitialized() ? 1 : 2;
		}
		else
	    {
	        Thread libraryInitializationThread = new Thread()
	        {
	            public void run()
	            {
	            	Log.i("Warspear", "PayPal begin init");
	                initLibrary();
	            	Log.i("Warspear", "PayPal init=" + PayPal.getInstance().isLibraryInitialized());
	            	libraryInitialized = PayPal.getInstance().isLibraryInitialized() ? 1 : 2;
	            }
	        };

	        libraryInitializationThread.start();
	    }
		
	}
	private void initLibrary()
	{
		isInitializationInProgress = true;

		PayPal pp = PayPal.getInstance();

		// These settings are applied only when this call creates the library instance.
		if (pp == null)
		{
			pp = PayPal.initWithAppID(context.get(), "YOUR_PAYPAL_APP_ID", server);
			pp.setLanguage("en_US"); // Sets the language for the library.
			pp.setFeesPayer(0);
			pp.setShippingEnabled(true);
			pp.setDynamicAmountCalculationEnabled(false);
		}
		isInitializationInProgress = false;
	}
	
	
	  /**
	   * Stores the transaction details and opens the PayPal button screen.
	   */
	  public void transaction(	            
	      String transactionName,
	      String transactionCost,
	      String transactionCurrency,
	      String transactionMerchantName,
	      String transactionDescription,
	      String transactionAccountId
	      ) {

	    transactionResult = TRANSACTION_IN_PROGRESS;
	    this.transactionName = transactionName;
	    this.transactionCost = transactionCost;
	    this.transactionCurrency = transactionCurrency;
	    this.transactionMerchantName = transactionMerchantName;
	    this.transactionDescription = transactionDescription;
	    this.transactionAccountId = transactionAccountId;
	    
	    if (context.get() == null) return;
	    Intent intent = new Intent(context.get(), ActivityPayPalButton.class);
	    // Request code 2 marks the button screen's result apart from checkout's, which uses
	    // request.
	    context.get().startActivityForResult(intent, 2);
	}

	public void transactionReally()
	{
		
		// Closes the button screen first; if the activity reference is gone, the method returns
		// after building the payment and starts no checkout.
		finishButtonActivity();
				
	    //Create a basic PayPal payment
		String paymentCost = transactionCost;
	    String paymentName = transactionName;	    
	    // transactionCost must be a plain decimal string such as "4.99", or BigDecimal throws
	    // NumberFormatException.
	    BigDecimal paymentCostDecimal = new BigDecimal (paymentCost);
	    PayPalPayment payment = new PayPalPayment();
	    payment.setCurrencyType(transactionCurrency);
	    payment.setRecipient("merchant@example.com");
	    payment.setSubtotal(paymentCostDecimal);
	    payment.setPaymentType(1);
	    payment.setMerchantName(transactionMerchantName);
	    payment.setCustomID(transactionAccountId);
	    payment.setMemo(paymentName);
	    
	    if (context.get() == null) return;
	  
	    Intent checkoutIntent = PayPal.getInstance().checkout(payment, context.get(), new ResultDelegate());
	    
	    context.get().startActivityForResult(checkoutIntent, request);
	}
	
	public int transactionInProgress()
	{
		return transactionResult;
	}
	
	public void setButtonActivity(ActivityPayPalButton buttonActivity)
	{
		_buttonActivity = buttonActivity;
	}
	
	public void finishButtonActivity()
	{
		if (_buttonActivity != null)
		{
			_buttonActivity.finish();
		}
	}
}
