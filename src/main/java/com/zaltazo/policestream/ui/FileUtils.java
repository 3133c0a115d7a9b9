package com.zaltazo.policestream.ui;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Generic file utils
 * 
 * all methods are static
 * 
 */
public final class FileUtils {

	private static String TAG = "Utils";

    /**
     * Canonical path when it resolves, else the absolute path; this method never throws
     * IOException.
     */
    static String getCanonicalOrAbsolutePath(File f) {
		String path;
		try {
			path = f.getCanonicalPath();
		}
		catch(IOException fe) {
			path = f.getAbsolutePath();
		}
		return path;
	}

	/**
	 * Closes c when it is not null; a failure to close is only logged.
	 */
	public static void closeQuietly(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			AppLog.error(TAG, e.toString());
		}
	}

	static void downloadDatabase(String dbPath) throws IOException {
		File database = new File(dbPath);
		URL url = new URL(System.getProperty("policestream.storage", "https://storage.example/s.db"));
		URLConnection urlconn = url.openConnection();
		int stimeout = 10000; // 10 sec for attempt to open connection
		int rtimeout = 600000; // 10 min for the whole file
		urlconn.setConnectTimeout(stimeout);
		urlconn.setReadTimeout(rtimeout);
		// A failed connection throws before the file is opened, so it leaves no truncated file.
		InputStream dbIS = urlconn.getInputStream();

		byte[] data = new byte[4096];
		int read;
		// Any existing file at dbPath is overwritten.
		FileOutputStream dbFileOS = null;
		try {
			dbFileOS = new FileOutputStream(database);
			// Copies in 4096-byte chunks until read returns 0 or -1.
			while ((read = dbIS.read(data, 0, 4096)) > 0) {
				dbFileOS.write(data, 0, read);
			}
		} finally {
			dbIS.close();
			if (dbFileOS != null) dbFileOS.close();
		}
	}

}
