/*
 * Checks two paths from the running activity to outside services. AppMetrica calls are verified
 * through a static mock that still runs the real methods. The in-app review request is polled
 * until its failure shows up in the log.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvotro.utils.ErrorReporter;

import io.appmetrica.analytics.AppMetrica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** AppMetrica events and error reports, and the in-app review request. */
@RunWith(RobolectricTestRunner.class)
public class MetricaAndReviewTest extends RunningActivityTest
{
	@Before
	public void setUp()
	{
		start();
	}

	@Test
	public void eventWithItsAttributesReachesAppMetrica()
	{
		// CALLS_REAL_METHODS keeps the library behaving normally while recording calls. The
		// try-with-resources closes the static mock, so later tests see plain AppMetrica.
		try (MockedStatic<AppMetrica> appMetrica = Mockito.mockStatic(AppMetrica.class, Mockito.CALLS_REAL_METHODS))
		{
			activity.wsYandexAppMetricaSetAccountId("4242");
			activity.wsYandexAppMetricaCreateEvent("dungeon_cleared");
			activity.wsYandexAppMetricaAddEventAttribute("dungeon", "Crypt");
			activity.wsYandexAppMetricaAddEventAttribute("minutes", "12");
			// Both attributes added after the event was created are sent together in one map.
			// HashMap equality ignores the order they were added.
			activity.wsYandexAppMetricaReportEvent();
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("dungeon", "Crypt");
			attributes.put("minutes", "12");
			appMetrica.verify(() -> AppMetrica.reportEvent("dungeon_cleared", attributes));
			appMetrica.verify(() -> AppMetrica.setUserProfileID("4242"));

			IllegalStateException error = new IllegalStateException("lost connection");
			ErrorReporter.report("network", error);
			appMetrica.verify(() -> AppMetrica.reportError("network", error));
		}
	}

	@Test
	public void reviewRequestTakesItsFailurePath() throws Exception
	{
		activity.mdShowInAppReview();
		boolean failed = false;
		// Polls for up to ten seconds, idling the main looper every 50 ms, because the review
		// result arrives asynchronously. The test fails if no failure line is logged in time.
		for (long deadline = System.currentTimeMillis() + 10000; !failed && System.currentTimeMillis() < deadline; )
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("inappreview.Impl"))
				failed |= item.msg.startsWith("Request review info failed");
		}
		assertTrue(failed);
	}
}
