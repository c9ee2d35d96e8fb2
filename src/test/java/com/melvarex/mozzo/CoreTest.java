/*
 * Unit checks under Robolectric on issue bookkeeping, the issue files under the app's folder,
 * subscription unlock rules, gesture classification and the HTTP client's failure callback. Each
 * test builds its own MozzoIssue objects through issue() and writes files through MozzoFileProxy,
 * so the file tests depend on setUp pointing the folder first. Only gesturesAreClassified and the
 * HTTP test drive the main looper, the latter through AppHost.idleUntil because its answer is
 * posted back to the UI thread.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.generic.ContentStore;
import com.melvarex.mozzo.utils.MozzoHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * Runs before every test, so a kiosk folder set in onTheDeviceAndCoverChecks does not carry
	 * into the next test.
	 */
	@Before
	public void setUp() {
		// Points the app's base folder at the test application's files folder, so MozzoFileProxy
		// paths resolve to a writable place.
		MozzoConsts.MOZZO_DIR = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		MozzoFileProxy.overloadedDir = null;
	}

	/**
	 * The id also fills the name fields, and the price is in EUR. The last argument, 10,000,000
	 * ms, is the time the cover checks compare against: a cover modified at 5,000,000 counts as
	 * stale and one at 20,000,000 as current.
	 */
	private static MozzoIssue issue(String id, String date, float price) {
		return new MozzoIssue(id, date, id, "Monthly", "", "0", false, price, "EUR", id, 1, "0", "0", "", new Date(10000000L));
	}

	/**
	 * Makes the parent folders first, since proxy paths may point into folders that do not exist
	 * yet.
	 */
	private static void write(File f, byte[] bytes) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	/**
	 * A price added as a string for another currency is read back as a float, and a currency never
	 * added gives -1.
	 */
	@Test
	public void pricesPerCurrency() {
		MozzoIssue issue = issue("A", "2026-01-01", 2.99f);
		issue.addPrice("3.49", "USD");
		assertEquals(3.49f, issue.getPriceForCcy("USD"), 0.001);
		assertEquals(-1f, issue.getPriceForCcy("GBP"), 0);
	}

	@Test
	public void onTheDeviceAndCoverChecks() throws Exception {
		MozzoIssue issue = issue("A", "2026-01-01", 0);
		assertFalse(issue.isOnHDAndUpToDate(null));
		// A .mz whose leading big-endian int is 4, followed by one byte; its presence alone makes
		// the issue count as on the device.
		write(MozzoFileProxy.getFile("A.mz"), new byte[] { 0, 0, 0, 4, 1 });
		assertTrue(issue.isOnHDAndUpToDate(null));
		write(MozzoFileProxy.getFile("A_1.zip"), new byte[] { 1 });
		assertFalse(issue.isOnHDAndUpToDate(null)); // its zip is not unzipped yet

		File cover = MozzoFileProxy.getFile("A.png");
		write(cover, new byte[] { 1 });
		cover.setLastModified(5000000L);
		assertFalse(issue.checkCoverPresentAndUpToDate(null)); // older than CoverTime
		cover.setLastModified(20000000L);
		assertTrue(issue.checkCoverPresentAndUpToDate(null));

		// With the proxy redirected to a kiosk subfolder, the cover written above is no longer
		// found there.
		MozzoFileProxy.overloadedDir = MozzoConsts.MOZZO_DIR + "/kiosk/";
		assertFalse(issue.checkCoverPresentAndUpToDate(null));
	}

	@Test
	public void downloadFigures() {
		MozzoIssue issue = issue("A", "2026-01-01", 0);
		// With every length still 0 the percentage is 0.
		assertEquals(0f, issue.getDownloadedPercent(), 0);
		issue.nbPages = 10;
		issue.mzFileLength = 1000;
		issue.currentMZLength = 450;
		issue.totalFileLength = 2000;
		issue.currentTotalLength = 500;
		// Overall progress is currentTotalLength / totalFileLength = 500 / 2000 = 0.25. The .mz
		// page is 450 / 1000 × 10 pages = 4.5, which gives page 4 with 0.5 of the next page done.
		assertEquals(0.25f, issue.getDownloadedPercent(), 0.0001);
		assertEquals(4, issue.getDownloadedMZCurrentPage());
		assertEquals(0.5f, issue.getDownloadedMZCurrentPagePercent(), 0.0001);
	}

	@Test
	public void unzipsIntoTheFolderAndNestedZipsIntoTheirs() throws Exception {
		File inner = File.createTempFile("inner", ".zip");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(inner));
		z.putNextEntry(new ZipEntry("page1.json"));
		z.write("{}".getBytes());
		z.close();
		File outer = MozzoFileProxy.getFile("B_1.zip");
		z = new ZipOutputStream(new FileOutputStream(outer));
		z.putNextEntry(new ZipEntry("published.json"));
		z.write("{\"pages\":1}".getBytes());
		z.putNextEntry(new ZipEntry("media/pages.zip"));
		z.write(Files.readAllBytes(inner.toPath()));
		z.close();

		// B_1.zip holds published.json and a nested media/pages.zip.
		File dir = MozzoFileProxy.getDir("B");
		ZipFile zip = new ZipFile(outer);
		MozzoFileProxy.unzipInDir(dir, zip);
		zip.close();
		// The nested zip is expected to unpack into a folder named after it without ".zip", here
		// media/pages, and to be deleted afterwards.
		MozzoFileProxy.unzipRecursive(dir);
		assertEquals("{\"pages\":1}", new String(Files.readAllBytes(new File(dir, "published.json").toPath())));
		assertTrue(new File(dir, "media/pages/page1.json").exists());
		assertFalse(new File(dir, "media/pages.zip").exists());
	}

	@Test
	public void unlockRules() {
		ContentStore store = new ContentStore(null, "app", false);
		// The subscription runs from 2026-11-01 to 2026-11-30. A falls outside it and is covered
		// only by the extra one-day period; D falls outside it and is covered only by its id.
		MozzoIssue before = issue("A", "2026-10-31", 3), first = issue("B", "2026-11-01", 3), last = issue("C", "2026-11-30", 3), id = issue("D", "2026-01-01", 3);
		MozzoIssue special = issue("S", "2026-11-15", 3);
		store.storeIssues.addAll(Arrays.asList(before, first, last, id));
		store.storeIssuesSpecial.add(special);
		ArrayList<ArrayList<String>> periods = new ArrayList<ArrayList<String>>();
		periods.add(new ArrayList<String>(Arrays.asList("2026-10-31", "2026-10-31")));
		store.unlockSubscription("2026-11-01", "2026-11-30", "0", new ArrayList<String>(Collections.singletonList("D")), periods);
		// Both ends of the range are inclusive, since B and C sit on the first and last day.
		assertTrue(first.subscribed && last.subscribed && id.subscribed && before.subscribed);
		// The special issue lies inside the range, yet with "0" as the third argument it stays
		// locked; with "1" it unlocks even when both lists are null.
		assertFalse(special.subscribed);
		store.unlockSubscription("2026-11-01", "2026-11-30", "1", null, null);
		assertTrue(special.subscribed);
		store.lockSubscription();
		assertFalse(first.subscribed || special.subscribed);
	}

	@Test
	public void gesturesAreClassified() {
		final List<String> seen = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MozzoGestureFilter filter = new MozzoGestureFilter(activity, new MozzoGestureListener() {
			public void onSwipe(int direction, float sx, float sy, float vx, float vy) { seen.add("swipe " + direction + (vx < 0 ? " -" : " +")); }
			public void onDoubleTap(float x, float y) { seen.add("double"); }
			public void onScale(float x, float y, float scale) { seen.add("scale"); }
			public void onScroll(float dx, float dy, float sx, float sy) { seen.add("scroll " + (dx > 0 ? "+" : "-") + " from " + (int) sx); }
			public void onSingleTap(float x, float y) { seen.add("tap " + (int) x); }
			public void onTouchUp() { seen.add("up"); }
			public void onTouchDown(float x, float y) { seen.add("down"); }
		});
		long t = SystemClock.uptimeMillis();
		// A leftward flick: x goes 300, 200, 100, then 50 within 30 ms. Each move reports a scroll
		// with a positive dx and the start x 300, and the lift reports a left swipe with negative
		// velocity before "up".
		filter.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		filter.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 102, 0));
		filter.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 104, 0));
		filter.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 105, 0));
		assertEquals(Arrays.asList("down", "scroll + from 300", "scroll + from 300", "swipe " + MozzoGestureListener.SWIPE_LEFT + " -", "up"), seen);

		seen.clear();
		t = SystemClock.uptimeMillis();
		filter.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		filter.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 40, 40, 0));
		// The tap is seen as the finger lifts, before the views' clicks run
		assertEquals(Arrays.asList("down", "tap 40", "up"), seen);
		// Lets any delayed tap confirmation run; none is expected, so the list stays at three
		// entries.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(3, seen.size());

		seen.clear();
		t = SystemClock.uptimeMillis();
		filter.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		filter.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 40, 40, 0));
		// A second tap 80 ms after the first, 1 px away, must be classed as a double tap.
		filter.onTouchEvent(MotionEvent.obtain(t + 80, t + 80, MotionEvent.ACTION_DOWN, 41, 41, 0));
		filter.onTouchEvent(MotionEvent.obtain(t + 80, t + 110, MotionEvent.ACTION_UP, 41, 41, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// A "tap 40" may appear at most once: the first tap is not reported again after the double
		// tap is seen.
		assertTrue(seen.toString(), seen.contains("double") && seen.indexOf("tap 40") == seen.lastIndexOf("tap 40"));
	}

	@Test
	public void httpClientReportsAFailedRequestOnTheUIThread() throws Exception {
		final Object[] result = new Object[3];
		// Port 1 on the loopback address is expected to refuse the connection, so the request
		// fails at once.
		MozzoHttpClient.sendRequest(new HttpGet("http://127.0.0.1:1/none"), (response, error) -> {
			result[0] = response;
			result[1] = error;
			result[2] = Looper.myLooper() == Looper.getMainLooper();
		}, true);
		// The callback is posted to the main looper, so it has to be idled; result[1] stays null
		// until the callback has run.
		AppHost.idleUntil("the answer", 10000, () -> result[1] != null);
		assertNull(result[0]);
		assertEquals(true, result[1]);
		assertEquals(true, result[2]);
	}
}
