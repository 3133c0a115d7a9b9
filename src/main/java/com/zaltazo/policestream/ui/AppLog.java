/*
 * Sends log lines to Android's log, but only after AppLog.enabled has been set to true, since it
 * starts false. The fixed PREFIXED level moves the caller's tag into the message and logs
 * everything under one common tag.
 */
package com.zaltazo.policestream.ui;

public final class AppLog {
	enum LogLevel {
		TAG_ONLY, PASS_THROUGH, PREFIXED
	};

	/**
	 * PASS_THROUGH logs the tag and message unchanged, TAG_ONLY swaps in the common tag, and
	 * PREFIXED does both steps.
	 */
	private static final LogLevel level = LogLevel.PREFIXED;
	static boolean enabled = false;

	static private void logMessage(int priority, String tag, String msg) {
		if (AppLog.enabled) {
			switch (level) {
			case PASS_THROUGH:
				break;
			case PREFIXED:
				// Tag "Player" and message "SDK version 9" become "[Player]:SDK version 9".
				msg = "[" + tag + "]:" + msg;
				// falls through to use the common tag
			case TAG_ONLY:
				tag = "com.example";
			}
			android.util.Log.println(priority, tag, msg);
		}
	}

	static public void debug(String tag, String msg) {
		logMessage(android.util.Log.DEBUG, tag, msg);
	}

	static public void error(String tag, String msg) {
		logMessage(android.util.Log.ERROR, tag, msg);
	}

}
