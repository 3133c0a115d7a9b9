/*
 * Runs feed and database work on a looper thread of its own and reports results to a caller's
 * handler. Code 0 fetches one feed by the given Feed's id and returns it under the same code; code
 * 3 rebuilds the database at the given File and reports 1 on success or 2 on failure; other codes
 * are ignored.
 */
package com.zaltazo.policestream.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zaltazo.feeds.Feed;

import java.io.File;

/**
 * Handler thread that loads feeds and updates the database,
 * the results are sent to the given handler
 * 
 */
public class UtilThread extends HandlerThread {
	
	private static final String TAG = UtilThread.class.getSimpleName();
	UtilHandler handler;
	private Looper looper;
	
	public UtilThread(Handler hr) {
		super("util");
		// start() must come before getLooper(), which blocks until the thread's looper exists.
		start();
		looper = getLooper();
		handler = new UtilHandler(looper, hr);
	}
	
	public final Message postMessage(int what, Object object) {
		// A pending request with the same code is dropped, so only the latest one runs.
		handler.removeMessages(what);
		Message msg = handler.obtainMessage(what);
		msg.obj = object;
		msg.sendToTarget();
		return msg;
	}

	static final class UtilHandler extends Handler {
		
		Handler target;
		
		public UtilHandler(Looper looper, Handler h) {
			super(looper);
			target = h;
		}
		
		/**
		 * Returns null and sends nothing when there is no target.
		 */
		private Message forwardMessage(int what) {
			Message msg;
			if (target == null) {
				msg = null;
			}
			else {
				target.removeMessages(what);
				msg = target.obtainMessage(what);
				msg.sendToTarget();
			}
			return msg;
		}

		@Override
		public final void handleMessage(Message msg) {
			int id = msg.what;
			AppLog.debug(TAG, "message "+id);
			switch(msg.what) {
				case 0: // get a single feed
					Feed request = (Feed)msg.obj;
					
					// result is null when loading failed or found no feed; it is still sent.
					Feed result = FeedRepository.fetchFeed(request.id);
					
					if (target != null) {
						target.removeMessages(id);
						Message msg2 = target.obtainMessage(id);
						msg2.obj = result;
						msg2.sendToTarget();
					}
					break;
					
				case 3: // update the database; reports 1 on success, 2 on error
					// The do-while(false) lets each failed step break out after reporting 2.
					do {
						AppLog.debug(TAG, "Updating db file");
						File dbFile = (File) msg.obj;
						if (dbFile.exists()) {
							dbFile.delete();
							AppLog.debug(TAG, "Delete update db file");
						}
						
						String dbPath = FileUtils.getCanonicalOrAbsolutePath(dbFile);
						boolean createdb = SqliteUtil.createDatabase(dbPath);
						if (createdb == false) {
							AppLog.error(TAG, "Createdb fail");
							forwardMessage(2);
							break;
						}
						AppLog.debug(TAG, "Create update db file:"+dbPath+" "+createdb);
						SqliteUtil db = new SqliteUtil(dbPath);
						boolean wrotedb = FeedRepository.fillDatabase(db);
						// On failure fillDatabase has already closed db; on success it is closed
						// here after the integrity check.
						if (wrotedb) {
							boolean integrity = db.checkIntegrity();
							if (integrity == false) {
								AppLog.error(TAG, "db.check_db_integrity() fail");
								db.close();
								forwardMessage(2);
								break;
							}
							db.close();
							AppLog.debug(TAG, "Wrote to updated db OK");
							forwardMessage(1);
						}
						else {
							AppLog.error(TAG, "rr.fill_ps_db fail");
							forwardMessage(2);
						}
						
					} while (false);
					break;
					
				default:
					break;
			}
		}
	}
}
