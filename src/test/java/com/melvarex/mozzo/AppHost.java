package com.melvarex.mozzo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.mozzo.generic.GenericAd;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the host's part around the app under Robolectric: the server, services, activities, looper. */
public class AppHost {

	/** The library that startLibrary started, to pause and resume it. */
	public static ActivityController<MagLibrary> libraryController;

	/** The data folder of the last server started. */
	public static File dataDir;

	/** The download service that bindDownloadService built last. */
	public static RemoteService downloadService;

	/**
	 * Edits the demo app's entry of the catalogue before the server reads it; it may throw to fail
	 * the test.
	 */
	public interface AppEdit {
		void apply(JSONObject app) throws Exception;
	}

	/** Starts the content-store replacement on a free port and points the app's setting at it. */
	public static ContentStoreServer startServer() throws Exception {
		return startServer(null);
	}

	/** The same, on a copy of the data whose demo app edit changes. */
	public static ContentStoreServer startServer(AppEdit edit) throws Exception {
		// Runs before the server or the app reads any state, so every test starts as from a new
		// process.
		resetStatics();
		File data = new File("stubs/server/data");
		// Even an empty edit makes a temporary copy, so a test may then rewrite files under
		// dataDir and the shared data stays as it is.
		if (edit != null) {
			JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(data, "catalogue.json").toPath()), "UTF-8"));
			edit.apply(catalogue.getJSONObject("apps").getJSONObject("com.melvarex.mozzo.demo"));
			data = Files.createTempDirectory("catalogue").toFile();
			Files.write(new File(data, "catalogue.json").toPath(), catalogue.toString().getBytes("UTF-8"));
			File files = new File(data, "files");
			files.mkdir();
			// Only the top level of files is copied.
			for (File f : new File("stubs/server/data/files").listFiles())
				Files.copy(f.toPath(), new File(files, f.getName()).toPath(), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
		}
		dataDir = data;
		// Port 0 asks the system for a free port.
		ContentStoreServer server = new ContentStoreServer(data, 0);
		// commit writes synchronously, so the setting is stored before the app starts and reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
				.putString("ContentStoreHost", server.getBaseUrl()).commit();
		return server;
	}

	/** Robolectric never creates a bound service: build RemoteService and hand its binder to bindService. */
	public static RemoteService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
		// Every bindService for RemoteService from now on gets this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
				service.onBind(new Intent(app, RemoteService.class)));
		return downloadService = service;
	}

	/** Another host on this machine: it answers every request with status and body, and adds each request's path, query and body to asked. */
	public static HttpServer answering(int status, String body, List<String> asked) throws Exception {
		// Loopback only and a free port, so the tests' hosts never clash.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			// The server thread adds while the test thread reads, so callers pass a synchronized
			// list.
			asked.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] bytes = body.getBytes("UTF-8");
			// -1 means no body at all; 0 would announce a chunked body of unknown length.
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		http.start();
		return http;
	}

	/**
	 * The loopback address the host listens on, with its real port, for the app's URL settings.
	 */
	public static String url(HttpServer http) {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, failing after ms milliseconds. */
	public static void idleUntil(String what, long ms, BooleanSupplier condition) {
		// The deadline is wall-clock time, not looper time, so the app's worker threads get real
		// time to answer.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// The looper's clock follows the real one, so the app's delayed work runs as on a device
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			try {
				// Gives the app's background threads time between polls, since idling the looper
				// does not wait for them.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity that from starts, and creates, starts and resumes it. */
	public static Intent nextStarted(Activity from, long ms) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent, so it is kept in next for the caller.
		idleUntil("an activity started by " + from.getClass().getSimpleName(), ms, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, long ms) throws Exception {
		Intent intent = nextStarted(from, ms);
		assertNotNull(intent.getComponent());
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the app from its launcher, as a user does, and waits for the library's store. */
	public static MagLibrary startLibrary() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		bindDownloadService();
		// The service is bound before the library is created, so the library's bind finds it.
		libraryController = Robolectric.buildActivity(MagLibrary.class, nextStarted(launcher, 15000)).setup();
		MagLibrary library = libraryController.get();
		// draw always returns false, so it only runs while the store is not ready, and lays the
		// views out again on every poll.
		idleUntil("the store", 15000, () -> library.controller.contentStore.ready && library.controller.store.button.getVisibility() == View.VISIBLE
				|| draw(library));
		return library;
	}

	/** Draws the activity's window once, as the screen does; returns false so it can sit in a wait. */
	public static boolean draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero size, as a window has before its first layout, hence at
		// least 1 by 1.
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		return false;
	}

	/** A finger's tap at screen coordinates x, y on the screen as drawn; its frames run on past the double-tap delay. */
	public static void tap(Activity activity, float x, float y) {
		draw(activity);
		long t = SystemClock.uptimeMillis();
		// The lift comes 50 ms after the touch, well within a tap.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(activity, 400);
	}

	/** A finger's tap at the middle of v. */
	public static void tap(Activity activity, View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		tap(activity, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	/** A finger's slow drag from x0 to x1 at height y, still for a moment before it lifts. */
	public static void drag(Activity activity, float x0, float x1, float y) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Ten moves 100 ms apart, e.g. 0 to 500 in steps of 50 px, keep the finger slow enough not
		// to fling.
		for (int i = 1; i <= 10; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		// The finger rests at x1 for 500 ms and lifts 10 ms later, so its speed at the lift is
		// zero.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x1, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 1510, MotionEvent.ACTION_UP, x1, y, 0));
		idle();
	}

	/** Plays the running animations of the activity's views to their end, as the screen's frames do. */
	public static void animate(Activity activity) {
		frames(activity, 1200);
	}

	/** The screen's frames for ms milliseconds, 20 ms apart, each stepping the running animations. */
	private static void frames(Activity activity, int ms) {
		// One frame every 20 ms: 1200 ms gives 60 frames.
		for (int i = 0; i < ms / 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			step(activity.getWindow().getDecorView());
		}
	}

	private static void step(View v) {
		// Asking an unfinished animation for its state at the current animation time advances it
		// and ends it once its time is up.
		if (v.getAnimation() != null && !v.getAnimation().hasEnded())
			v.getAnimation().getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), new android.view.animation.Transformation());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				step(((android.view.ViewGroup) v).getChildAt(i));
	}

	/** Clicks the visible view under root whose text is text. */
	public static void click(View root, CharSequence text) {
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("No button " + text);
		v.performClick();
		idle();
	}

	public static View find(View root, CharSequence text) {
		// An invisible or gone view hides its whole subtree; the first match in depth-first order
		// wins.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof android.widget.TextView && text.toString().equals(((android.widget.TextView) root).getText().toString()))
			return root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = find(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The text of the newest alert dialog shown. */
	public static String lastDialogMessage() {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// null when no alert dialog has been shown.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** The process-wide state the app keeps in static fields, as a new process has it. */
	private static void resetStatics() throws Exception {
		// The old helper is closed before it is dropped, so no database stays open into the next
		// test.
		Field helper = MozzoDatabase.class.getDeclaredField("databaseHelper");
		helper.setAccessible(true);
		if (helper.get(null) != null)
			((android.database.sqlite.SQLiteOpenHelper) helper.get(null)).close();
		helper.set(null, null);
		Field billing = com.melvarex.mozzo.service.googlebilling.BillingManager.class.getDeclaredField("billingManagerSingleInstance");
		billing.setAccessible(true);
		billing.set(null, null);
		Field granted = com.melvarex.mozzo.service.googlebilling.IabHelper.class.getDeclaredField("granted");
		granted.setAccessible(true);
		((java.util.Map<?, ?>) granted.get(null)).clear();
		GenericAd.IS_CONTENT_DELIVRED_BY_INTERSTITIAL = false;
		com.melvarex.mozzo.generic.GenericConsts.ACTIVATE_AMAZON = false;
		com.melvarex.mozzo.generic.GenericConsts.AMAZON_CURRENT_USER = "";
		MozzoFileProxy.overloadedDir = null;
		Field reading = com.melvarex.mozzo.generic.ReadIssueActivity.class.getDeclaredField("IS_READER_ACTIVITY_ACTIVE");
		reading.setAccessible(true);
		reading.set(null, false);
	}
}
