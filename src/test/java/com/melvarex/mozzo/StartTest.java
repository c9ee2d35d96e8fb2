/*
 * Tests of the Launcher's start-up against the local content-store server. Some tests edit the
 * parameters the server serves through the lambda given to startServer. Each test checks which
 * activity the launcher starts next and what it loaded into GenericConsts. The paths covered are a
 * normal start, a start from cached or absent parameters, an FCAd interstitial, and SAS settings.
 * tearDown stops whichever server the test started last.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericAd;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ContentStoreServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void launcherLoadsParametersAndOpensTheLibrary() throws Exception {
		server = AppHost.startServer();
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		AppHost.bindDownloadService();
		MagLibrary library = AppHost.follow(launcher, 10000);
		// DOMAIN is built from the served parameters, so it follows the local server's base URL
		// plus /contents/.
		assertEquals(server.getBaseUrl() + "/contents/", GenericConsts.DOMAIN);
		assertEquals("Issues", GenericConsts.PERIODICS);
		// The launcher finishes once it has handed over to the library.
		assertTrue(launcher.isFinishing());
		AppHost.idleUntil("the store", 10000, () -> library.controller.contentStore.ready && !library.controller.contentStore.storeIssues.isEmpty());
	}

	@Test
	public void serverDownStartsOnceFromTheCachedParameters() throws Exception {
		// numberDelayBeforePopup is served with 7 on the first start only; the server is then
		// stopped.
		server = AppHost.startServer(a -> a.getJSONObject("params").put("numberDelayBeforePopup", 7));
		Launcher first = Robolectric.buildActivity(Launcher.class).setup().get();
		AppHost.nextStarted(first, 10000);
		server.stop();
		// The setting is reset to 0, so the 7 asserted below can only come from parameters the
		// first start cached.
		GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP = 0;

		Launcher second = Robolectric.buildActivity(Launcher.class).setup().get();
		Intent next = AppHost.nextStarted(second, 10000);
		assertEquals(MagLibrary.class.getName(), next.getComponent().getClassName());
		assertEquals(7, GenericConsts.NUMBER_OF_APP_RESTARTS_BEFORE_POPUP);
		// Robolectric's getNextStartedActivity takes intents off a queue. An empty queue after 2.5
		// s and a drain means the library was started just once.
		Thread.sleep(2500);
		AppHost.idle();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void noParametersAtAllStillOpensTheLibrary() throws Exception {
		server = AppHost.startServer();
		// The server is up only long enough to be stopped, so the launcher gets no answer and must
		// still open the library.
		server.stop();
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		assertEquals(MagLibrary.class.getName(), AppHost.nextStarted(launcher, 10000).getComponent().getClassName());
	}

	@Test
	public void fcAdIsShownThenTheLibraryAndItsPeriodIsFree() throws Exception {
		server = AppHost.startServer(a -> a.getJSONObject("params").put("AdInterstitialSystem_Android", "FCAd").put("FCAdID_Android", "AD-FREE-NOV"));
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// With a known FCAd id, the ad activity comes before the library, and it sets the
		// interstitial flag.
		GenericAd ad = AppHost.follow(launcher, 10000);
		assertTrue(GenericAd.IS_CONTENT_DELIVRED_BY_INTERSTITIAL);
		((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		AppHost.bindDownloadService();
		MagLibrary library = AppHost.follow(ad, 5000);
		AppHost.idleUntil("the store", 10000, () -> library.controller.contentStore.ready);
		// Only DEMO-2026-11 and DEMO-2026-12 are checked: the ad makes the first free and leaves
		// the second at 3.99. If neither id is listed, nothing is asserted.
		for (MozzoIssue issue : library.controller.contentStore.storeIssues) {
			if (issue.contentId.equals("DEMO-2026-11"))
				assertEquals(0f, issue.price, 0);
			if (issue.contentId.equals("DEMO-2026-12"))
				assertEquals(3.99f, issue.price, 0.001);
		}
	}

	@Test
	public void unknownAdOpensTheLibrary() throws Exception {
		// An ad id the server does not know skips the ad and goes straight to the library.
		server = AppHost.startServer(a -> a.getJSONObject("params").put("AdInterstitialSystem_Android", "FCAd").put("FCAdID_Android", "NO-SUCH-AD"));
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		assertEquals(MagLibrary.class.getName(), AppHost.nextStarted(launcher, 10000).getComponent().getClassName());
	}

	@Test
	public void sasInterstitialClosedFailedOrMisconfiguredOpensTheLibrary() throws Exception {
		// Three SAS set-ups are tried in turn, each on a fresh server: all keys, a site id of 0,
		// then a missing format id. The library must open every time.
		server = AppHost.startServer(a -> a.getJSONObject("params").put("AdInterstitialSystem_Android", "SAS").put("SASSiteID_Android", 42)
				.put("SASFormatID_Android", 7).put("SASPageID_Android", "home"));
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		assertEquals(MagLibrary.class.getName(), AppHost.nextStarted(launcher, 10000).getComponent().getClassName());
		server.stop();

		server = AppHost.startServer(a -> a.getJSONObject("params").put("AdInterstitialSystem_Android", "SAS").put("SASSiteID_Android", 0)
				.put("SASFormatID_Android", 7).put("SASPageID_Android", "home"));
		launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		assertEquals(MagLibrary.class.getName(), AppHost.nextStarted(launcher, 10000).getComponent().getClassName());
		server.stop();

		// A SAS key missing: no ad
		server = AppHost.startServer(a -> a.getJSONObject("params").put("AdInterstitialSystem_Android", "SAS").put("SASSiteID_Android", 42)
				.put("SASPageID_Android", "home").remove("SASFormatID_Android"));
		launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		assertEquals(MagLibrary.class.getName(), AppHost.nextStarted(launcher, 10000).getComponent().getClassName());
	}
}
