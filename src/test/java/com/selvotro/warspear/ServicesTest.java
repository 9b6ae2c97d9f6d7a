/*
 * Exercises the Java services the engine calls on MDActivity and Utils, each against a fixture
 * shaped like a device: files, intents, text rendering, ids, window flags, downloads and audio.
 * Helpers build those fixtures. One installs a store package whose install referrer service
 * returns a chosen string. One clears static caches so a restart behaves like a new process. One
 * replaces the audio system service with fixed properties. Engine.calls shows what reached the
 * engine, so several checks compare call counts before and after an action.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.selvotro.mobiledragon.AStream;
import com.selvotro.mobiledragon.RStream;
import com.selvotro.mobiledragon.RenderText;
import com.selvotro.mobiledragon.Utils;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.selvotro.mobiledragon.input.EventTimer;
import com.selvotro.utils.ReferrerHandler;
import com.selvotro.utils.WebDownloaderImpl;
import com.selvotro.utils.ids.AppInstallId;
import com.selvotro.utils.ids.UtmCampaign;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The Java services the engine calls on the running activity and on its Utils object. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends RunningActivityTest
{
	@Before
	public void setUp()
	{
		start();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		// Reads the whole stream and closes it, so the expected bytes come straight from the
		// platform rather than from the classes under test.
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	@Test
	public void streamsReadBackTheirFiles() throws Exception
	{
		byte[] pack = readAll(activity.getResources().openRawResource(R.raw.warspear));
		RStream raw = (RStream) activity.rOpen();
		assertEquals(pack.length, raw.size());
		// RStream.seek returns 1 here, while AStream.seek below returns the new position 3.
		// Reading 10 bytes from 5 leaves tell at 15.
		assertEquals(1, raw.seek(5));
		assertEquals(10, raw.read(10));
		// RStream reads into its own buffer(), so only its first 10 bytes, the ones just read, are
		// compared.
		assertArrayEquals(Arrays.copyOfRange(pack, 5, 15), Arrays.copyOf(raw.buffer(), 10));
		assertEquals(15, raw.tell());
		raw.close();

		byte[] asset = readAll(activity.getAssets().open("readme.txt"));
		AStream stream = (AStream) activity.OpenAssetFile("readme.txt");
		byte[] buffer = new byte[asset.length];
		assertEquals(asset.length, stream.size());
		assertEquals(3, stream.seek(3));
		// AStream reads into the caller's array and returns the count, which after seek(3) is the
		// rest of the asset.
		assertEquals(asset.length - 3, stream.read(buffer));
		assertArrayEquals(Arrays.copyOfRange(asset, 3, asset.length), Arrays.copyOf(buffer, asset.length - 3));
		stream.close();
		try
		{
			// A missing asset must throw IOException. fail() is reached only if the call returns.
			activity.OpenAssetFile("missing.bin");
			fail("a missing asset must raise IOException");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void deviceFactsComeFromTheDevice() throws Exception
	{
		Utils utils = new Utils(activity);
		// A numeric address comes back unchanged.
		assertEquals("127.0.0.1", Utils.getHostByName("127.0.0.1"));

		// getDate answers through mdDateCallback, whose first argument is the current year.
		utils.getDate();
		String year = "mdDateCallback(" + Calendar.getInstance().get(Calendar.YEAR) + ", ";
		assertTrue(Engine.calls("mdDateCallback").get(0).startsWith(year));

		// The data folder is chosen by the engine's file test, which really wrote into it.
		String diff = utils.getDiffDirectoryPath();
		// The first DoFileTest call carries a path starting with the returned folder, so that
		// folder is one the engine tested.
		assertTrue(Engine.calls("DoFileTest").get(0).startsWith("DoFileTest(\"" + diff));
		assertTrue(utils.getDiffDirectoryFreeSpace() > 0);

		assertTrue(utils.openURL("https://example.com/news"));
		assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
		utils.sendEmail("support@example.com", "Bug #12", "It broke & froze?");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		// Subject and body are percent-encoded: space as %20, "#" as %23, "&" as %26 and "?" as
		// %3F, so none of them is read as mailto syntax.
		assertEquals("mailto:support@example.com?subject=Bug%20%2312&body=It%20broke%20%26%20froze%3F", mail.getData().toString());
	}

	@Test
	public void renderedTextFillsThePixels()
	{
		RenderText renderText = (RenderText) new Utils(activity).CreateRenderText(16, 128, 1, false, false, true);
		int[] size = new int[2];
		// renderText fills size with the width (equal to getTextWidth) and the height (equal to
		// the leading). A pixel counts as lit if any of its low 24 bits is set.
		int[] pixels = renderText.renderText("Hi", size);
		assertEquals(renderText.getTextWidth("Hi"), size[0]);
		assertEquals(renderText.getTextLeading(), size[1]);
		int lit = 0;
		for (int i = 0; i < size[0] * size[1]; i++)
			if ((pixels[i] & 0xFFFFFF) != 0)
				lit++;
		// Some lit and some unlit pixels show that text was drawn, not a blank or solid fill.
		assertTrue(lit > 0 && lit < size[0] * size[1]);

		// Text wider than a texture whose width is no multiple of the pixel size is cut at the texture.
		renderText = (RenderText) new Utils(activity).CreateRenderText(16, 130, 3, false, false, true);
		renderText.renderText("A line of chat far too long for one texture", size);
		// With width 130 and pixel size 3, the text is cut to 129, the largest multiple of 3
		// within 130.
		assertEquals(129, size[0]);
	}

	/** The Play Store as a device has it, whose Install Referrer service answers with the given referrer. */
	@SuppressWarnings("deprecation")
	private static void playStoreWithReferrer(String referrer)
	{
		Context application = RuntimeEnvironment.getApplication();
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.versionCode = 80837300;
		ShadowPackageManager packages = shadowOf(application.getPackageManager());
		packages.installPackage(store);
		// The service component and its bind action are registered, so the package manager
		// resolves the bind intent to them.
		ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
		packages.addServiceIfNotPresent(service);
		packages.addIntentFilterForService(service, new IntentFilter(bind.getAction()));
		// Binding that intent hands back this stub, whose c answers every request with
		// install_referrer set to the given string.
		shadowOf((android.app.Application) application).setComponentNameAndServiceForBindServiceForIntent(bind, service,
				new IGetInstallReferrerService.Stub()
				{
					@Override
					public Bundle c(Bundle request)
					{
						Bundle answer = new Bundle();
						answer.putString("install_referrer", referrer);
						return answer;
					}
				});
	}

	/** A new process of the app: the id classes forget what they loaded; their files stay. */
	private static void newProcess()
	{
		// Each static field is a one-element array, so its content is reset in place. Files
		// written by the earlier run are left for the restart to find.
		ReflectionHelpers.<boolean[]>getStaticField(ReferrerHandler.class, "mIsInitialized")[0] = false;
		ReflectionHelpers.<boolean[]>getStaticField(ReferrerHandler.class, "mIsReferrerPerformed")[0] = false;
		ReflectionHelpers.<String[]>getStaticField(UtmCampaign.class, "value")[0] = null;
		ReflectionHelpers.<String[]>getStaticField(AppInstallId.class, "value")[0] = null;
	}

	@Test
	public void idsAreKeptAcrossRestarts()
	{
		// The activity from setUp is destroyed before the fixture changes, so the next start reads
		// the referrer and ids afresh.
		controller.pause().stop().destroy();
		playStoreWithReferrer("utm_source=store&utm_campaign=spring");
		newProcess();
		start();
		// The referrer arrives through a service binding, so the looper is idled before the
		// campaign is read.
		shadowOf(Looper.getMainLooper()).idle();
		String installId = activity.getAppInstallId();
		// The install id has 32 characters, and the campaign "spring" comes from utm_campaign in
		// the referrer.
		assertEquals(32, installId.length());
		assertEquals("spring", activity.getUtmCampaign());

		controller.pause().stop().destroy();
		newProcess();
		start();
		// After a second new process, the same id and campaign come back from what the first run
		// stored.
		assertEquals(installId, activity.getAppInstallId());
		assertEquals("spring", activity.getUtmCampaign());
	}

	@Test
	public void screenSettingsReachTheWindowAndTheIdleThrottle()
	{
		// A minute without input lets the renderer sleep, unless the screen is kept on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(EventTimer.needToSleep());
		activity.mdKeepTheScreenOn(true);
		// The looper is idled before each check so the keep-on request is applied to the window.
		shadowOf(Looper.getMainLooper()).idle();
		// Keeping the screen on also clears the sleep state in EventTimer.
		assertFalse(EventTimer.needToSleep());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.mdKeepTheScreenOn(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void downloadsFollowRelativeRedirects() throws Exception
	{
		byte[] file = new byte[300000];
		// A 300000-byte pattern, so a wrong offset or a lost chunk changes the bytes compared at
		// the end.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i * 7);
		// Port 0 lets the system pick a free port, which is read back to build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /start/go answers 308 with the relative Location files/data.bin, which resolves against
		// /start/ to /start/files/data.bin. Any other path gets 404.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/start/go"))
			{
				exchange.getResponseHeaders().add("Location", "files/data.bin");
				exchange.sendResponseHeaders(308, -1);
			}
			else if (path.equals("/start/files/data.bin"))
			{
				exchange.sendResponseHeaders(200, file.length);
				exchange.getResponseBody().write(file);
			}
			else
				exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			WebDownloaderImpl downloader = new WebDownloaderImpl("test");
			assertTrue(downloader.start(base + "/start/go"));
			// The downloader fills this shared buffer. The test locks it, copies the position()
			// bytes written so far and clears it, so each byte is taken once.
			ByteBuffer buffer = downloader.getLockableBuffer();
			java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
			long deadline = System.currentTimeMillis() + 20000;
			while (downloader.getStatus() < 3 && System.currentTimeMillis() < deadline)
			{
				synchronized (buffer)
				{
					received.write(buffer.array(), buffer.arrayOffset(), buffer.position());
					buffer.clear();
				}
				Thread.sleep(10);
			}
			// A last drain takes bytes written between the final copy in the loop and the status
			// change.
			synchronized (buffer)
			{
				received.write(buffer.array(), buffer.arrayOffset(), buffer.position());
			}
			assertEquals(3 /* FINISHED */, downloader.getStatus());
			assertEquals(200, downloader.getResponseCode());
			// getContentLength returns an Integer, hence the boxed comparison with the 300000-byte
			// length.
			assertEquals(Integer.valueOf(file.length), downloader.getContentLength());
			assertArrayEquals(file, received.toByteArray());

			assertTrue(downloader.start(base + "/nothing"));
			deadline = System.currentTimeMillis() + 20000;
			while (downloader.getStatus() < 3 && System.currentTimeMillis() < deadline)
				Thread.sleep(10);
			// A 404 gives status 6 on the same downloader, reused for a second start.
			assertEquals(6 /* NOT_FOUND */, downloader.getStatus());
			assertEquals(404, downloader.getResponseCode());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void dataFolderChoiceIsRemembered()
	{
		String first = new Utils(activity).getDiffDirectoryPath();
		// Counts DoFileTest calls after the first choice, so the second choice can be checked to
		// add exactly one.
		int tests = Engine.calls("DoFileTest").size();
		// The remembered folder still passes, so it is taken again with one file test only.
		assertEquals(first, new Utils(activity).getDiffDirectoryPath());
		assertEquals(tests + 1, Engine.calls("DoFileTest").size());
	}

	@Test
	public void audioFocusPausesAndResumesTheEngine()
	{
		AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
		// During start the activity requested lasting music focus, as the audio shadow recorded.
		assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
		int pauses = Engine.calls("mdPause").size();
		int resumes = Engine.calls("mdResume").size();
		// Losing focus pauses the engine once and regaining it resumes once, measured against the
		// counts before.
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(pauses + 1, Engine.calls("mdPause").size());
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(resumes + 1, Engine.calls("mdResume").size());

		controller.pause().stop().destroy();
		// Destroying the activity abandons the same listener it registered.
		assertEquals(request.listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	/** The output properties as the device's audio system would report them. */
	private static void audioProperties(String framesPerBuffer, String samplingRate)
	{
		Context application = RuntimeEnvironment.getApplication();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, framesPerBuffer);
		properties.put(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, samplingRate);
		// An AudioManager whose getProperty answers only from the map. Installed as the base
		// context's audio service, it is what the activity's getters read.
		AudioManager audio = new AudioManager(application)
		{
			@Override
			public String getProperty(String key)
			{
				return properties.get(key);
			}
		};
		((ShadowContextImpl) Shadow.extract(((android.app.Application) application).getBaseContext()))
				.setSystemService(Context.AUDIO_SERVICE, audio);
	}

	@Test
	public void soundParametersAreClamped()
	{
		// 192 frames comes back as 256 and 32768 as 16384, while 480 passes unchanged and a
		// missing value gives 256. Of the sample rates, 48000 is kept, while 44000, a non-numeric
		// value and a missing one all give 0.
		audioProperties("192", "48000");
		assertEquals(256, activity.getAudioSystemParameterFramesPerBuffer());
		assertEquals(48000, activity.getAudioSystemParameterSamplingRate());
		audioProperties("32768", "44000");
		assertEquals(16384, activity.getAudioSystemParameterFramesPerBuffer());
		assertEquals(0, activity.getAudioSystemParameterSamplingRate());
		audioProperties("480", "fast");
		assertEquals(480, activity.getAudioSystemParameterFramesPerBuffer());
		assertEquals(0, activity.getAudioSystemParameterSamplingRate());
		audioProperties(null, null);
		assertEquals(256, activity.getAudioSystemParameterFramesPerBuffer());
		assertEquals(0, activity.getAudioSystemParameterSamplingRate());
	}
}
