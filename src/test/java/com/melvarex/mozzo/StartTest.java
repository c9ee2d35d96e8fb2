package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
	public void launcherLoadsParametersAndOpensTheLibrary() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		AppHost.bindDownloadService();
		MagLibrary library = AppHost.follow(launcher, 10000);
		assertEquals(server.getBaseUrl() + "/contents/", GenericConsts.DOMAIN);
		assertEquals("Issues", GenericConsts.PERIODICS);
		assertTrue(launcher.isFinishing());
		AppHost.idleUntil("the store", 10000, () -> library.controller.contentStore.ready && !library.controller.contentStore.storeIssues.isEmpty());
	}
}
