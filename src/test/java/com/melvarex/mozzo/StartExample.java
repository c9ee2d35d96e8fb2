/*
 * Runs the app as a user would start it, as a demo rather than a check. It starts the local
 * server, builds the Launcher and saves a picture of its screen, then moves on to the library it
 * starts. It waits until the store is ready and every cover is fetched, prints the issue counts
 * and the visible view tree, and saves a second picture. The finally block stops the server even
 * when a step throws.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.server.ContentStoreServer;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does: the content-store replacement on this machine, then the launcher
 * under Robolectric, following the activities it starts. Prints what the library screen holds and
 * saves a picture of it in target/screens/.
 * Run: mvn -B -ntp test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartExample {

	@Test
	public void start() throws Exception {
		ContentStoreServer server = AppHost.startServer();
		try {
			Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
			save(launcher, "splash");
			AppHost.bindDownloadService();
			MagLibrary library = AppHost.follow(launcher, 15000);
			// coverToDownload is checked for null before isEmpty, since it is null until the store
			// has built it; empty then means all covers are fetched.
			AppHost.idleUntil("the store and its covers", 15000, () -> library.controller.contentStore.ready
					&& library.controller.contentStore.coverToDownload != null && library.controller.contentStore.coverToDownload.isEmpty());
			AppHost.idle();
			System.out.println("Store: " + library.controller.contentStore.storeIssues.size() + " issues, "
					+ library.controller.contentStore.storeIssuesSpecial.size() + " specials; on the device: "
					+ library.controller.contentStore.libraryIssues.size());
			save(library, "library");
			print(library.getWindow().getDecorView(), "");
		} finally {
			server.stop();
		}
	}

	private static void print(View v, String indent) {
		// Only TextViews, and so their subclasses such as Button and EditText, get their text
		// printed in quotes.
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Views that are not visible are left out of the output, but their children are still
		// walked one indent deeper.
		if (v.getVisibility() == View.VISIBLE)
			System.out.println(indent + v.getClass().getName() + text + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException on a zero width or height, so the decor
		// view must be laid out before save is called.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		// The result of mkdirs is ignored; if the folder cannot be made, Files.write throws.
		dir.mkdirs();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 is ignored by the compressor.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		Files.write(new File(dir, name + ".png").toPath(), out.toByteArray());
		System.out.println("Saved " + new File(dir, name + ".png"));
	}
}
