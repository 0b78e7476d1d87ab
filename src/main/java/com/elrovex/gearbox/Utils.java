/*
 * Static file helpers for a gear's storage: creating, deleting, copying, zipping and unzipping
 * folders, setting POSIX permission bits, and formatting file sizes. zipDirectory and unzipFile
 * are inverses: entry names are paths relative to the zipped folder, and directory entries end in
 * "/". All of the copies go through copyStream, which leaves closing to its callers. unzipFile and
 * chmod log their IOExceptions and return normally, while copyDirectory and zipDirectory pass them
 * on to the caller.
 */
package com.elrovex.gearbox;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {

	public static void createDirectoryOnExternalStorage(String path) {
		// The path is taken relative to the external storage root, and mkdirs also creates any
		// missing parents.
		new File(Environment.getExternalStorageDirectory(), path).mkdirs();
	}

	public static boolean deleteDir(File dir) {
		// The children must go first because File.delete fails on a folder that isn't empty. For a
		// plain file, listFiles gives null and only that file is deleted. The result reports only
		// whether dir itself was removed.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}

	// mode is octal, such as 0755
	public static void chmod(File file, int mode) {
		PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ first, OTHERS_EXECUTE last
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
		for (int i = 0; i < bits.length; i++) {
			// Each permission i is tested against the octal bit 0400 shifted right by i, for
			// example 0755 gives owner rwx, group r-x and others r-x. If the file system lacks
			// POSIX attributes, setPosixFilePermissions throws UnsupportedOperationException,
			// which this catch does not handle.
			if ((mode & (0400 >> i)) != 0) perms.add(bits[i]);
		}
		try {
			Files.setPosixFilePermissions(file.toPath(), perms);
		} catch (IOException e) {
			Log.e("Utils", "chmod failed on " + file, e);
		}
	}

	public static void unzipFile(String zip, String folder) {
		try {
			ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				// ZipEntry.isDirectory is true for names ending in "/", the same form that
				// addToZip writes for folders.
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// The parent folders are created for each file, because an archive may list a
					// file before its folder or have no folder entry at all.
					target.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
					// copyStream stops at the end of the current entry, and the ZipInputStream
					// stays open for getNextEntry.
					copyStream(in, out);
					out.close();
				}
			}
			in.close();
		} catch (IOException e) {
			Log.e("Utils", "Unzip failed: " + zip, e);
		}
	}

	public static void copyDirectory(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			// This recurses over the tree, mirroring each folder before its contents; an existing
			// target file is overwritten.
			for (String child : from.list()) {
				copyDirectory(new File(from, child), new File(to, child));
			}
		} else {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			copyStream(in, out);
			in.close();
			out.close();
		}
	}

	public static void zipDirectory(File folder, File zip) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
		// The empty prefix makes entry names relative to folder, so the folder itself gets no
		// entry of its own.
		addToZip(out, folder, "");
		out.close();
	}

	private static void addToZip(ZipOutputStream out, File folder, String prefix) throws IOException {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				// The folder gets its own entry with a trailing "/" so that empty folders survive
				// the round trip; the recursion extends the prefix, for example "lib/" and then
				// "lib/sub/".
				out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				addToZip(out, file, prefix + file.getName() + "/");
			} else {
				out.putNextEntry(new ZipEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				// out is left open here, because every later entry is written to the same
				// ZipOutputStream.
				copyStream(in, out);
				in.close();
			}
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int size;
		// read returns -1 only at the end of the stream; size may be smaller than the buffer, so
		// only that many bytes are written.
		while ((size = in.read(buffer)) != -1) {
			out.write(buffer, 0, size);
		}
	}

	public static String getFileSizeString(long size) {
		if (size < 1024) return size + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = -1;
		// Divides by 1024 while the unit can still go up, so the scale stops at TB. For example,
		// 1536 gives 1.5 and "1.5 KB", while 512 is caught earlier as "512 B".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}
}
