package hu.renrivik.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: the app's data folder, whole-file text reading and writing, copying and
 * unzipping.
 */
public class Filetools {
	/** true when the data folder is not on external storage, so its free space is not checked */
	public static boolean externalDirty = false;

	public static File getFilesDir(Context ctx) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			dir = ctx.getExternalFilesDir(null);
		externalDirty = (dir == null);
		if (dir == null)
			dir = ctx.getFilesDir();
		return dir;
	}

	public static String getStringFromFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	public static void putStringToFile(File f, String s) throws IOException {
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(s.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		try {
			pipe(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/** unpacks path+zipname into path (path ends with "/") */
	public static boolean unpackZip(String path, String zipname) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(path + zipname));
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				File f = new File(path + ze.getName());
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					pipe(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
		return true;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		pipe(in, bos);
		return bos.toByteArray();
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}
}
