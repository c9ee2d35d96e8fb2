/*
 * Robolectric tests that drive the kiosk login dialog, the kiosk activity and its shelves against
 * a local content store server. Each test starts the server first, then the library, and acts
 * through real view clicks. Where work runs off the main thread, a test waits with
 * AppHost.idleUntil and a time limit. The static helpers login, child and issueOf are also called
 * from PurchaseTest. Some tests point static GenericConsts fields at other values for the rest of
 * the test.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.KiosqueActivity;
import com.melvarex.mozzo.generic.KiosqueHeader;
import com.melvarex.mozzo.generic.KiosqueLibrary;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class KiosqueTest {
	/**
	 * Every test must assign this before anything can fail, since tearDown calls stop on it
	 * unconditionally.
	 */
	private ContentStoreServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Opens the login dialog from the library header, fills both fields and presses connect, then
	 * returns without waiting for any answer. It takes the dialog from
	 * ShadowDialog.getLatestDialog, so the header click must show the dialog synchronously. The
	 * dialog is returned still open, and a caller may dismiss it.
	 */
	static Dialog login(MagLibrary library, String login, String password) {
		library.controller.header.kiosqueLogin.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.sub_login_field)).setText(login);
		((EditText) dialog.findViewById(R.id.sub_pwd_field)).setText(password);
		dialog.findViewById(R.id.sub_connect_button).performClick();
		return dialog;
	}

	/**
	 * Unlike a recursive search, this looks only at direct children and returns the first one of
	 * the class, or null if there is none; the cast is guarded by isInstance.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T child(ViewGroup parent, Class<T> cls) {
		for (int i = 0; i < parent.getChildCount(); i++)
			if (cls.isInstance(parent.getChildAt(i)))
				return (T) parent.getChildAt(i);
		return null;
	}

	@Test
	public void kioskLoginOpensTheKiosksAndOfflineTheStoredOnes() throws Exception {
		server = AppHost.startServer();
		MagLibrary library = AppHost.startLibrary();

		// Empty credentials are rejected locally with the missing-field message.
		login(library, "", "");
		AppHost.idle();
		assertEquals(library.getString(R.string.missing_subfield), AppHost.lastDialogMessage());

		// A refusal, from a host that shows what it is sent
		Settings.Secure.putString(library.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// The HttpServer handler threads append to this list while the test thread reads it, hence
		// the synchronized wrapper.
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// A 200 answer whose status is "0" must surface as the login error dialog, not as a
		// network error.
		HttpServer refusing = AppHost.answering(200, "{\"status\": \"0\"}", asked);
		// The static service URL is pointed at the refusing host and is restored at the main
		// server before the next login.
		GenericConsts.KIOSQUELOGINSERVICE = AppHost.url(refusing) + "/services/kiosque/loginToKiosque.php";
		login(library, "club", "wrong").dismiss();
		AppHost.idleUntil("the login error", 5000, () -> GenericConsts.RES_STRING_LOGIN_ERROR.equals(AppHost.lastDialogMessage()));
		refusing.stop(0);
		// The request string is the assertion message, so a failure shows what was sent; the udid
		// must be the ANDROID_ID set above.
		assertTrue(asked.get(0), asked.get(0).contains("&udid=device-1"));
		GenericConsts.KIOSQUELOGINSERVICE = server.getBaseUrl() + "/services/kiosque/loginToKiosque.php";

		login(library, "club", "kiosk");
		// Good credentials start KiosqueActivity carrying the server's kiosk list as JSON in the
		// KIOSQUES extra, here with two app ids.
		Intent kiosks = AppHost.nextStarted(library, 5000);
		assertEquals(KiosqueActivity.class.getName(), kiosks.getComponent().getClassName());
		JSONObject json = new JSONObject(kiosks.getStringExtra("KIOSQUES"));
		assertEquals(2, json.getJSONArray("appid").length());
		assertEquals("club", library.getSharedPreferences(GenericConsts.APP_ID, 0).getString("LAST_KIOSQUE_LOGIN", ""));
		// The password is checked only to differ from the typed text, not for any particular
		// stored form.
		assertNotEquals("kiosk", library.getSharedPreferences(GenericConsts.APP_ID, 0).getString("LAST_KIOSQUE_PWD", ""));

		// With no active network, "club", already logged in once, is answered from what was stored
		// and gets the same JSON. "solo" has no stored answer, so it gets the no-network dialog
		// and nothing is started.
		shadowOf((ConnectivityManager) library.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(library, "club", "kiosk");
		assertEquals(json.toString(), AppHost.nextStarted(library, 5000).getStringExtra("KIOSQUES"));
		login(library, "solo", "kiosk");
		AppHost.idle();
		assertEquals(library.getString(R.string.error_no_network), AppHost.lastDialogMessage());
		assertNull(shadowOf(library).getNextStartedActivity());
	}

	@Test
	public void anonymousKioskLaunchedAtStartReplacesTheLibrary() throws Exception {
		// With both params set to "1", the library forwards straight to the kiosks and finishes
		// itself, without waiting for a login.
		server = AppHost.startServer(a -> a.getJSONObject("params").put("ANONYMOUS_LOGIN_FOR_KIOSQUE", "1").put("LAUNCH_KIOSQUE_AT_START", "1"));
		MagLibrary library = AppHost.startLibrary();
		Intent kiosks = AppHost.nextStarted(library, 5000);
		assertEquals("com.melvarex.mozzo.kiosk.sport", new JSONObject(kiosks.getStringExtra("KIOSQUES")).getJSONArray("appid").getJSONObject(0).getString("appidSlave"));
		assertTrue(library.isFinishing());
	}

	@Test
	public void kiosksOpenTheDefaultSwitchDownloadIntoTheirFolderAndDelete() throws Exception {
		server = AppHost.startServer();
		MagLibrary library = AppHost.startLibrary();
		login(library, "club", "kiosk");
		AppHost.bindDownloadService();
		KiosqueActivity activity = AppHost.follow(library, 5000);
		KiosqueLibrary shelves = child(activity.controller, KiosqueLibrary.class);
		KiosqueHeader header = child(activity.controller, KiosqueHeader.class);
		// The shelves fill asynchronously; two buttons mean the default kiosk's issues are laid
		// out.
		AppHost.idleUntil("the default kiosk", 10000, () -> shelves.buttons.size() == 2);
		assertEquals("com.melvarex.mozzo.kiosk.sport", activity.controller.contentStore.appId);
		// The switch button is visible because the login returned two kiosks; the one-kiosk test
		// checks it INVISIBLE.
		assertEquals(View.VISIBLE, header.kiosquesButton.getVisibility());

		header.kiosquesButton.performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ListView kiosks = list.findViewById(R.id.kiosques_list);
		// The list rows are strings, and "Auto" is at 0 or 1, so this assumes exactly two rows.
		int auto = ((String) kiosks.getAdapter().getItem(0)).equals("Auto") ? 0 : 1;
		kiosks.performItemClick(kiosks.getAdapter().getView(auto, null, kiosks), auto, auto);
		// The switch is done only when the app id has changed, the store reports ready and the
		// shelves are rebuilt.
		AppHost.idleUntil("the auto kiosk", 10000, () -> activity.controller.contentStore.appId.equals("com.melvarex.mozzo.kiosk.auto")
				&& activity.controller.contentStore.ready && shelves.buttons.size() == 2);

		// The last free button showing DOWNLOAD wins; if none matches, free stays null and issueOf
		// fails on it.
		Button free = null;
		for (Button b : shelves.buttons)
			if (b.getText().toString().equals(GenericConsts.DOWNLOAD_TEXT) && ((MozzoIssue) issueOf(b)).price == 0)
				free = b;
		MozzoIssue issue = issueOf(free);
		free.performClick();
		// Downloads land in a folder named after the kiosk's app id, not in the shared directory.
		File mz = new File(MozzoConsts.MOZZO_DIR + "/com.melvarex.mozzo.kiosk.auto/" + issue.contentId + ".mz");
		// A null downloadPopup, together with the file, marks the download as finished.
		AppHost.idleUntil("the download in the kiosk's folder", 15000, () -> mz.exists() && activity.controller.downloadPopup == null);

		// The same button, now for a downloaded issue, opens the reader instead.
		free.performClick();
		assertEquals(com.melvarex.mozzo.generic.ReadIssueActivity.class.getName(), AppHost.nextStarted(activity, 5000).getComponent().getClassName());

		// deleteButtons is parallel to buttons, so the same index gives this issue's delete
		// control.
		shelves.deleteButtons.get(shelves.buttons.indexOf(free)).performClick();
		AppHost.click(activity.controller.deletePopup, GenericConsts.OK_TEXT);
		assertFalse(mz.exists());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneKioskOpensAtOnceAndHiddenHomeShowsInfo() throws Exception {
		// HomeButtonDisplay is set to "1" and "solo" has a single kiosk, so the switch button
		// stays INVISIBLE and that kiosk opens directly.
		server = AppHost.startServer(a -> a.getJSONObject("params").put("HomeButtonDisplay", "1"));
		MagLibrary library = AppHost.startLibrary();
		login(library, "solo", "kiosk");
		AppHost.bindDownloadService();
		KiosqueActivity activity = AppHost.follow(library, 5000);
		KiosqueHeader header = child(activity.controller, KiosqueHeader.class);
		assertEquals(View.INVISIBLE, header.kiosquesButton.getVisibility());
		AppHost.idleUntil("the only kiosk", 10000, () -> activity.controller.contentStore.ready);
		assertEquals("com.melvarex.mozzo.kiosk.auto", activity.controller.contentStore.appId);
		// A shelf image the app doesn't give: the shelves draw without it
		GenericConsts.RES_DRAW_SHELF = -1;
		AppHost.draw(activity);

		activity.onBackPressed();
		// Here back does not leave the kiosk screen, unlike in the two-kiosk test.
		assertFalse(activity.isFinishing());
		// The first header child opens an info popup as tall as the whole controller; a tap two
		// pixels in from its bottom-left corner closes it.
		AppHost.tap(activity, header.getChildAt(0));
		assertNotNull(activity.controller.infoPopup);
		assertEquals(activity.controller.getHeight(), activity.controller.infoPopup.getHeight());
		AppHost.tap(activity, 2, activity.controller.getHeight() - 2);
		assertNull(activity.controller.infoPopup);
	}

	/**
	 * Uses getField, so it finds only a public field named issue, inherited ones included. It
	 * throws NoSuchFieldException for a button class without one, and NullPointerException for a
	 * null button.
	 */
	static MozzoIssue issueOf(Button button) throws Exception {
		java.lang.reflect.Field f = button.getClass().getField("issue");
		f.setAccessible(true);
		return (MozzoIssue) f.get(button);
	}
}
