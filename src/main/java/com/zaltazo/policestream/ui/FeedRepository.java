package com.zaltazo.policestream.ui;

import com.zaltazo.feeds.Callback;
import com.zaltazo.feeds.Feed;
import com.zaltazo.feeds.FeedLoader;
import com.zaltazo.feeds.FeedParser;
import com.zaltazo.feeds.Parser;

import java.util.ArrayList;
import java.util.Arrays;

public final class FeedRepository {

	private static String TAG = "rr";

	/**
	 * Collects SQL strings and runs them through executeSql in batches of up to 2048.
	 */
	static final class StatementBatch implements Callback {

		private SqliteUtil database;

		public StatementBatch(SqliteUtil db) {
			database = db;
		}

		@Override
		public final void accept(Object object) {
			String item = (String)object;
			// Flushing before storing keeps count at or below 2048, so the array index stays in
			// range.
			if (count == STATEMENT_BATCH_SIZE) {
				flush();
			}
			statements[count] = item;
			count++;
		}

		final void flush() {
			if (count != 0) {
				database.executeSql(statements, count);
				// References are cleared after execution so the strings can be collected.
				Arrays.fill(statements, 0, count, null);
				count = 0;
			}
		}
	}

	final static class FeedListCollector implements Callback {
		ArrayList<Feed> items;

		public FeedListCollector() {
			items = new ArrayList<Feed>(50);
		}

		@Override
		public final void accept(Object object) {
			Feed item = (Feed) object;
			items.add(item);
		}
	}

	static final class FeedHolder implements Callback {
		/**
		 * Per-thread slot, read by fetchFeed on the same thread that ran the load.
		 */
		private static final ThreadLocal<Feed> current = new ThreadLocal<Feed>() {
			@Override
			protected Feed initialValue() {
				return null;
			}
		};

		public static Feed getCurrent() {
			return current.get();
		}

		@Override
		public final void accept(Object object) {
			Feed item = (Feed) object;
			current.set(item);
		}
	}

	private static final int STATEMENT_BATCH_SIZE = 2048;
	/**
	 * Static, so every StatementBatch fills and flushes this same array and count.
	 */
	static final String[] statements = new String[STATEMENT_BATCH_SIZE];
	static int count = 0;
	private static FeedParser feedClient = new FeedParser();

	public static final FeedListCollector feedCollector = new FeedListCollector();
	public static final FeedHolder feedHolder = new FeedHolder();
	
	static Feed fetchFeed(int id) {
		Feed result;
		try {
			// The slot is cleared first, so a load that yields no feed returns null, not an earlier one.
			FeedHolder.current.set(null);
			FeedLoader.load(feedClient.feedListParser, feedHolder, "feed", "feedId="+id);
			result = FeedHolder.getCurrent();
			
		} catch (Exception e) {
			AppLog.debug(TAG, "Exception "+e);
			return null;
		}
		
		return result;
	}
	
	static ArrayList<Feed> fetchFeeds() {
		// The same list object is returned every time and is emptied on the next call.
		feedCollector.items.clear();
		try {
			// load gives null when the API could not be read; that is a failure too, not an empty list.
			if (FeedLoader.load(feedClient.feedListParser, feedCollector, "feeds", "top=50") == null) {
				return null;
			}
		} catch (Exception e) {
			AppLog.debug(TAG, "Exception "+e);
			return null;
		}
		return feedCollector.items;
	}
	
	static boolean fillDatabase(SqliteUtil database) {
		AppLog.debug(TAG, "fill_ps_db()");
		boolean result = false;
		FeedParser sqlClient = new FeedParser();
		StatementBatch statementBatch = new StatementBatch(database);

		Parser countryParser = sqlClient.countrySqlParser;
		Parser stateParser;
		Parser feedParser;
		do {
			try {
				ArrayList<String> cids = (ArrayList<String>) FeedLoader.load(countryParser, statementBatch, "countries");
				
				// Each stage is flushed before the next one loads, so its statements run first.
				statementBatch.flush();
				if(cids != null) {
					AppLog.debug(TAG, "fill_ps_db no of countries:"+cids.size());
				}

				AppLog.debug(TAG, "fill_ps_db getting states");
				stateParser = sqlClient.stateSqlParser;
			
				for(String id: cids) {
					stateParser.setArguments(id);
					FeedLoader.load(stateParser, statementBatch, "states", "coid="+id);
				}
				statementBatch.flush();
				
				AppLog.debug(TAG, "fill_ps_db getting feeds");
				feedParser = sqlClient.feedSqlParser;
				FeedLoader.load(feedParser, statementBatch, "feeds");
				statementBatch.flush();
			}
			catch (Exception e) {
				AppLog.error(TAG, "fill_ps_db() "+e);
				// On failure the database is closed here and false is returned. On success it
				// stays open for the caller. Statements still buffered are dropped, so they never
				// reach the next database filled.
				database.close();
				count = 0;
				break;
			}
			result = true;
			AppLog.debug(TAG, "fill_ps_db ok");
		} while (false);
		return result;
	}

}
