/*
 * Robolectric tests of the main library screen against a local content store server: store
 * browsing by buttons and swipes, free downloads, deletion through the shelf's trash, offline
 * start, error and info dialogs, the rating prompt and the small-screen warning. Each test starts
 * the server, then the library through AppHost, and waits with idleUntil for background work.
 * Native graphics mode lets AppHost.draw and the coordinate-based taps work on laid-out views.
 * downloadFreeIssue is a shared step that both prepares and checks a shelf with one issue.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.Library;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class LibraryTest {
	/**
	 * Every test assigns this first, since tearDown stops it unconditionally.
	 */
	private ContentStoreServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/** The free issue, downloaded through the store's free-issue and DOWNLOAD buttons. */
	static MozzoIssue downloadFreeIssue(MagLibrary activity) {
		// freeButton moves the store to its first free issue, whose button must then read
		// DOWNLOAD. The wait ends only when the issue is on the shelf and the download popup has
		// closed, so callers get a fully finished download.
		LibraryController controller = activity.controller;
		controller.library.freeButton.performClick();
		AppHost.draw(activity);
		assertEquals(GenericConsts.DOWNLOAD_TEXT, controller.store.button.getText().toString());
		MozzoIssue free = controller.contentStore.firstFree;
		controller.store.button.performClick();
		AppHost.idleUntil("the issue on the shelf", 15000, () -> controller.contentStore.libraryIssues.contains(free) && controller.downloadPopup == null);
		return free;
	}

	@Test
	public void freeIssueDownloadsOntoTheShelfAndReadsRead() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		ContentStore store = controller.contentStore;
		// At launch the store shows its last issue, a paid one, so the button reads BUY.
		assertEquals("DEMO-W49", store.storeIssues.get(store.storeIssues.size() - 1).contentId);
		assertEquals(GenericConsts.BUY_TEXT, controller.store.button.getText().toString());

		MozzoIssue free = downloadFreeIssue(activity);
		assertEquals("DEMO-2026-10", free.contentId);
		// The issue's published.json must exist with content after the download.
		assertTrue(MozzoFileProxy.getFile("DEMO-2026-10/published.json").length() > 0);
		AppHost.draw(activity);
		// Once the issue is on the shelf, the same button reads READ.
		assertEquals(GenericConsts.READ_TEXT, controller.store.button.getText().toString());
	}

	@Test
	public void swipesMoveBetweenIssuesAndATapOnTheCoverOpensOne() throws Exception {
		// The customizer is empty, so the server keeps its defaults.
		server = AppHost.startServer(a -> { });
		// The server lacks the cover fetched first; the others still come
		new java.io.File(AppHost.dataDir, "files/DEMO-SUP-10.png").delete();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		// coverToDownload is null before the queue is built and empty once each cover has been
		// tried, the missing one included.
		AppHost.idleUntil("the covers", 10000, () -> controller.contentStore.coverToDownload != null && controller.contentStore.coverToDownload.isEmpty());
		assertTrue(MozzoFileProxy.getFile("DEMO-W49.png").length() > 0);
		controller.library.freeButton.performClick();
		int[] at = new int[2];
		controller.store.getLocationOnScreen(at);
		// y is the vertical centre of the store view and middle its horizontal centre, both in
		// screen coordinates.
		float y = at[1] + controller.store.getHeight() / 2f, middle = at[0] + controller.store.getWidth() / 2f;

		// A 200-pixel leftward drag through the centre leaves the free issue for a paid one (BUY);
		// the opposite drag comes back to DOWNLOAD.
		AppHost.drag(activity, middle + 100, middle - 100, y);
		AppHost.animate(activity);
		AppHost.draw(activity);
		assertEquals(GenericConsts.BUY_TEXT, controller.store.button.getText().toString());
		AppHost.drag(activity, middle - 100, middle + 100, y);
		AppHost.animate(activity);
		AppHost.draw(activity);
		assertEquals(GenericConsts.DOWNLOAD_TEXT, controller.store.button.getText().toString());

		// A tap on the cover of the free issue starts its download, just as its DOWNLOAD button
		// does.
		AppHost.tap(activity, middle, y);
		MozzoIssue free = controller.contentStore.firstFree;
		AppHost.idleUntil("the tapped issue on the shelf", 15000, () -> controller.contentStore.libraryIssues.contains(free));
	}

	@Test
	public void specialsButtonShowsTheSpecials() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		controller.store.specialButton.performClick();
		// The specials button switches normalIssues off and shows the two specials the server
		// lists; the library button switches it back.
		assertFalse(controller.store.normalIssues);
		assertEquals(2, controller.contentStore.storeIssuesSpecial.size());
		AppHost.draw(activity);
		assertEquals(GenericConsts.BUY_TEXT, controller.store.button.getText().toString());
		controller.store.libraryButton.performClick();
		assertTrue(controller.store.normalIssues);
	}

	@Test
	public void offlineShowsOneDialogAndTheStoreHoldsTheDevicesIssues() throws Exception {
		server = AppHost.startServer();
		// The first launch, with the server up, leaves one downloaded issue on the device.
		downloadFreeIssue(AppHost.startLibrary());
		server.stop();
		// The reset makes the count below cover only the offline launch.
		ShadowAlertDialog.reset();

		MagLibrary activity = AppHost.startLibrary();
		ContentStore store = activity.controller.contentStore;
		// Offline, the store lists only the issue already on the device, and exactly one
		// no-network dialog appears.
		assertEquals(1, store.storeIssues.size());
		assertEquals("DEMO-2026-10", store.storeIssues.get(0).contentId);
		assertEquals(activity.getString(R.string.error_no_network), AppHost.lastDialogMessage());
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void unreadableAppInfosAndAssociatedAppsStillLeadToTheStore() throws Exception {
		// EditorSubscription is removed and associatedApps becomes an object; the store still
		// fills, with no editor subscription and null associated apps.
		server = AppHost.startServer(a -> {
			a.getJSONObject("infos").remove("EditorSubscription");
			a.put("associatedApps", new org.json.JSONObject());
		});
		ContentStore store = AppHost.startLibrary().controller.contentStore;
		assertFalse(store.storeIssues.isEmpty());
		assertFalse(store.hasEditorSubscription);
		assertNull(store.associatedApplications);
	}

	@Test
	public void aFailingStoreIsAskedAgainOnlyAfterAPause() throws Exception {
		server = AppHost.startServer();
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// Every request gets a 500 with an empty body, and each request is recorded in asked.
		HttpServer failing = AppHost.answering(500, "", asked);
		// The preference is written before Launcher starts, so the first store requests go to the
		// failing host.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putString("ContentStoreHost", AppHost.url(failing)).commit();
		try {
			Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
			AppHost.bindDownloadService();
			MagLibrary activity = AppHost.follow(launcher, 10000);
			AppHost.idleUntil("the error dialog", 5000, () -> activity.getString(R.string.error_no_network).equals(AppHost.lastDialogMessage()));
			// After the error, two seconds pass with the main looper run; exactly one
			// fetchAppInfos request means no retry came in that window.
			Thread.sleep(2000);
			AppHost.idle();
			int infos = 0;
			// toArray takes a snapshot, so handler threads adding requests can't disturb the loop.
			for (String request : asked.toArray(new String[0]))
				if (request.contains("fetchAppInfos.php"))
					infos++;
			assertEquals(1, infos);
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void aDeviceWithoutCountryIsAskedForOneOnceAndTheStoreStillDraws() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		java.util.Locale device = java.util.Locale.getDefault();
		// A French locale with no country makes the app ask for one. After two draws the dialog
		// has appeared once, and the store still shows BUY.
		java.util.Locale.setDefault(new java.util.Locale("fr"));
		ShadowAlertDialog.reset();
		try {
			AppHost.draw(activity);
			AppHost.draw(activity);
			assertEquals(GenericConsts.BUY_TEXT, activity.controller.store.button.getText().toString());
			assertEquals(GenericConsts.LOCALE_MESSAGE, AppHost.lastDialogMessage());
			assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		} finally {
			// The device locale is restored even when an assertion fails, so later tests keep it.
			java.util.Locale.setDefault(device);
		}
	}

	@Test
	public void httpErrorsPickTheirDialog() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		org.apache.http.message.BasicHttpResponse forbidden = new org.apache.http.message.BasicHttpResponse(
				new org.apache.http.ProtocolVersion("HTTP", 1, 1), 403, "Forbidden");
		ShadowAlertDialog.reset();
		// A 403 response built by hand is passed directly, with no real request, and picks the
		// error_403 dialog.
		activity.controller.contentStore.networkError(null, false, forbidden, activity, false);
		AppHost.idle();
		assertEquals(activity.getString(R.string.error_403), AppHost.lastDialogMessage());
	}

	/**
	 * getDeclaredField searches only the object's own class, not its superclasses, and the field
	 * must be an int.
	 */
	private static int field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	/** A finger's tap on the middle of the trash as drawn on the tab at the bottom right of the first cover on the shelf. */
	private static void tapTrash(MagLibrary activity) throws Exception {
		Library shelf = activity.controller.library;
		int[] at = new int[2];
		shelf.getLocationOnScreen(at);
		// The page container takes the bottom part of the shelf, and the page is centred in it
		// vertically. Example: with shelf height 700, container 350 and pageHeight 300, bottom =
		// at[1] + 700 - 350 + 25 + 300 = at[1] + 675.
		int container = (int) (shelf.getHeight() * GenericConsts.PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT);
		// The first cover's right edge lies one inter-page gap plus one page width from the
		// shelf's left.
		int right = at[0] + field(shelf, "interPage") + field(shelf, "pageWidth");
		int bottom = at[1] + shelf.getHeight() - container + ((container - field(shelf, "pageHeight")) >> 1) + field(shelf, "pageHeight");
		// From the cover's bottom-right corner, it steps back by trashX and trashY, forward by the
		// tab borders, then half the trash size to its centre.
		AppHost.tap(activity, right - field(shelf, "trashX") + field(shelf, "languetteXBorder") + field(shelf, "trashWidth") / 2,
				bottom - field(shelf, "trashY") + field(shelf, "languetteYBorder") + field(shelf, "trashHeight") / 2);
	}

	@Test
	public void trashDeletesTheIssueFromTheShelfAndCancelKeepsIt() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		MozzoIssue issue = downloadFreeIssue(activity);
		AppHost.draw(activity);

		tapTrash(activity);
		assertNotNull(controller.deletePopup);
		// A tap on the store button while the delete popup is open must leave the popup in place.
		AppHost.tap(activity, controller.store.button);
		assertNotNull(controller.deletePopup);
		AppHost.tap(activity, AppHost.find(controller.deletePopup, GenericConsts.CANCEL_TEXT));
		assertNull(controller.deletePopup);
		assertTrue(controller.contentStore.libraryIssues.contains(issue));
		// Cancel keeps the issue and starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		tapTrash(activity);
		AppHost.draw(activity);
		AppHost.tap(activity, AppHost.find(controller.deletePopup, GenericConsts.OK_TEXT));
		assertNull(controller.deletePopup);
		assertFalse(controller.contentStore.libraryIssues.contains(issue));
		assertFalse(MozzoFileProxy.getFile("DEMO-2026-10.mz").exists());
		// OK removes the file and the issue's row in FCCS_FileInfos.
		assertNull(MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[] { "MZDate" }, "ContentID = 'DEMO-2026-10'", null, null, null, null, true));
		// The pause gives any background download time to start, so the checks show that none was
		// restarted after the delete.
		Thread.sleep(300);
		AppHost.idle();
		assertNull(controller.downloadPopup);
		assertFalse(controller.remoteService.isDownloading(issue.contentId));
		AppHost.draw(activity);
		assertEquals(GenericConsts.DOWNLOAD_TEXT, controller.store.button.getText().toString());
	}

	@Test
	public void infoPopupListsTheAssociatedAppsWithPicturesAndCloses() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		AppHost.tap(activity, controller.library.freeButton);
		// freeButton first puts the store on the free issue, then info opens the popup over it.
		AppHost.tap(activity, controller.store.info);
		assertNotNull(controller.infoPopup);
		// With the popup open, the store button beneath it starts no download.
		AppHost.tap(activity, controller.store.button);
		assertNull(controller.downloadPopup);
		assertFalse(controller.contentStore.firstFree.downloading);
		String picture = controller.contentStore.associatedApplications.getJSONObject(0).getString("picture");
		// Each round draws the screen while waiting until the bitmap manager returns the first
		// associated app's picture.
		AppHost.idleUntil("the first app's picture", 5000, () -> AppHost.draw(activity)
				|| MozzoBitmapManager.instance.getBitmapFromURLAsync(picture, b -> { }) != null);
		assertNotNull(controller.infoPopup);

		android.view.View list = controller.infoPopup.getChildAt(2);
		Field textHeight = list.getClass().getDeclaredField("textHeight");
		textHeight.setAccessible(true);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		// The tap lands below the list's title text, by textHeight plus 12 plus a tenth of the
		// width, on the first app, which opens its site URL.
		AppHost.tap(activity, at[0] + list.getWidth() / 2, at[1] + textHeight.getFloat(list) + 12 + list.getWidth() / 10);
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.getBaseUrl() + "/forms/sport.html", site.getDataString());

		// The popup's second child closes it, and so does a tap at 240,700, outside the popup.
		AppHost.tap(activity, controller.infoPopup.getChildAt(1));
		assertNull(controller.infoPopup);
		AppHost.tap(activity, controller.store.info);
		AppHost.tap(activity, 240, 700);
		assertNull(controller.infoPopup);
	}

	@Test
	public void ratingPromptShowsAtTheSetResumeAndLaterStartsTheCountAgain() throws Exception {
		// With numberDelayBeforePopup at 3, the prompt appears on the second pause-resume cycle
		// after launch.
		server = AppHost.startServer(a -> a.getJSONObject("params").put("numberDelayBeforePopup", 3));
		AppHost.startLibrary();
		ShadowAlertDialog.reset();
		AppHost.libraryController.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppHost.libraryController.pause().resume();
		AlertDialog vote = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(GenericConsts.VOTE_MESSAGE, String.valueOf(shadowOf(vote).getMessage()));

		// The neutral answer makes the prompt come back on the third cycle after it.
		vote.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		ShadowAlertDialog.reset();
		AppHost.libraryController.pause().resume();
		AppHost.libraryController.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppHost.libraryController.pause().resume();
		vote = ShadowAlertDialog.getLatestAlertDialog();
		// After the negative answer, four more cycles bring no prompt.
		vote.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		ShadowAlertDialog.reset();
		for (int i = 0; i < 4; i++)
			AppHost.libraryController.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void smallScreenWarnsOnTheFirstLaunchOnly() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		assertEquals(activity.getString(R.string.resolution_warning), AppHost.lastDialogMessage());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MagLibrary.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
