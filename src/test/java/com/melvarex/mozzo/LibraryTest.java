package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class LibraryTest {
	private ContentStoreServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void freeIssueDownloadsOntoTheShelfAndReadsRead() throws Exception {
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		ContentStore store = controller.contentStore;
		assertEquals("DEMO-W49", store.storeIssues.get(store.storeIssues.size() - 1).contentId);
		assertEquals(GenericConsts.BUY_TEXT, controller.store.button.getText().toString());

		controller.library.freeButton.performClick();
		AppHost.draw(activity);
		assertEquals(GenericConsts.DOWNLOAD_TEXT, controller.store.button.getText().toString());
		MozzoIssue free = store.firstFree;
		assertEquals("DEMO-2026-10", free.contentId);

		controller.store.button.performClick();
		AppHost.idleUntil("the issue on the shelf", 15000, () -> store.libraryIssues.contains(free) && controller.downloadPopup == null);
		assertTrue(MozzoFileProxy.getFile("DEMO-2026-10/published.json").length() > 0);
		AppHost.draw(activity);
		assertEquals(GenericConsts.READ_TEXT, controller.store.button.getText().toString());
	}
}
