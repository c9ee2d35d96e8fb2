/*
 * Subscription tests against the local content-store server, each starting from the library. They
 * cover an editor login with its refusal, unlocking, download and logout; a questionnaire link;
 * the choice dialog shown when both subscriptions exist; and a web-form subscription that makes
 * the catalogue list a new issue. issue() looks an issue up in both store lists. link() fetches a
 * served page and takes its first link. login() fills and submits the subscription dialog.
 * webView() finds the form's view among all windows.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class SubscriptionTest {
	private ContentStoreServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Regular issues are searched before specials and the first match is returned. Null means the
	 * store does not list the id, which one test asserts.
	 */
	private static MozzoIssue issue(ContentStore store, String contentId) {
		for (MozzoIssue i : store.storeIssues)
			if (i.contentId.equals(contentId))
				return i;
		for (MozzoIssue i : store.storeIssuesSpecial)
			if (i.contentId.equals(contentId))
				return i;
		return null;
	}

	/** The link of the page the server serves at url, as a user taps it. */
	private static String link(String url) throws Exception {
		// The \A delimiter makes next() return the whole stream as one string.
		String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		// Only single-quoted links match: for <a href='ok.html'> it gives ok.html, and a page with
		// double quotes fails the assertTrue.
		Matcher m = Pattern.compile("href='([^']*)'").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	private static Dialog login(LibraryController controller, String login, String password) {
		// The SUBS button opens the login dialog, which is then the latest dialog. The dialog is
		// returned so a test can dismiss it or tick its checkbox.
		AppHost.click(controller.store, GenericConsts.SUBS_TEXT);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.sub_login_field)).setText(login);
		((EditText) dialog.findViewById(R.id.sub_pwd_field)).setText(password);
		dialog.findViewById(R.id.sub_connect_button).performClick();
		return dialog;
	}

	@Test
	public void editorLoginUnlocksWhatTheServerDeliversAndLogsOut() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		ContentStore store = controller.contentStore;

		// Empty fields are refused in the app with missing_subfield, without reaching the server.
		login(controller, "", "");
		AppHost.idle();
		assertEquals(activity.getString(R.string.missing_subfield), AppHost.lastDialogMessage());

		Dialog dialog = login(controller, "reader", "wrong");
		// The refusal text comes from the server; nothing gets unlocked.
		AppHost.idleUntil("the refusal", 5000, () -> "Unknown login or wrong password".equals(AppHost.lastDialogMessage()));
		assertFalse(issue(store, "DEMO-2026-12").subscribed);

		// The refused dialog is closed before a second login opens a new one.
		dialog.dismiss();
		((android.widget.CheckBox) login(controller, "reader", "secret").findViewById(R.id.sub_savepwd_check)).setChecked(true);
		AppHost.idleUntil("the welcome", 5000, () -> AppHost.lastDialogMessage().startsWith("Welcome back"));
		assertTrue(issue(store, "DEMO-2026-12").subscribed); // in the period
		assertTrue(issue(store, "DEMO-2026-11").subscribed); // by its content id
		assertFalse(issue(store, "DEMO-2026-10").subscribed);
		assertFalse(issue(store, "DEMO-HS-1").subscribed); // a special, in the periods, but no specials
		assertEquals("reader", activity.getSharedPreferences(GenericConsts.APP_ID, 0).getString("LAST_SUB_LOGIN", ""));

		AppHost.idle();
		AppHost.draw(activity);
		// Once subscribed, the store button offers DOWNLOAD instead of a purchase; clicking it
		// must bring DEMO-W49 onto the device within 15 s.
		assertEquals(GenericConsts.DOWNLOAD_TEXT, controller.store.button.getText().toString());
		MozzoIssue week = issue(store, "DEMO-W49");
		controller.store.button.performClick();
		AppHost.idleUntil("the subscribed issue on the device", 15000, () -> week.isOnHDAndUpToDate(activity));

		// Logging out clears subscribed on the issues and brings the SUBS button back.
		AppHost.click(controller.store, GenericConsts.SUBSOFF_TEXT);
		assertFalse(issue(store, "DEMO-2026-12").subscribed);
		AppHost.idle();
		assertNotNull(AppHost.find(controller.store, GenericConsts.SUBS_TEXT));
	}

	@Test
	public void questionnaireLinkUnlocksEverything() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		login(controller, "survey", "secret");
		// This login answers with a form shown on top in a WebView, not with a message dialog.
		AppHost.idleUntil("the form", 5000, () -> controller.onTopView != null);
		WebView form = (WebView) controller.onTopView;
		String url = shadowOf(form).getLastLoadedUrl();
		assertEquals(server.getBaseUrl() + "/forms/questionnaire.html", url);
		// True means the app handles the link itself. It unlocks every issue, specials included,
		// and removes the form, so onTopView is null.
		assertTrue(shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, link(url)));
		assertTrue(issue(controller.contentStore, "DEMO-HS-1").subscribed);
		assertTrue(issue(controller.contentStore, "DEMO-W49").subscribed);
		assertEquals(null, controller.onTopView);
	}

	@Test
	public void withBothSubscriptionsTheChoiceComesFirst() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		// Forcing hasAndroidSubscription makes the SUBS button open a choice first; the editor
		// choice then opens the login dialog.
		controller.contentStore.hasAndroidSubscription = true;
		AppHost.click(controller.store, GenericConsts.SUBS_TEXT);
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.sub_editor_choice_button).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertNotNull(login.findViewById(R.id.sub_login_field));
	}

	@Test
	public void webFormSubscriptionSetsTheGroupThatTheCatalogueAnswers() throws Exception {
		server = AppHost.startServer(a -> {
			a.getJSONObject("infos").put("EditorSubscription", "0");
			a.getJSONObject("params").put("URL_SubscriptionType", "{BASE}/forms/subscribe.html").put("SubscriptionType", "1");
		});
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		// The gold issue is not listed before subscribing.
		assertEquals(null, issue(controller.contentStore, "DEMO-GOLD-12"));
		AppHost.click(controller.store, GenericConsts.SUBS_TEXT);
		WebView[] form = new WebView[1];
		// The one-element array lets the lambda keep the view it finds; the wait repeats until the
		// form's window is attached.
		AppHost.idleUntil("the form", 5000, () -> (form[0] = webView()) != null);
		String url = shadowOf(form[0]).getLastLoadedUrl();
		assertEquals(server.getBaseUrl() + "/forms/subscribe.html", url);

		// A page of the form without settings loads in the form
		assertFalse(shadowOf(form[0]).getWebViewClient().shouldOverrideUrlLoading(form[0], server.getBaseUrl() + "/forms/rate.html"));
		// ready is cleared so the wait below needs a fresh catalogue load, which must then list
		// DEMO-GOLD-12.
		controller.contentStore.ready = false;
		assertTrue(shadowOf(form[0]).getWebViewClient().shouldOverrideUrlLoading(form[0], link(url)));
		AppHost.idleUntil("the gold issue", 10000, () -> controller.contentStore.ready && issue(controller.contentStore, "DEMO-GOLD-12") != null);
	}

	private static WebView webView() {
		// The form is looked for in every root view the window manager holds, since its window is
		// not the activity's own.
		Object wm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
		for (View root : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
			View v = root.findViewById(R.id.subscribe_webview);
			if (v != null)
				return (WebView) v;
		}
		return null;
	}
}
