package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.generic.SupplementView;
import com.melvarex.mozzo.server.ContentStoreServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class DownloadTest {
	private ContentStoreServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	private static int pages(File mz) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(mz));
		int n = in.readInt();
		in.close();
		return n;
	}

	@Test
	public void progressShowsAndCancelLeavesNothing() throws Exception {
		server = AppHost.startServer(a -> { });
		server.chunkDelayMillis = 60;
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		controller.library.freeButton.performClick();
		MozzoIssue free = controller.contentStore.firstFree;
		controller.store.button.performClick();
		AppHost.idleUntil("progress in the popup", 10000, () -> controller.downloadPopup != null && controller.downloadPopup.progressBarGeneral.percent > 0);
		assertTrue(controller.downloadPopup.progressBarGeneral.percent < 1);
		AppHost.draw(activity);
		assertEquals(GenericConsts.DOWNLOADING_TEXT, controller.store.button.getText().toString());

		AppHost.click(controller.downloadPopup, GenericConsts.CANCEL_TEXT);
		assertNull(controller.downloadPopup);
		AppHost.idleUntil("the download stopped", 10000, () -> { try { return !controller.remoteService.isDownloading(free.contentId); } catch (Exception e) { return false; } });
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".tmp").exists());
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".mz").exists());
		assertFalse(controller.contentStore.libraryIssues.contains(free));
	}

	@Test
	public void readFetchesAgainOnlyTheFileThatChanged() throws Exception {
		server = AppHost.startServer(a -> { });
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		MozzoIssue free = LibraryTest.downloadFreeIssue(activity);
		assertEquals(8, pages(MozzoFileProxy.getFile(free.contentId + ".mz")));

		// On the server: a new .mz, and a zip rewritten under its old date
		File mz = new File(AppHost.dataDir, "files/" + free.contentId + ".mz");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(mz));
		out.writeInt(12);
		out.write(new byte[3000]);
		out.close();
		mz.setLastModified(System.currentTimeMillis() + 5000);
		File zip = new File(AppHost.dataDir, "files/" + free.contentId + "_1.zip");
		long zipDate = zip.lastModified();
		Files.copy(new File(AppHost.dataDir, "files/DEMO-2026-11_1.zip").toPath(), zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		zip.setLastModified(zipDate);

		AppHost.draw(activity);
		controller.store.button.performClick();
		AppHost.idleUntil("the new .mz", 15000, () -> { try { return pages(MozzoFileProxy.getFile(free.contentId + ".mz")) == 12 && !controller.remoteService.isDownloading(free.contentId); } catch (Exception e) { return false; } });
		String published = new String(Files.readAllBytes(MozzoFileProxy.getFile(free.contentId + "/published.json").toPath()));
		assertTrue(published, published.contains(free.contentId));
	}

	@Test
	public void anIssueTheServerLacksLeavesNothingBehind() throws Exception {
		server = AppHost.startServer(a -> { });
		new File(AppHost.dataDir, "files/DEMO-2026-10.mz").delete();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		controller.library.freeButton.performClick();
		MozzoIssue free = controller.contentStore.firstFree;
		controller.store.button.performClick();
		AppHost.idleUntil("the download popup", 10000, () -> controller.downloadPopup != null);
		AppHost.idleUntil("the download over", 10000, () -> { try { return !controller.remoteService.isDownloading(free.contentId) && !free.downloading; } catch (Exception e) { return false; } });
		// The popup stays until the user closes it
		AppHost.click(controller.downloadPopup, GenericConsts.CLOSE_TEXT);
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".tmp").exists());
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".mz").exists());
		assertFalse(controller.contentStore.libraryIssues.contains(free));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void supplementsAreListedAndATapDownloadsOne() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		controller.library.freeButton.performClick();
		AppHost.draw(activity);
		AppHost.click(controller.store, "1 " + GenericConsts.SUPPL + " ");
		SupplementView supplements = controller.supplementView;
		assertNotNull(supplements);
		AppHost.draw(activity);

		Field rects = SupplementView.class.getDeclaredField("rects");
		rects.setAccessible(true);
		Map.Entry<MozzoIssue, RectF> entry = ((Map<MozzoIssue, RectF>) rects.get(supplements)).entrySet().iterator().next();
		MozzoIssue supplement = entry.getKey();
		assertEquals("DEMO-SUP-10", supplement.contentId);
		controller.onSingleTap(entry.getValue().centerX(), entry.getValue().centerY());
		AppHost.idleUntil("the supplement on the device", 15000, () -> supplement.isOnHDAndUpToDate(activity) && controller.downloadPopup == null);

		controller.onSingleTap(1, 1);
		assertNull(controller.supplementView);
	}
}
