/*
 * Wraps one SQLite database of radio feeds for the UI. A static method builds the schema and seeds
 * the genre rows, and a lazily created singleton answers queries and writes. Every query or write
 * goes through openDb, which reuses the shared connection when its open mode matches and otherwise
 * reopens it, so read-only and read-write calls take turns on one connection. Read methods turn
 * cursor rows into Feed, Region or FeedLocation arrays, and they return null both when no rows
 * match and when the database cannot be opened. close releases the connection and clears the
 * singleton under the class lock, so a later getInstance starts fresh.
 */
package com.zaltazo.policestream.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;
import com.zaltazo.feeds.Feed;

public class SqliteUtil {

	/**
	 * The shared connection; it is null until openDb first succeeds and again after close, and
	 * setBookmark and executeSql use it directly after openDb has set it.
	 */
	private SQLiteDatabase database = null;
	private String dbName;
	/**
	 * Flags of the last successful open, which openDb compares to decide whether the live
	 * connection can be reused; 0 is never one of the flag sets openDb builds.
	 */
	private int openMode = 0;
	/**
	 * Used only to send the database error broadcast from openDb; the public constructor leaves it
	 * null, and then the error is only logged.
	 */
	private Context context;

	/**
	 * Position record filled by getFeedLocations with id, latitude and longitude; nothing in this
	 * class sets tag.
	 */
	static final class FeedLocation {
		int id;
		float latitude;
		float longitude;
		Object tag;

		@Override
		public final String toString() {
			return String.format("id:%d lat:%f lon:%f", this.id,
					this.latitude, this.longitude);
		}
	}
	
	/**
	 * Row holder for getCountries and getStates; only getCountries fills count, with the number of
	 * feeds joined to that country.
	 */
	static final class Region {
		String name;
		int count;
		int id;

		@Override
		public final String toString() {
			return this.name;
		}
	}

	/**
	 * volatile so that a thread reading it outside the lock in getInstance sees a fully built
	 * object.
	 */
	private static volatile SqliteUtil instance = null;

	private SqliteUtil(String dbName, Context context) {
		AppLog.debug("SqliteUtil", "SqliteUtil()"+dbName);
		// On a new object this.context is always null, so this check rejects only a null context
		// argument.
		if (null == context && null == this.context) throw new IllegalArgumentException("Init SqliteUtil with null");
		if (context != null) this.context = context;
		if (dbName != null) this.dbName = dbName;
	}
	
	/**
	 * Builds an object outside the singleton, with no context; close still clears the shared
	 * instance.
	 */
	public SqliteUtil(String dbName) {
	  this.dbName =dbName;
	}

	/**
	 * The arguments only count on the first call. Later calls return the existing instance
	 * whatever dbName or context they pass, until close or resetInstance clears it.
	 */
	static SqliteUtil getInstance(String dbName, Context context) {
		AppLog.debug("SqliteUtil", "getInstance()"+instance);
		// The first check skips the lock once an instance exists, and the second stops two threads
		// that both saw null from each building one.
		if (instance == null) {
			synchronized (SqliteUtil.class) {
				if (instance == null) {
					SqliteUtil.instance = new SqliteUtil(dbName, context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * This only drops the singleton reference. The open connection is closed by close, not here.
	 */
	static void resetInstance() {
    instance=null;
	}
	
	/**
	 * @return false if failure
	 */
	static boolean createDatabase(String dbName) {
		boolean ret=false;
		AppLog.debug("SqliteUtil", "createdb()"+dbName);
		SQLiteDatabase database;
		try {
			database = SQLiteDatabase.openDatabase(dbName,
					null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
			AppLog.error("SqliteUtil", "createdb:" + e);
			return ret;
		}
		database.setLockingEnabled(false);
		// CREATE IF NOT EXISTS and INSERT OR IGNORE on the primary-key genre ids let the script
		// run again on an existing file without errors or duplicate rows.
		String sqlCommands = "CREATE TABLE IF NOT EXISTS counties4feed(feedid integer,countyid integer,PRIMARY KEY(feedid, countyid),FOREIGN KEY(feedid) REFERENCES feeds(id),FOREIGN KEY(countyid) REFERENCES counties(id));" +
				"CREATE TABLE IF NOT EXISTS counties(id INTEGER PRIMARY KEY,stateid INTEGER,name TEXT,lat REAL DEFAULT 0.0,lon REAL DEFAULT 0.0);" +
				"CREATE TABLE IF NOT EXISTS states(id INTEGER PRIMARY KEY,name TEXT,code TEXT,countryid INTEGER,FOREIGN KEY(countryid) REFERENCES countries(countryid));" +
				"CREATE TABLE IF NOT EXISTS countries(id INTEGER PRIMARY KEY,name TEXT,code TEXT);" +
				"CREATE TABLE IF NOT EXISTS genres(id INTEGER PRIMARY KEY,name TEXT);" +
				"CREATE TABLE IF NOT EXISTS feeds(id INTEGER PRIMARY KEY,descr TEXT,url TEXT,mount TEXT,genre INTEGER,countryid INTEGER,stateid INTEGER,lat REAL DEFAULT 0.0,lon REAL DEFAULT 0.0,favorite INTEGER DEFAULT 0,FOREIGN KEY(countryid) REFERENCES countries(countryid),FOREIGN KEY(stateid) REFERENCES states(stateid));" +
				"CREATE INDEX IF NOT EXISTS idx_feeds1 on feeds(countryid);" +
				"CREATE INDEX IF NOT EXISTS idx_feeds2 on feeds(stateid);" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (1,'Public Safety');" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (2,'Aircraft');" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (3,'Rail');" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (4,'Amateur Radio');" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (5,'Marine');" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (6,'Other');" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (7,'Special Event');" +
				"INSERT OR IGNORE INTO genres (id,name) VALUES (8,'Disaster Event');";

		// String.split drops the trailing empty piece after the last semicolon, so each element is
		// one statement; a semicolon inside a literal would cut that statement in two.
		String[] sql_create = sqlCommands.split("[;]");
		try {
			// One transaction means a failing statement leaves none of the script applied, because
			// endTransaction rolls back when setTransactionSuccessful was never reached.
			database.beginTransaction();
			for (int i = 0; i < sql_create.length; i++) {
				AppLog.debug("SqliteUtil", "create sql:");
				database.execSQL(sql_create[i]);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			AppLog.error("SqliteUtil", e.toString());
			return ret;
		} finally {
			if (database != null) {
				database.endTransaction();
				database.close();
			}
		}
		return true;
	}

	private SQLiteDatabase openDb(boolean ro) {
	  if (dbName==null) throw new IllegalArgumentException("db name is null");
		int mode;
		// Both modes allow creating a missing file; they differ only in read-only versus
		// read-write access.
		if (ro == true) {
			mode = SQLiteDatabase.CREATE_IF_NECESSARY
					| SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
		} else {
			mode = SQLiteDatabase.CREATE_IF_NECESSARY
					| SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
		}
		// An open connection is reused only if its mode matches. Otherwise it is closed and
		// reopened with the new mode; the singleton stays, so no second connection is opened.
		if (database != null && database.isOpen() == true) {
			if (mode != this.openMode) {
				AppLog.debug("SqliteUtil", "switch opendb mode");
				database.close();
			} else
				return database;
		}

		AppLog.debug("SqliteUtil", "open_db()");

		try {
			database = SQLiteDatabase.openDatabase(dbName, null, mode);
		} catch (SQLiteException e) {
			AppLog.error("SqliteUtil", "open_db:" + e);
			// close also clears the singleton, so the next getInstance builds a fresh one.
			this.close();
      if (context==null) AppLog.error("SqliteUtil", "send_dberror_broadcast() context null");
      else LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.example.policestream.dberror"));
			return null;
		}
		database.setLockingEnabled(false);
		// Recorded only after a successful open, so a failed open leaves no mode that a later call
		// could match against.
		this.openMode = mode;
		return database;
	}

	final public Feed[] getFeedsByState(int stateId) {
		AppLog.debug("SqliteUtil", "get_feeds_by_state");
		final String sql = "SELECT f.id,descr,mount,url,g.name,f.favorite FROM feeds f,genres g WHERE genre=g.id AND stateid=" + stateId
				+ " ORDER BY f.descr";
		Feed[] feeds = null;
		int i = 0;
		final SQLiteDatabase db = openDb(true);
		// A database that cannot be opened gives null, as no rows do; openDb has reported it.
		if (db == null) return null;
		final Cursor cur = db.rawQuery(sql, null);
		final int count = cur.getCount();
		AppLog.debug("SqliteUtil", sql + " " + count);
		try {
			// Returning here still runs the finally block, so the cursor is closed.
			if (count == 0)
				return null;
			feeds = new Feed[count];
			while (cur.moveToNext()) {
				final Feed feed = new Feed();
				feed.id = cur.getInt(0);
				feed.name = cur.getString(1);
				feed.mount = cur.getString(2);
				feed.url = cur.getString(3);
				feed.genre = cur.getString(4);
				// Only a stored 1 reads as true; 0 or any other value reads as false.
				feed.favorite = cur.getInt(5)==1?true:false;
				feeds[i++] = feed;
			}
		} finally {
			cur.close();
		}
		// The second pass reads county names for every county of the state that is linked to a
		// feed, and attaches them to the feeds from the first pass.
		final String sql4cnt = "SELECT name,feedid FROM counties4feed cf, counties c WHERE cf.countyid=c.id AND countyid IN (SELECT id FROM counties WHERE stateid="+stateId+") ORDER BY feedid";
		final Cursor cn_cur = openDb(true).rawQuery(sql4cnt, null);
		try {
			while (cn_cur.moveToNext()) {
				final String county = cn_cur.getString(0);
				final int feedid=cn_cur.getInt(1);
				// Each county row is checked against every feed, so a feed linked to counties 3
				// and 7 ends up with both names in its districts list.
				for (int j=0;j<count;j++) {
					if (feedid==feeds[j].id) feeds[j].districts.add(county);
				}
			}
		} finally {
			cn_cur.close();
		}

		return feeds;
	}

	final void setBookmark(int feedId, boolean isFav) {
		AppLog.debug("SqliteUtil", "bookmark()");
		// openDb(false) switches the shared connection to read-write if a read had left it
		// read-only, and stores it in the field used below.
		if (openDb(false) == null) return;
		// An id with no matching row changes nothing and raises no error.
		final String sql = "UPDATE OR IGNORE feeds SET favorite=" + (isFav == true ? 1 : 0) + " WHERE id=" + feedId;
		AppLog.debug("SqliteUtil", sql);
		try {
			database.beginTransaction();
			database.execSQL(sql);
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			AppLog.error("SqliteUtil", e.toString());
			return;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Runs the first count statements of sql as one batch; count must not exceed sql.length.
	 */
	final boolean executeSql(String[] sql, int count) {
		AppLog.debug("SqliteUtil", "do_sql()");
		if (openDb(false) == null) return false;
		try {
			database.beginTransaction();
			for (int i = 0; i < count; i++) {
				// If any statement fails, the catch returns before setTransactionSuccessful, so
				// endTransaction rolls back the statements already run in this batch.
				database.execSQL(sql[i]);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			AppLog.error("SqliteUtil", e.toString());
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public final Feed getFeed(String feedId) {
		AppLog.debug("SqliteUtil", "get_feed() " + feedId);
		final String sql = "SELECT f.id,descr,mount,url,g.name,f.lat,f.lon FROM feeds f,genres g WHERE genre=g.id AND f.id=?";
		Feed feed = null;
		// feed id is bound as a parameter, not concatenated into the query
		final SQLiteDatabase db = openDb(true);
		if (db == null) return null;
		// The id is bound as a query argument rather than placed in the SQL text.
		final Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(feedId) });
		final int count = cur.getCount();
		if (count == 0) {
			cur.close();
			return null;
		}
		feed = new Feed();
		try {
			// Only the first row is read; f.id is the primary key, so at most one row can match.
			cur.moveToNext();
			feed.id = cur.getInt(0);

			feed.name = cur.getString(1);
			feed.mount = cur.getString(2);
			feed.url = cur.getString(3);
			feed.genre = cur.getString(4);
			feed.latitude = cur.getFloat(5);
			feed.longitude = cur.getFloat(6);
		} finally {
			cur.close();
		}
		return feed;
	}

	public final Region[] getCountries() {
		AppLog.debug("SqliteUtil", "get_countries");
		// The inner join leaves out countries that have no feeds, and the query sets no order for
		// the rows.
		String sql = "SELECT c.id, c.name, COUNT(f.id) FROM feeds f, countries c WHERE f.countryid=c.id GROUP BY c.id";
		Region[] countries = null;
		final SQLiteDatabase db = openDb(true);
		if (db == null) return null;
		final Cursor cur = db.rawQuery(sql,
				null);
		final int count = cur.getCount();
		AppLog.debug("SqliteUtil", sql + " " + count);
		if (count == 0) {
			cur.close();
			return null;
		}
		countries = new Region[count];
		int i = 0;
		try {
			while (cur.moveToNext()) {
				final Region reg = new Region();
				reg.id = cur.getInt(0);
				reg.name = cur.getString(1);
				reg.count = cur.getInt(2);
				countries[i++] = reg;
			}
		} finally {
			cur.close();
		}
		return countries;
	}
	
	public final Region[] getStates(int countryId) {
		AppLog.debug("SqliteUtil", "get_countries");
		// count on each returned Region stays 0, since this query selects no feed totals.
		final String sql = "SELECT id, name FROM states WHERE countryid=" + countryId + " ORDER BY name";
		Region[] states = null;
		final SQLiteDatabase db = openDb(true);
		if (db == null) return null;
		final Cursor cur = db.rawQuery(
				sql,
				null);
		final int count = cur.getCount();
		AppLog.debug("SqliteUtil", sql + " " + count);
		if (count == 0) {
			cur.close();
			return null;
		}
		states = new Region[count];
		int i = 0;
		try {
			while (cur.moveToNext()) {
				final Region reg = new Region();
				reg.id = cur.getInt(0);
				reg.name = cur.getString(1);
				states[i++] = reg;
			}
		} finally {
			cur.close();
		}
		return states;
	}


	/**
	 * This uses the same lock as getInstance, so closing and clearing the singleton cannot
	 * interleave with its creation.
	 */
	public final void close() {
		AppLog.debug("SqliteUtil", "close()");
		synchronized (SqliteUtil.class) {
			// Clearing the field as well as closing makes the next openDb on this object open a
			// new connection rather than reuse a closed one.
			if (database != null) database.close();
			database = null;
			SqliteUtil.instance = null;
		}
	}

	final FeedLocation[] getFeedLocations() {
		AppLog.debug("SqliteUtil", "get_lons() ");
		int i = 0;
		// Rows come back sorted by ascending latitude, so the array is in that order rather than
		// by id.
		final String sql = "SELECT id,lat,lon FROM feeds ORDER BY lat";
		FeedLocation[] feeds = null;
		final SQLiteDatabase db = openDb(true);
		if (db == null) return null;
		final Cursor cur = db.rawQuery(sql, null);
		final int count = cur.getCount();
		if (count == 0) {
			cur.close();
			return null;
		}
		feeds = new FeedLocation[count];
		try {
			while (cur.moveToNext()) {
				feeds[i] = new FeedLocation();
				feeds[i].id = cur.getInt(0);
				feeds[i].latitude = cur.getFloat(1);
				feeds[i].longitude = cur.getFloat(2);
				i++;
			}
		} finally {
			cur.close();
		}
		return feeds;
	}

	public final Feed[] getBookmarks() {
		AppLog.debug("SqliteUtil", "get_bookmarks()");
		Feed[] feeds = null;
		// f.id,descr,mount,url,g.name
		final String sql = "SELECT f.id,descr,mount,url,g.name FROM feeds f,genres g WHERE genre=g.id AND favorite=1 ORDER BY f.descr";
		final SQLiteDatabase db = openDb(true);
		if (db == null) return null;
		final Cursor cur = db.rawQuery(sql, null);
		final int count = cur.getCount();
		if (count == 0) {
			cur.close();
			return null;
		}
		feeds = new Feed[count];
		int i = 0;
		try {
			while (cur.moveToNext()) {
				final Feed feed = new Feed();
				feed.id = cur.getInt(0);
				feed.name = cur.getString(1);
				feed.mount = cur.getString(2);
				feed.url = cur.getString(3);
				feed.genre = cur.getString(4);
				feeds[i++] = feed;
			}
		} finally {
			cur.close();
		}
		return feeds;
	}

	/**
	 * Returns true only when all four tables reach their minimum row counts; && stops at the first
	 * table below its minimum, so later tables are not counted.
	 */
	final boolean checkIntegrity() {
		AppLog.debug("SqliteUtil", "check_db_integrity() ");
		boolean ret = false;
		try {
			// count rows, tally and verify
			if (countRows("countries") >= 25 && countRows("states") >= 50 && countRows("counties") >= 1000 && countRows("feeds") >= 5000) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (SQLiteException e) {
			ret = false;
		}
		return ret;
	}

	private int countRows(String table) {
		int len = 0;
		Cursor cur = null;
		String sql = "SELECT count(*) FROM " + table;
		try {
			final SQLiteDatabase db = openDb(true);
			// An unopenable database counts as an empty table.
			if (db == null) return 0;
			cur = db.rawQuery(sql, null);
			// count(*) returns exactly one row, so the loop reads a single value.
			while (cur.moveToNext()) {
				len = cur.getInt(0);
			}
			AppLog.debug("SqliteUtil", sql + " len:" + len);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return len;
	}

}
