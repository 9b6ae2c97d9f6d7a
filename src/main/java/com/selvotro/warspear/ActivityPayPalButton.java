/*
 * Shows the PayPal pay screen for the transaction that PayPalManager has stored. It fills in the
 * name and description and adds a checkout button whose click goes back to the manager. While it
 * is alive, the activity registers itself with the manager so the manager can close it. Pressing
 * Back records a cancel in the shared transaction result.
 */
package com.selvotro.warspear;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;

public class ActivityPayPalButton  extends Activity implements View.OnClickListener {

	TextView labelSimplePayment;
	TextView labelDescription;
	Button cancelButton;
	ScrollView scroller;
	CheckoutButton launchSimplePayment;

	PayPalManager getPayPalManager()
	{
		return PayPalManager.getInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers before the layout is built so that finishButtonActivity can close this screen;
		// it assumes the manager singleton has already been constructed.
		PayPalManager pm = getPayPalManager();
		pm.setButtonActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypalbutton);
		((TextView)findViewById(R.id.pay_btn_name)).setText(getPayPalManager().transactionName);
		((TextView)findViewById(R.id.pay_btn_description)).setText(getPayPalManager().transactionDescription);
		TextView tLink = (TextView)findViewById(R.id.pay_link_to_site);
		tLink.setMovementMethod(LinkMovementMethod.getInstance());
		LinearLayout content = (LinearLayout)findViewById(R.id.pay_btn_layout_edit);
	    // Create the Simple Payment button
		launchSimplePayment = 
	    	PayPal.getInstance().getCheckoutButton(this, 3, 0);
	    launchSimplePayment.setOnClickListener(this);
	    launchSimplePayment.setGravity(Gravity.CENTER_HORIZONTAL);	    
	    content.addView(launchSimplePayment);
	}
	
	/**
	 * Only the checkout button is handled; transactionReally closes this screen and then starts
	 * the PayPal checkout.
	 */
	public void onClick(View v) {
		if (v == launchSimplePayment) {
			getPayPalManager().transactionReally();
		}
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PayPalManager pm = getPayPalManager();
		// Unregisters so the manager neither holds nor finishes a destroyed activity.
		if (pm != null) pm.setButtonActivity(null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// This only records the cancel; super still handles Back and closes the screen.
    		PayPalManager.transactionResult = PayPalManager.TRANSACTION_CANCELED;
        }	    
		return super.onKeyDown(keyCode, event);
    }
	
}
