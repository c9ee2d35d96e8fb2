/*
 * Robolectric purchase tests for Google billing, PayPal results and Amazon, each against a content
 * store server started in setUp. A test arranges the billing answer with IabHelper.grantPurchase
 * or PurchasingManager.grantPurchase, taps BUY on the current issue and waits for the issue on the
 * shelf. ownedOnServer then reads back the server's own record for this device. The kiosk test
 * reuses the login and shelf helpers from KiosqueTest.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.KiosqueActivity;
import com.melvarex.mozzo.generic.KiosqueLibrary;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;
import com.melvarex.mozzo.service.googlebilling.IabHelper;
import com.melvarex.mozzo.service.googlebilling.Purchase;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PurchaseTest {
	/**
	 * setUp assigns this before every test, and tearDown stops it.
	 */
	private ContentStoreServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What the server's catalogue says of contentId for this device: its Owned field. */
	private String ownedOnServer(String contentId) throws Exception {
		// The form body holds the demo app id and this device's id, as the app sends them.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/FCContentStore/Android/fetchAppContents.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("AppID=com.melvarex.mozzo.demo&AndroidID=" + MozzoUID.get(org.robolectric.RuntimeEnvironment.getApplication(), 0)).getBytes());
		InputStream in = c.getInputStream();
		// The "\\A" delimiter makes the Scanner return the whole body as one token, parsed as a
		// JSON array.
		JSONArray issues = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		for (int i = 0; i < issues.length(); i++)
			if (issues.getJSONObject(i).getString("ContentID").equals(contentId))
				return issues.getJSONObject(i).getString("Owned");
		// The result is null when the catalogue has no entry for contentId.
		return null;
	}

	/**
	 * The last store issue is the one the store's button acts on at launch, as each BUY check
	 * before a tap confirms.
	 */
	private static MozzoIssue current(LibraryController controller) {
		return controller.contentStore.storeIssues.get(controller.contentStore.storeIssues.size() - 1);
	}

	@Test
	public void googlePurchaseUnpaidLeavesTheIssueToBuy() throws Exception {
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		MozzoIssue issue = current(controller);
		controller.store.button.performClick();
		AppHost.idle();
		// The sleep lets background billing work finish before the last looper run.
		Thread.sleep(300);
		AppHost.idle();
		assertFalse(issue.owned);
		assertFalse(issue.downloading);
		AppHost.draw(activity);
		assertEquals(GenericConsts.BUY_TEXT, controller.store.button.getText().toString());
		// With no purchase granted, nothing changes: not owned, not downloading, still BUY, and
		// "0" on the server.
		assertEquals("0", ownedOnServer(issue.contentId));
	}

	/** BUY on the store's current issue, tapped as a user does. */
	private static void tapBuy(MagLibrary activity) {
		AppHost.draw(activity);
		assertEquals(GenericConsts.BUY_TEXT, activity.controller.store.button.getText().toString());
		AppHost.tap(activity, activity.controller.store.button);
	}

	/** Waits, the screen drawing meanwhile, for the issue on the shelf; the store's button then reads READ. */
	private static void onTheShelf(MagLibrary activity, MozzoIssue issue) {
		AppHost.idleUntil("the bought issue on the shelf", 15000, () -> AppHost.draw(activity) || activity.controller.contentStore.libraryIssues.contains(issue));
		AppHost.draw(activity);
		assertEquals(GenericConsts.READ_TEXT, activity.controller.store.button.getText().toString());
	}

	@Test
	public void googlePurchaseRecordedValidatedAndDownloaded() throws Exception {
		MagLibrary activity = AppHost.startLibrary();
		MozzoIssue issue = current(activity.controller);
		// The purchase is granted before the tap, so the billing flow finds it with its order id
		// and token.
		IabHelper.grantPurchase(new Purchase(issue.productId, "GPA.1234", "token-1"));
		tapBuy(activity);
		onTheShelf(activity, issue);
		// The server record is polled because it may arrive after the download; a failed request
		// simply counts as not yet.
		AppHost.idleUntil("the server's record", 5000, () -> { try { return "1".equals(ownedOnServer(issue.contentId)); } catch (Exception e) { return false; } });
		assertFalse(issue.paymentInProgress);
	}

	@Test
	public void payPalResultRecordsThePurchaseConfirmsItAndDownloads() throws Exception {
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		MozzoIssue issue = current(controller);
		tapBuy(activity);
		// A request code 1 result carrying a PAY_KEY stands for a completed PayPal payment.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", "AP-42"));
		onTheShelf(activity, issue);
		assertEquals("1", ownedOnServer(issue.contentId));
		// Both the controller's wait dialog and any showing ProgressDialog must be gone.
		AppHost.idleUntil("the wait closed", 5000, () -> controller.waitDialog == null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertFalse(issue.paymentInProgress);

		// Result code 2 with ERROR_MESSAGE shows that message as the dialog text.
		activity.onActivityResult(1, 2, new Intent().putExtra("com.paypal.android.ERROR_MESSAGE", "Card refused"));
		AppHost.idle();
		assertEquals("Card refused", AppHost.lastDialogMessage());
	}

	@Test
	public void billingWorksAgainAfterTheLibraryIsLeftAndTheAppStartedAgain() throws Exception {
		AppHost.startLibrary();
		// The first library is destroyed entirely before a new one starts, and billing must still
		// work.
		AppHost.libraryController.pause().stop().destroy();
		MagLibrary activity = AppHost.startLibrary();
		activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
		MozzoIssue issue = current(activity.controller);
		IabHelper.grantPurchase(new Purchase(issue.productId, "GPA.2", "token-2"));
		tapBuy(activity);
		onTheShelf(activity, issue);
	}

	@Test
	public void billingWorksInTheLibraryAfterAKioskVisitAndInTheNextKiosk() throws Exception {
		MagLibrary library = AppHost.startLibrary();
		KiosqueTest.login(library, "club", "kiosk");
		Intent kiosks = AppHost.nextStarted(library, 5000);
		// The kiosk activity is run through its whole life and destroyed before buying in the
		// library.
		Robolectric.buildActivity(KiosqueActivity.class, kiosks).setup().pause().stop().destroy();
		library.onActivityResult(2, Activity.RESULT_CANCELED, null);

		MozzoIssue issue = current(library.controller);
		IabHelper.grantPurchase(new Purchase(issue.productId, "GPA.3", "token-3"));
		tapBuy(library);
		onTheShelf(library, issue);

		AppHost.bindDownloadService();
		// A new kiosk activity is built from the same intent as before.
		KiosqueActivity kiosk = Robolectric.buildActivity(KiosqueActivity.class, kiosks).setup().get();
		KiosqueLibrary shelves = KiosqueTest.child(kiosk.controller, KiosqueLibrary.class);
		Button[] buy = new Button[1];
		AppHost.idleUntil("the default kiosk's BUY", 10000, () -> {
			AppHost.draw(kiosk);
			// The scan holds the list's lock, and the last BUY button found wins.
			synchronized (shelves.buttons) {
				for (Button b : shelves.buttons)
					if (b.getText().toString().equals(GenericConsts.BUY_TEXT))
						buy[0] = b;
			}
			return buy[0] != null;
		});
		MozzoIssue bought = KiosqueTest.issueOf(buy[0]);
		IabHelper.grantPurchase(new Purchase(bought.productId, "GPA.4", "token-4"));
		AppHost.tap(kiosk, buy[0]);
		// A kiosk purchase downloads into the folder named after that kiosk's app id.
		File mz = new File(MozzoConsts.MOZZO_DIR + "/" + kiosk.controller.contentStore.appId + "/" + bought.contentId + ".mz");
		AppHost.idleUntil("the kiosk's issue in its folder", 15000, () -> mz.exists());
	}

	@Test
	public void amazonPurchaseValidatedMarksTheIssueOwned() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// The flags switch billing from Google to Amazon after the Launcher is built and before
		// the library is followed.
		GenericConsts.ACTIVATE_GGL = false;
		GenericConsts.ACTIVATE_AMAZON = true;
		AppHost.bindDownloadService();
		MagLibrary activity = AppHost.follow(launcher, 15000);
		LibraryController controller = activity.controller;
		AppHost.idleUntil("the store", 15000, () -> controller.contentStore.ready);
		MozzoIssue issue = current(controller);

		// Without a granted Amazon purchase, the click leaves the issue unowned.
		controller.store.button.performClick();
		AppHost.idle();
		Thread.sleep(300);
		AppHost.idle();
		assertFalse(issue.owned);

		PurchasingManager.grantPurchase(issue.productId);
		controller.store.button.performClick();
		// After the grant, the same click is validated and the server records the issue as owned.
		AppHost.idleUntil("the purchase validated", 10000, () -> issue.owned);
		assertEquals("1", ownedOnServer(issue.contentId));
	}
}
