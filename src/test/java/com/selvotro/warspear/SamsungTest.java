/*
 * Runs the store plugin through MDActivity against Plasma. setUp stocks two items and initialises
 * the plugin through mdSamsungInit. Each test then requests the item list or purchases and idles
 * the main looper so the results arrive. Results are read back through the activity's accessors.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PurchaseTicket;
import com.selvotro.interfaces.PurchasesInterfaceSamsung;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Samsung store plugin through MDActivity; the store is the Plasma stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SamsungTest extends RunningActivityTest
{
	@Before
	public void setUp()
	{
		// Two items with different price styles: 1.99 with a leading "$", and 150 with a trailing
		// " RUB".
		Plasma.putItem(new ItemInformation("gold_100", "100 gold", "A bag of gold", 1.99, "$", true, true));
		Plasma.putItem(new ItemInformation("gems_50", "50 gems", "A handful of gems", 150, " RUB", false, false));
		assertTrue(start().mdSamsungInit() instanceof PurchasesSamsung);
	}

	@Test
	public void itemListReachesTheEngineFormatted()
	{
		activity.mdSamsungRequestItems();
		// The list is delivered on the main looper, so the plugin reports 0 until it is idled.
		assertEquals(0, activity.mdSamsungIsInited());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.mdSamsungIsInited());
		@SuppressWarnings("unchecked")
		List<PurchasesSamsung.ItemNativeInformation> items = (List<PurchasesSamsung.ItemNativeInformation>) activity.mdGetSamsungItemList();
		assertEquals(2, items.size());
		assertEquals("gold_100", items.get(0).itemId);
		assertEquals("100 gold", items.get(0).localizedTitle);
		assertEquals("A bag of gold", items.get(0).localizedDescription);
		// A price with a leading symbol gets two decimals in the default locale. The whole price
		// with a suffix comes out as "150 RUB", without decimals.
		assertEquals(String.format("$%.2f", 1.99), items.get(0).price);
		assertEquals("150 RUB", items.get(1).price);
	}

	@Test
	public void purchaseIsUnpaidUnlessTheTestPaysIt()
	{
		activity.mdSamsungRequestPurchaseItem("gold_100");
		assertEquals(PurchasesInterfaceSamsung.TRANSACTION_IN_PROGRESS, activity.mdSamsungTransactionInProgress());
		shadowOf(Looper.getMainLooper()).idle();
		// Without approveNextPayment the purchase ends CANCELED, but the ticket still names the
		// requested item.
		assertEquals(PurchasesInterfaceSamsung.TRANSACTION_CANCELED, activity.mdSamsungTransactionInProgress());
		assertEquals("gold_100", ((PurchaseTicket) activity.mdSamsungGetPurchaseTicket()).getItemId());

		activity.mdSamsungRequestPurchaseItem("no_such_item");
		shadowOf(Looper.getMainLooper()).idle();
		// An item Plasma does not know ends FAILED rather than CANCELED.
		assertEquals(PurchasesInterfaceSamsung.TRANSACTION_FAILED, activity.mdSamsungTransactionInProgress());

		// Approval is set before the request that should succeed.
		Plasma.approveNextPayment();
		activity.mdSamsungRequestPurchaseItem("gems_50");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PurchasesInterfaceSamsung.TRANSACTION_SUCCESS, activity.mdSamsungTransactionInProgress());
		assertEquals("gems_50", ((PurchaseTicket) activity.mdSamsungGetPurchaseTicket()).getItemId());
	}
}
