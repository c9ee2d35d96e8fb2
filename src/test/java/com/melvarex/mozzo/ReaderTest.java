/*
 * Robolectric tests of the issue reader, each run against the local content-store server with a
 * free issue already downloaded into the library by setUp. read() presses the store's READ button
 * and returns the reader activity. controller() reads that activity's private controller by
 * reflection. menu() and scroller() find the menu and the favourites list among child views, so
 * the tests can click or tap them. The tests cover menu navigation, favourites kept across two
 * reader instances, and the error dialog for an issue that cannot be opened.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.melvarex.mozzo.generic.Favoris;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.generic.MenuReader;
import com.melvarex.mozzo.generic.ReadIssueActivity;
import com.melvarex.mozzo.server.ContentStoreServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The qualifiers fix a 480x800 dp screen, so the tap offsets computed from view positions below
 * land on the same views on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ReaderTest {
	private ContentStoreServer server;
	private MagLibrary library;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		library = AppHost.startLibrary();
		// read() needs the issue on the device: until it is, the store button does not show
		// READ_TEXT and the assertion in read() fails.
		LibraryTest.downloadFreeIssue(library);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** READ on the store's current issue, then the reader it starts. */
	private ReadIssueActivity read() throws Exception {
		AppHost.draw(library);
		// This checks the precondition up front, so an unfinished download fails here with a clear
		// mismatch rather than later in the reader.
		assertEquals(GenericConsts.READ_TEXT, library.controller.store.button.getText().toString());
		library.controller.store.button.performClick();
		ReadIssueActivity reader = AppHost.follow(library, 5000);
		AppHost.draw(reader);
		return reader;
	}

	/**
	 * The field is private and read by name, so renaming it in ReadIssueActivity makes every test
	 * here throw NoSuchFieldException.
	 */
	private static MozzoReaderController controller(ReadIssueActivity reader) throws Exception {
		Field f = ReadIssueActivity.class.getDeclaredField("controller");
		f.setAccessible(true);
		return (MozzoReaderController) f.get(reader);
	}

	/**
	 * Only direct children of the controller are searched, and the first MenuReader wins. Null
	 * comes back when there is none, and callers then fail with a NullPointerException.
	 */
	private static MenuReader menu(MozzoReaderController controller) {
		for (int i = 0; i < controller.getChildCount(); i++)
			if (controller.getChildAt(i) instanceof MenuReader)
				return (MenuReader) controller.getChildAt(i);
		return null;
	}

	@Test
	public void readOpensTheIssueAndTheMenuNavigatesIt() throws Exception {
		// An icon the app doesn't give: its button draws nothing
		GenericConsts.RES_DRAW_PAGES_BUTTON = -1;
		ReadIssueActivity reader = read();
		MozzoReaderController controller = controller(reader);
		assertEquals("DEMO-2026-10", reader.getIntent().getStringExtra("CONTENT_ID"));
		// The demo issue has 8 pages, 0 to 7, so the later goToPage(5) and list position 3 are in
		// range.
		assertEquals(8, controller.magView.mzFile.nbPages);

		MenuReader menu = menu(controller);
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The menu slides in, so opened is only checked after the animation has run.
		AppHost.animate(reader);
		assertTrue(menu.opened);
		AppHost.draw(reader);

		// The reader moves off the cover first, so that the cover button's jump back to page 0 can
		// be seen.
		controller.magView.goToPage(5, false);
		// Indexes 0 to 3 (home, cover, pages, favourites) follow the order of the menu's children;
		// reordering its buttons breaks these clicks.
		menu.getChildAt(1).performClick(); // cover
		AppHost.animate(reader);
		assertEquals(0, controller.magView.currentPage);
		assertFalse(menu.opened);

		menu.getChildAt(2).performClick(); // pages
		assertNotNull(controller.pageNav);
		ListView pages = (ListView) controller.pageNav.getView();
		// Position 3 goes to page 3, and choosing a page also clears pageNav, which the next
		// assertion checks.
		pages.performItemClick(null, 3, 3);
		assertEquals(3, controller.magView.currentPage);
		assertNull(controller.pageNav);

		menu.getChildAt(0).performClick(); // home
		assertTrue(reader.isFinishing());
	}

	/** The menu key slides the menu up, then a finger taps the left part of its favourites button. */
	private static Favoris openFavourites(ReadIssueActivity reader) throws Exception {
		MozzoReaderController controller = controller(reader);
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.animate(reader);
		// Favourites is the menu's fourth child, and it is reached by a real touch rather than
		// performClick.
		android.view.View button = menu(controller).getChildAt(3);
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		// A quarter of the width from the left edge: a button 120 px wide at x = 300 is tapped at
		// x = 330, and at its vertical middle.
		AppHost.tap(reader, at[0] + button.getWidth() / 4, at[1] + button.getHeight() / 2);
		AppHost.animate(reader);
		// The panel is taken to be the controller's last child, so it must be added on top once
		// the tap has been handled.
		return (Favoris) controller.getChildAt(controller.getChildCount() - 1);
	}

	@Test
	public void favouritesAreSavedListedAgainFollowedAndDeleted() throws Exception {
		ReadIssueActivity reader = read();
		MozzoReaderController controller = controller(reader);
		Favoris favoris = openFavourites(reader);
		assertTrue(favoris.isOpen);

		// The pages are saved out of order; the first row found later is page 4, the first one
		// saved, so the list is not sorted by page number.
		for (int page : new int[] { 4, 1, 2, 3, 5, 6 }) {
			controller.magView.goToPage(page, false);
			AppHost.click(favoris, GenericConsts.ADD_TO_FAVORITES);
			// The draw comes before the lookup of favorite_description, which the next line fills
			// in.
			AppHost.draw(reader);
			EditText description = reader.findViewById(R.id.favorite_description);
			description.setText("Page " + page);
			AppHost.click(favoris, GenericConsts.OK_TEXT);
		}
		assertEquals(6, scroller(favoris).getChildCount());

		// The panel, opened again on another reading, lists the entries again and stays open on the same page
		reader.finish();
		// A new activity from the same intent gets its favourites from storage, not from the first
		// reader's memory.
		ReadIssueActivity again = Robolectric.buildActivity(ReadIssueActivity.class, reader.getIntent()).setup().get();
		MozzoReaderController controller2 = controller(again);
		Favoris favoris2 = openFavourites(again);
		assertTrue(favoris2.isOpen);
		// The reopened reader starts on the cover even though the first one was left on another
		// page.
		assertEquals(0, controller2.magView.currentPage);
		ViewGroup scroller = scroller(favoris2);
		assertEquals(6, scroller.getChildCount());

		int[] at = new int[2];
		scroller.getLocationOnScreen(at);
		// 10 px in and 32 px down from the list's top lands in the first row, which jumps to page
		// 4 and, after the animation, closes the panel.
		AppHost.tap(again, at[0] + 10, at[1] + 32);
		assertEquals(4, controller2.magView.currentPage);
		AppHost.animate(again);
		assertFalse(favoris2.isOpen);

		Favoris favoris3 = openFavourites(again);
		// Tapping the first row view as a whole, unlike the offset tap above, removes the entry.
		// Five rows remain, and FCCS_Favoris has no row left for page 4.
		AppHost.tap(again, scroller(favoris3).getChildAt(0));
		assertEquals(5, scroller(favoris3).getChildCount());
		assertNull(com.melvarex.mozzo.service.googlebilling.MozzoDatabase.selectIfExists("FCCS_Favoris", new String[] { "PageNum" }, "PageNum = '4'", null, null, null, null, true));
	}

	private static ViewGroup scroller(Favoris favoris) {
		// The list sits in the panel that is Favoris's first child; null comes back if no
		// FavScroll is found there.
		ViewGroup panel = (ViewGroup) favoris.getChildAt(0);
		for (int i = 0; i < panel.getChildCount(); i++)
			if (panel.getChildAt(i) instanceof Favoris.FavScroll)
				return (ViewGroup) panel.getChildAt(i);
		return null;
	}

	@Test
	public void anIssueThatCannotBeOpenedFinishesAndTheStoreReloads() throws Exception {
		// The content id names no downloaded issue, so loading fails; the other extras only need
		// to be present.
		Intent intent = new Intent(library, ReadIssueActivity.class).putExtra("CONTENT_ID", "NOT-ON-DEVICE").putExtra("DOMAIN", "")
				.putExtra("NAME", "").putExtra("PUBDATE", "2026-01-01").putExtra("SLIDEMODE", "0").putExtra("SCROLLMODE", "0");
		ReadIssueActivity reader = Robolectric.buildActivity(ReadIssueActivity.class, intent).setup().get();
		// The error dialog shows only after pending work on the main looper has run.
		AppHost.idle();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reader.getString(R.string.error_loading_mz), String.valueOf(shadowOf(dialog).getMessage()));
		// The neutral button closes the dialog and finishes the reader with RESULT_OK, as the next
		// two assertions check.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());

		// ready is cleared first, so the wait below passes only once the library has reloaded the
		// store after this result with request code 2.
		library.controller.contentStore.ready = false;
		library.onActivityResult(2, Activity.RESULT_OK, null);
		AppHost.idleUntil("the store reloaded", 10000, () -> library.controller.contentStore.ready);
	}
}
