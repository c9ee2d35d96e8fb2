package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;
import com.melvarex.mozzo.service.googlebilling.IabHelper;
import com.melvarex.mozzo.service.googlebilling.Purchase;
import com.melvarex.mozzo.utils.MozzoUID;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PurchaseTest {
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
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/FCContentStore/Android/fetchAppContents.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("AppID=com.melvarex.mozzo.demo&AndroidID=" + MozzoUID.get(org.robolectric.RuntimeEnvironment.getApplication(), 0)).getBytes());
		InputStream in = c.getInputStream();
		JSONArray issues = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		for (int i = 0; i < issues.length(); i++)
			if (issues.getJSONObject(i).getString("ContentID").equals(contentId))
				return issues.getJSONObject(i).getString("Owned");
		return null;
	}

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
		Thread.sleep(300);
		AppHost.idle();
		assertFalse(issue.owned);
		assertFalse(issue.downloading);
		AppHost.draw(activity);
		assertEquals(GenericConsts.BUY_TEXT, controller.store.button.getText().toString());
		assertEquals("0", ownedOnServer(issue.contentId));
	}

	@Test
	public void googlePurchaseRecordedValidatedAndDownloaded() throws Exception {
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		MozzoIssue issue = current(controller);
		IabHelper.grantPurchase(new Purchase(issue.productId, "GPA.1234", "token-1"));
		controller.store.button.performClick();
		AppHost.idleUntil("the bought issue on the device", 15000, () -> issue.isOnHDAndUpToDate(activity));
		AppHost.idleUntil("the server's record", 5000, () -> { try { return "1".equals(ownedOnServer(issue.contentId)); } catch (Exception e) { return false; } });
		assertFalse(issue.paymentInProgress);
	}

	@Test
	public void payPalResultRecordsThePurchaseAndDownloads() throws Exception {
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		MozzoIssue issue = current(controller);
		controller.store.button.performClick();
		AppHost.idle();
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", "AP-42"));
		AppHost.idleUntil("the bought issue on the device", 15000, () -> issue.isOnHDAndUpToDate(activity));
		assertEquals("1", ownedOnServer(issue.contentId));

		activity.onActivityResult(1, 2, new Intent().putExtra("com.paypal.android.ERROR_MESSAGE", "Card refused"));
		AppHost.idle();
		assertEquals("Card refused", AppHost.lastDialogMessage());
	}

	@Test
	public void amazonPurchaseValidatedMarksTheIssueOwned() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		GenericConsts.ACTIVATE_GGL = false;
		GenericConsts.ACTIVATE_AMAZON = true;
		AppHost.bindDownloadService();
		MagLibrary activity = AppHost.follow(launcher, 15000);
		LibraryController controller = activity.controller;
		AppHost.idleUntil("the store", 15000, () -> controller.contentStore.ready);
		MozzoIssue issue = current(controller);

		controller.store.button.performClick();
		AppHost.idle();
		Thread.sleep(300);
		AppHost.idle();
		assertFalse(issue.owned);

		PurchasingManager.grantPurchase(issue.productId);
		controller.store.button.performClick();
		AppHost.idleUntil("the purchase validated", 10000, () -> issue.owned);
		assertEquals("1", ownedOnServer(issue.contentId));
	}
}
