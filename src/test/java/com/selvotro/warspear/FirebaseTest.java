/*
 * Checks Crashlytics, Analytics, the crash marker, the error report screen and push messaging
 * through MDActivity and the messaging service. No Firebase backend is present, so results are
 * read from what the SDKs leave on disk: Crashlytics' per-session keys files and Analytics' local
 * SQLite store. That store is polled for up to ten seconds, because the SDKs write on their own
 * threads. The marker tests write error.dat themselves and restart the activity. The report test
 * serves the report URL from a local HTTP server, and the token and notification tests call the
 * messaging entry points directly.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.selvotro.utils.ErrorReporter;
import com.selvotro.warspear.fcm.MessagingService;
import com.selvotro.warspear.fcm.RegistrationToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Crashlytics with the crash marker and the crash report screen, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest extends RunningActivityTest
{
	@Test
	public void crashlyticsCallsReachTheSdk() throws Exception
	{
		MDActivity activity = start();
		// Crashlytics must count as available before its collection is switched on.
		assertTrue(activity.mdCrashlyticsIsAvailable());
		// A key set while collection is off is kept, and reaches Crashlytics once collection is on.
		activity.mdCrashlyticsSetKeyValue("server", "eu-1");
		activity.mdCrashlyticsSetEnabled(true);
		assertTrue(activity.mdCrashlyticsIsEnabled());
		assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
		// The account id becomes the Analytics user id, which is read back below as the user
		// property "_id" with the value "42".
		activity.mdCrashlyticsSetAccountId(42);
		activity.mdCrashlyticsTrackLogMessage("entered the dungeon");
		activity.mdCrashlyticsSendRegistration(42);
		activity.mdCrashlyticsSendCreateHero(42, 7);
		// The level goes into the event name: level 3 is recorded as level_up_03.
		activity.mdCrashlyticsSendLevelUp(42, 7, 3);
		activity.mdCrashlyticsSendJoinGuild(42, 7, 2);
		ErrorReporter.report(new IllegalStateException("reported"));

		// The SDKs record on their own threads, in the files of the application they started with.
		Context sdk = FirebaseApp.getInstance().getApplicationContext();
		String keys = "";
		Map<String, Bundle> analytics = new HashMap<String, Bundle>();
		// Polling stops once both the key and the last event are seen, or at the deadline; the
		// asserts below then report whatever was recorded.
		for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline
				&& !(keys.contains("\"server\":\"eu-1\"") && analytics.containsKey("join_guild")); Thread.sleep(100))
		{
			keys = crashlyticsKeys(sdk);
			analytics = analyticsRecords(sdk);
		}
		assertTrue(keys, keys.contains("\"server\":\"eu-1\""));
		assertTrue("recorded: " + analytics.keySet(), analytics.keySet().containsAll(
				Arrays.asList("_id", "registration", "create_hero", "level_up_03", "join_guild")));
		assertEquals("42", analytics.get("_id").getString("value"));
		// Numeric event parameters come back from the store as longs, so longs are compared.
		assertEquals(42L, analytics.get("registration").getLong("account_id"));
		assertEquals(7L, analytics.get("create_hero").getLong("hero_id"));
		assertEquals(7L, analytics.get("level_up_03").getLong("hero_id"));
		assertEquals(2L, analytics.get("join_guild").getLong("guild_level"));

		// Switching collection off must reach the SDK's own flag as well as the activity's answer.
		activity.mdCrashlyticsSetEnabled(false);
		assertFalse(activity.mdCrashlyticsIsEnabled());
		assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
	}

	/** The custom keys of Crashlytics' open sessions, as it writes them for its reports. */
	private static String crashlyticsKeys(Context sdk) throws Exception
	{
		StringBuilder keys = new StringBuilder();
		// listFiles answers null when the folder does not exist yet, and that case is read as no
		// sessions and no keys.
		File[] sessions = new File(sdk.getFilesDir(), ".crashlytics.v3/" + sdk.getPackageName() + "/open-sessions").listFiles();
		for (File session : sessions == null ? new File[0] : sessions)
		{
			File file = new File(session, "keys");
			// Sessions without a keys file are skipped; the keys of all sessions are concatenated
			// into one string that the caller searches.
			if (file.exists())
				keys.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		return keys.toString();
	}

	/**
	 * The events (name: parameters) and user properties (name: "value") that Firebase Analytics
	 * recorded. With no Google Play services here it keeps each one in its local store, as a safe
	 * parcel, for the measurement service that the manifest declares.
	 */
	private static Map<String, Bundle> analyticsRecords(Context sdk)
	{
		Map<String, Bundle> records = new HashMap<String, Bundle>();
		File file = sdk.getDatabasePath("google_app_measurement_local.db");
		// With no database file yet, nothing is recorded; the empty map keeps the caller polling.
		if (!file.exists())
			return records;
		SQLiteDatabase store = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Type 0 rows are read as events and type 1 rows as user properties; all other rows are
		// left out.
		Cursor rows = store.rawQuery("SELECT type, entry FROM messages WHERE type IN (0, 1)", null);
		while (rows.moveToNext())
		{
			boolean event = rows.getInt(0) == 0;
			byte[] entry = rows.getBlob(1);
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(entry, 0, entry.length);
			// unmarshall leaves the position at the end of the copied bytes, so it is reset to 0
			// before reading.
			parcel.setDataPosition(0);
			String name = null;
			Bundle values = new Bundle();
			// The outer header gives the position where this object ends, and fields are read
			// until that position.
			int end = SafeParcelReader.validateObjectHeader(parcel);
			while (parcel.dataPosition() < end)
			{
				int header = SafeParcelReader.readHeader(parcel);
				int field = SafeParcelReader.getFieldId(header);
				// Field 2 is taken as the name for both kinds, field 3 as an event's parameters
				// and field 6 as a user property's string value; any other field is skipped by its
				// stated size so that reading stays aligned.
				if (field == 2)
					name = SafeParcelReader.createString(parcel, header);
				else if (event && field == 3)
				{
					// The parameters: a parcel that holds one bundle.
					SafeParcelReader.readSize(parcel, header);
					// The size is consumed and the nested object header is passed over; the nested
					// object's first field is then read as the bundle.
					SafeParcelReader.validateObjectHeader(parcel);
					values = SafeParcelReader.createBundle(parcel, SafeParcelReader.readHeader(parcel));
				}
				else if (!event && field == 6)
					values.putString("value", SafeParcelReader.createString(parcel, header));
				else
					SafeParcelReader.skipUnknownField(parcel, header);
			}
			parcel.recycle();
			// A later record with the same name replaces an earlier one, so the map holds the last
			// record for each name.
			records.put(name, values);
		}
		rows.close();
		store.close();
		return records;
	}

	private static void leaveMarker(byte value) throws Exception
	{
		// The marker is a one-byte error.dat in the application's files folder, the place the
		// activity checks when it starts.
		FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "error.dat"));
		out.write(value);
		out.close();
	}

	@Test
	public void markerLeftByACrashOpensTheReportScreen() throws Exception
	{
		leaveMarker((byte) 0);
		// With the marker written above, starting the activity must open no screen.
		assertEquals(null, shadowOf(start()).getNextStartedActivity());
		destroyStarted();

		// A run that fails keeps its marker through the pause.
		MDActivity failing = start();
		failing.mdAndroidProgramFail();
		destroyStarted();
		// The fresh activity's first started screen must be the report screen, PostMessage.
		Intent report = shadowOf(start()).getNextStartedActivity();
		assertEquals(PostMessage.class.getName(), report.getComponent().getClassName());
	}

	@Test
	public void reportScreenSendsTheReportToItsUrl() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Uri url = Uri.parse(context.getString(R.string.post_error_url_default));
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
		// The server binds to the host and port of the default report URL resource, so the screen
		// posts here unchanged; that URL must name a host and port the test can bind.
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			// One slot is enough: the test expects a single post and waits on this queue for it.
			received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			PostMessage screen = Robolectric.buildActivity(PostMessage.class).setup().get();
			((EditText) screen.findViewById(R.id.send_post_text)).setText("The game froze on the bridge");
			screen.findViewById(R.id.send_post_error).performClick();
			String body = received.poll(20, TimeUnit.SECONDS);
			// The body is multipart form data, and the typed text travels as the usertext part
			// with CRLF line ends.
			assertTrue(body.contains("name=\"usertext\"\r\n\r\nThe game froze on the bridge\r\n"));
			// The success view is shown on the UI thread after the response, so the loop sleeps
			// and idles the main looper until it is visible or ten seconds pass.
			for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline
					&& screen.findViewById(R.id.send_post_info_success).getVisibility() != android.view.View.VISIBLE; )
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.send_post_info_success).getVisibility());
		}
		finally
		{
			// stop(0) closes the server at once, even when an assert fails, so the port is free
			// again.
			server.stop(0);
		}
	}

	@Test
	public void tokenReachesTheEngine() throws Exception
	{
		MDActivity activity = start();
		// This first init runs before any token exists.
		activity.mdInitCloudMessaging();
		// Firebase's servers are not here: the token is handed to the path the fetched token takes.
		Method tokenUpdate = RegistrationToken.class.getDeclaredMethod("onTokenUpdate", String.class);
		tokenUpdate.setAccessible(true);
		tokenUpdate.invoke(null, "token-1");
		// A second init after the token is known hands the token on again, so the engine must
		// receive it twice in all.
		activity.mdInitCloudMessaging();
		Engine.sync(activity);
		assertEquals(Arrays.asList("NativeOnCloudMessagingTokenReceived(\"token-1\")",
				"NativeOnCloudMessagingTokenReceived(\"token-1\")"), Engine.calls("NativeOnCloudMessagingTokenReceived"));
	}

	@Test
	public void dataMessageShowsANotification()
	{
		// The service is created but never bound, and the message is delivered by calling
		// onMessageReceived directly.
		MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("message", "New quest\r\nThe dragon is back\nEvents").build());
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New quest", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The dragon is back", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Events", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
		// Tapping the notification must open MDActivity.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MDActivity.class.getName(), tap.getComponent().getClassName());
	}
}
