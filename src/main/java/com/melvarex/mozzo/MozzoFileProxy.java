/*
 * Builds File paths under the issues folder, creating folders as it goes, and unpacks downloaded
 * zips in place. Both getDir variants call mkdirs on every call, so a lookup also creates the
 * folder, while getFile creates only the parent. overloadedDir is a shared static, so switching it
 * changes where every later lookup resolves.
 */
package com.melvarex.mozzo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Where the issues' files live: MozzoConsts.MOZZO_DIR, or overloadedDir while a kiosk shows its
 * own folder.
 */
public class MozzoFileProxy {

	public static String overloadedDir = null;

	public static File getDir() {
		File dir = new File(overloadedDir != null ? overloadedDir : MozzoConsts.MOZZO_DIR);
		// The mkdirs result is ignored: if creation fails, the returned File still names the path.
		dir.mkdirs();
		return dir;
	}

	public static File getDir(String name) {
		return getDirWithDir(getDir().getAbsolutePath(), name);
	}

	public static File getDirWithDir(String dir, String name) {
		File f = new File(dir, name);
		f.mkdirs();
		return f;
	}

	/**
	 * Only the folder is created; the file itself may not exist.
	 */
	public static File getFile(String name) {
		return new File(getDir(), name);
	}

	public static File getFileWithDir(String dir, String name) {
		File d = new File(dir);
		d.mkdirs();
		return new File(d, name);
	}

	public static void unzipInDir(File outputDir, ZipFile zip) throws IOException {
		// Entries are checked against the canonical folder plus a separator. An entry named "../x"
		// therefore resolves outside and is rejected before anything is written, and a sibling
		// such as "out2" is not taken as inside "out".
		String root = outputDir.getCanonicalPath() + File.separator;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		byte[] buf = new byte[4096];
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File out = new File(outputDir, entry.getName());
			if (!out.getCanonicalPath().startsWith(root))
				throw new IOException("Zip entry outside of its folder: " + entry.getName());
			if (entry.isDirectory()) {
				out.mkdirs();
				continue;
			}
			// Creates parents for file entries that come without a folder entry of their own.
			out.getParentFile().mkdirs();
			InputStream in = zip.getInputStream(entry);
			FileOutputStream fos = new FileOutputStream(out);
			int len;
			while ((len = in.read(buf)) > 0)
				fos.write(buf, 0, len);
			fos.close();
			in.close();
		}
	}

	/** Unzips every zip found under dir into a folder of its name, then deletes the zip. */
	public static void unzipRecursive(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				unzipRecursive(f);
			} else if (f.getName().toLowerCase().endsWith(".zip")) {
				// Drops the four characters of ".zip", so "issue.zip" unpacks into "issue".
				File out = new File(dir, f.getName().substring(0, f.getName().length() - 4));
				out.mkdirs();
				ZipFile zip = new ZipFile(f);
				unzipInDir(out, zip);
				zip.close();
				// The zip is deleted only after a full unpack; an IOException leaves it in place.
				f.delete();
				// Recursing into the new folder unpacks zips that the zip itself contained.
				unzipRecursive(out);
			}
		}
	}

	/** Moves what an older version kept in from into to, leaving what to already holds. */
	public static void moveDirContents(String from, String to) {
		if (from == null || to == null || from.equals(to))
			return;
		File[] files = new File(from).listFiles();
		if (files == null)
			return;
		File target = new File(to);
		target.mkdirs();
		for (File f : files) {
			File dest = new File(target, f.getName());
			// renameTo only renames, so across filesystems it returns false and the file stays in
			// from.
			if (!dest.exists())
				f.renameTo(dest);
		}
	}
}
