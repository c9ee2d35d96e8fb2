/*
 * End-to-end download flows: AppHost starts the content-store server and launches the app to its
 * library on a 480×800 dp screen with native drawing, so views get real sizes and taps land at
 * real coordinates. Each test picks an issue through the library's buttons, starts or cancels its
 * download, waits with idleUntil on RemoteService and on the issue's flags, and then checks the
 * files MozzoFileProxy holds. Tests that pass an edit, even an empty one, get a temporary copy of
 * the server data, which they may alter through AppHost.dataDir without touching the stub data.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.RectF;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.LibraryController;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.generic.SupplementView;
import com.melvarex.mozzo.server.ContentStoreServer;
import com.melvarex.mozzo.service.RemoteService;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class DownloadTest {
	/**
	 * Assigned by each test; tearDown stops it.
	 */
	private ContentStoreServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the leading big-endian int of a .mz, which these tests take as its page count.
	 */
	private static int pages(File mz) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(mz));
		int n = in.readInt();
		in.close();
		return n;
	}

	@Test
	public void progressShowsAndCancelLeavesNothing() throws Exception {
		// The empty edit only forces a temporary data copy.
		server = AppHost.startServer(a -> { });
		// A delay between the server's chunks, so progress is caught between 0 and 1.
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
		// isDownloading is a service call that may throw; a throw counts as "not yet".
		AppHost.idleUntil("the download stopped", 10000, () -> { try { return !controller.remoteService.isDownloading(free.contentId); } catch (Exception e) { return false; } });
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".tmp").exists());
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".mz").exists());
		assertFalse(controller.contentStore.libraryIssues.contains(free));
	}

	@Test
	public void theButtonReadsDownloadingUntilTheZipIsInToo() throws Exception {
		server = AppHost.startServer(a -> { });
		// A zip of several chunks, sent slowly
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(AppHost.dataDir, "files/DEMO-2026-10_1.zip")));
		// Overwrites the copied zip of the free issue with one holding published.json and a
		// 4,096-byte page.
		zip.putNextEntry(new ZipEntry("published.json"));
		zip.write("{\"ContentID\": \"DEMO-2026-10\"}".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("page1.jpg"));
		byte[] page = new byte[4096];
		// Seeded random bytes barely compress, so the zip spans several chunks.
		new java.util.Random(1).nextBytes(page);
		zip.write(page);
		zip.close();
		server.chunkDelayMillis = 200;
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		AppHost.tap(activity, controller.library.freeButton);
		MozzoIssue free = controller.contentStore.firstFree;
		AppHost.tap(activity, controller.store.button);
		AppHost.idleUntil("the .mz in and the zip coming", 15000, () -> MozzoFileProxy.getFile(free.contentId + ".mz").exists()
				&& MozzoFileProxy.getFile(free.contentId + "_1.tmp").exists());
		AppHost.draw(activity);
		assertEquals(GenericConsts.DOWNLOADING_TEXT, controller.store.button.getText().toString());
		// A start command purges the stale temporary files, not the zip still coming
		AppHost.downloadService.onStartCommand(new Intent(activity, RemoteService.class), 0, 2);
		// The partial zip survives the purge.
		assertTrue(MozzoFileProxy.getFile(free.contentId + "_1.tmp").exists());
		// Once the zip is in, the issue reaches the shelf and the button turns to READ_TEXT.
		AppHost.idleUntil("the issue on the shelf", 15000, () -> controller.contentStore.libraryIssues.contains(free));
		AppHost.draw(activity);
		assertEquals(GenericConsts.READ_TEXT, controller.store.button.getText().toString());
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
		// The new .mz declares 12 pages, followed by 3,000 zero bytes.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(mz));
		out.writeInt(12);
		out.write(new byte[3000]);
		out.close();
		// Dated 5 s ahead, so the server's copy is newer than the one on the device.
		mz.setLastModified(System.currentTimeMillis() + 5000);
		File zip = new File(AppHost.dataDir, "files/" + free.contentId + "_1.zip");
		long zipDate = zip.lastModified();
		Files.copy(new File(AppHost.dataDir, "files/DEMO-2026-11_1.zip").toPath(), zip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Restores the old date, so by date the zip seems unchanged although its content changed.
		zip.setLastModified(zipDate);

		AppHost.draw(activity);
		controller.store.button.performClick();
		AppHost.idleUntil("the new .mz", 15000, () -> { try { return pages(MozzoFileProxy.getFile(free.contentId + ".mz")) == 12 && !controller.remoteService.isDownloading(free.contentId); } catch (Exception e) { return false; } });
		String published = new String(Files.readAllBytes(MozzoFileProxy.getFile(free.contentId + "/published.json").toPath()));
		// The zip is not expected to be fetched again, so the unzipped published.json still names
		// this issue.
		assertTrue(published, published.contains(free.contentId));
	}

	@Test
	public void aFileInfoWithoutANumericLengthStillEndsTheDownload() throws Exception {
		server = AppHost.startServer();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		// A file-info host whose Length is empty and whose Length_1 is "0", standing in for the
		// real one.
		HttpServer info = AppHost.answering(200, "{\"ModificationDate\": \"2026-10-01 08:00:00\", \"Length\": \"\", \"ModificationDate_1\": \"\", \"Length_1\": \"0\"}",
				Collections.synchronizedList(new ArrayList<String>()));
		GenericConsts.FILEINFOURL = AppHost.url(info) + "/mediabox/fileinfo.php";
		try {
			controller.library.freeButton.performClick();
			MozzoIssue free = controller.contentStore.firstFree;
			controller.store.button.performClick();
			// Without the length, the .mz comes all the same
			AppHost.idleUntil("the download over", 10000, () -> { try { return MozzoFileProxy.getFile(free.contentId + ".mz").exists() && !controller.remoteService.isDownloading(free.contentId); } catch (Exception e) { return false; } });
			assertEquals(8, pages(MozzoFileProxy.getFile(free.contentId + ".mz")));
		} finally {
			// Stops the extra host even when an assertion fails.
			info.stop(0);
		}
	}

	@Test
	public void anIssueTheServerLacksLeavesNothingBehind() throws Exception {
		server = AppHost.startServer(a -> { });
		// The temporary copy loses the free issue's .mz, so its download fails.
		new File(AppHost.dataDir, "files/DEMO-2026-10.mz").delete();
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		controller.library.freeButton.performClick();
		MozzoIssue free = controller.contentStore.firstFree;
		controller.store.button.performClick();
		AppHost.idleUntil("the download popup", 10000, () -> controller.downloadPopup != null);
		// Waits until both the service and the issue's own flag show the download as over.
		AppHost.idleUntil("the download over", 10000, () -> { try { return !controller.remoteService.isDownloading(free.contentId) && !free.downloading; } catch (Exception e) { return false; } });
		// The popup stays until the user closes it
		AppHost.click(controller.downloadPopup, GenericConsts.CLOSE_TEXT);
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".tmp").exists());
		assertFalse(MozzoFileProxy.getFile(free.contentId + ".mz").exists());
		assertFalse(controller.contentStore.libraryIssues.contains(free));
	}

	@Test
	@Config(qualifiers = "w480dp-h860dp")
	@SuppressWarnings("unchecked")
	public void supplementsAreListedAndATapDownloadsOne() throws Exception {
		// Two more supplements of the October issue, listed first: DEMO-SUP-10's row then lies over the store's button
		// The audience counter's host never answers
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The audience counter's URL points at a socket that accepts connections but never reads
		// or answers them.
		server = AppHost.startServer(a -> {
			a.getJSONObject("params").put("OJD_URL_ANDROID", "http://127.0.0.1:" + silent.getLocalPort() + "/ojd?site=demo");
			withSupplements(a, "DEMO-SUP-10-A", "DEMO-SUP-10-B");
		});
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		SupplementView supplements = openSupplements(activity, 3);

		MozzoIssue supplement = null;
		RectF row = null;
		// btnRects maps each listed supplement to its button rectangle as drawn.
		for (Map.Entry<MozzoIssue, RectF> e : ((Map<MozzoIssue, RectF>) field(supplements, "btnRects")).entrySet())
			if (e.getKey().contentId.equals("DEMO-SUP-10")) {
				supplement = e.getKey();
				row = e.getValue();
			}
		int[] at = new int[2];
		controller.store.button.getLocationOnScreen(at);
		RectF under = new RectF(at[0], at[1], at[0] + controller.store.button.getWidth(), at[1] + controller.store.button.getHeight());
		// setIntersect shrinks under to the overlap and returns false when there is none.
		assertTrue(under.setIntersect(under, row));
		// Releases the silent socket after 5 s, so a request hanging on it ends.
		new Thread(() -> { try { Thread.sleep(5000); silent.close(); } catch (Exception e) { } }).start();
		long start = System.currentTimeMillis();
		AppHost.tap(activity, under.centerX(), under.centerY());
		// The tap must return well before the socket closes, so the counter request must not block
		// the UI thread.
		assertTrue(System.currentTimeMillis() - start < 2500);
		MozzoIssue tapped = supplement;
		AppHost.idleUntil("the supplement on the device", 15000, () -> tapped.isOnHDAndUpToDate(activity) && controller.downloadPopup == null);
		// Neither downloading nor on the device: the tap reached the supplement row, not the store
		// button beneath it.
		assertFalse(controller.contentStore.firstFree.downloading || controller.contentStore.firstFree.isOnHDAndUpToDate(activity));

		// A tap at the corner, outside the list, closes it.
		AppHost.tap(activity, 1, 1);
		assertNull(controller.supplementView);
	}

	/** Lists more supplements of the October issue, first. */
	private static void withSupplements(JSONObject app, String... extra) throws Exception {
		// Each extra entry is a copy of DEMO-SUP-10 under a new ContentID, placed just before it.
		JSONArray issues = app.getJSONArray("issues"), listed = new JSONArray();
		for (int i = 0; i < issues.length(); i++) {
			if (issues.getJSONObject(i).getString("ContentID").equals("DEMO-SUP-10"))
				for (String id : extra)
					listed.put(new JSONObject(issues.getJSONObject(i).toString()).put("ContentID", id));
			listed.put(issues.getJSONObject(i));
		}
		app.put("issues", listed);
	}

	/** Taps the free issue, then its supplements button, which reads count; the list as drawn. */
	private static SupplementView openSupplements(MagLibrary activity, int count) {
		AppHost.tap(activity, activity.controller.library.freeButton);
		AppHost.draw(activity);
		// find matches the whole text, so the trailing space is part of the button's label.
		AppHost.tap(activity, AppHost.find(activity.controller.store, count + " " + GenericConsts.SUPPL + " "));
		assertNotNull(activity.controller.supplementView);
		AppHost.draw(activity);
		return activity.controller.supplementView;
	}

	private static Object field(Object o, String name) throws Exception {
		// Looks only at fields declared on the object's own class, not on its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	@Config(qualifiers = "w480dp-h860dp")
	@SuppressWarnings("unchecked")
	public void aTapBelowTheSupplementListOnlyClosesIt() throws Exception {
		server = AppHost.startServer(a -> withSupplements(a, "DEMO-SUP-10-A", "DEMO-SUP-10-B", "DEMO-SUP-10-C"));
		MagLibrary activity = AppHost.startLibrary();
		LibraryController controller = activity.controller;
		SupplementView supplements = openSupplements(activity, 4);
		// The last row starts in the panel; its button lies below it, not drawn
		int bottom = (Integer) field(supplements, "panelY") + (Integer) field(supplements, "scrollHeight");
		Map.Entry<MozzoIssue, RectF> below = null;
		for (Map.Entry<MozzoIssue, RectF> e : ((Map<MozzoIssue, RectF>) field(supplements, "btnRects")).entrySet())
			if (e.getValue().top > bottom)
				below = e;
		assertNotNull(below);
		// Slows the server, so a download started by mistake would still show as downloading when
		// checked.
		server.chunkDelayMillis = 200;
		AppHost.tap(activity, below.getValue().centerX(), below.getValue().centerY());
		// The tap must close the list without starting that hidden supplement's download.
		assertNull(controller.supplementView);
		assertNull(controller.downloadPopup);
		assertFalse(below.getKey().downloading);
	}
}
