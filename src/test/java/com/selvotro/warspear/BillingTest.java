/*
 * Robolectric tests of Google Play billing: setUp starts the activity and calls
 * mdGooglePlayInitEngine. Purchase results are injected by calling the plugin's BillingImpl
 * listener, reached through private fields. What the engine received is read back with
 * Engine.calls after Engine.sync.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.selvotro.warspear.market.BillingImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Google Play billing through MDActivity's store methods; the Play Store itself is not here. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends RunningActivityTest
{
	@Before
	public void setUp()
	{
		start().mdGooglePlayInitEngine();
	}

	private static Purchase purchase(String productId, String token) throws Exception
	{
		// Builds the purchase JSON the billing library parses, with order id "GPA." plus the
		// token, one product id, state 0 and the token itself. The signature is "signature-" plus
		// the token, so t1 gives "signature-t1".
		String json = "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.selvotro.warspear\",\"productIds\":[\""
				+ productId + "\"],\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
		return new Purchase(json, "signature-" + token);
	}

	/** The billing library's listener of the running store plugin, as the Play Store would call it. */
	private BillingImpl billing()
	{
		// Two reflective hops, the activity's mGooglePlay field and then its mBilling field;
		// renaming either breaks these tests at run time.
		Object googlePlay = ReflectionHelpers.getField(activity, "mGooglePlay");
		return ReflectionHelpers.getField(googlePlay, "mBilling");
	}

	private static BillingResult result(int code)
	{
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	@Test
	public void failedConnectionIsReportedAndStoreCallsAreHarmless() throws Exception
	{
		// Waits up to ten seconds, idling the main looper every 50 ms, until the init state leaves
		// 0; 2 is the state expected after the failed connection.
		for (long deadline = System.currentTimeMillis() + 10000; activity.mdGooglePlayIsInited() == 0
				&& System.currentTimeMillis() < deadline; )
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, activity.mdGooglePlayIsInited());
		// After the failure, init, purchase and consume must not throw: nothing is owned and no
		// transaction reaches the engine.
		activity.mdGooglePlayInit(new String[] { "gold_100" });
		activity.mdGooglePlayRequestPurchase("gold_100");
		activity.mdGooglePlayConsume("gold_100");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.mdGooglePlayHasProduct("gold_100"));
		assertEquals(0, activity.mdGooglePlayGetAllOwnedJsonAndSignature().length);
		assertEquals(Collections.emptyList(), Engine.calls("mdGooglePlayEndTransaction"));
	}

	@Test
	public void boughtProductReachesTheEngineAndCancelIsAnError() throws Exception
	{
		Purchase bought = purchase("gold_100", "t1");
		billing().onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(bought));
		// USER_CANCELED with a null list must reach the engine as a transaction error with true,
		// while ERROR gives false.
		billing().onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
		billing().onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
		// Synced before reading, so that the calls made for all three results are recorded.
		Engine.sync(activity);
		assertEquals(Arrays.asList("mdGooglePlayEndTransaction(\"" + bought.getOriginalJson() + "\", \"signature-t1\")"),
				Engine.calls("mdGooglePlayEndTransaction"));
		assertEquals(Arrays.asList("mdGooglePlayTransactionError(true)", "mdGooglePlayTransactionError(false)"),
				Engine.calls("mdGooglePlayTransactionError"));
		// Owned purchases come back as one flat array, the JSON followed by the signature for each
		// purchase.
		assertArrayEquals(new String[] { bought.getOriginalJson(), "signature-t1" },
				activity.mdGooglePlayGetAllOwnedJsonAndSignature());
	}
}
