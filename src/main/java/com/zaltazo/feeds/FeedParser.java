/*
 * Turns XML feed-directory responses into SQL INSERT OR IGNORE statements or Feed objects,
 * delivering each through a Callback as soon as its element is read. One namespace-aware
 * XmlPullParserFactory is shared by the class. Each instance creates one XmlPullParser that all
 * four Parser fields reuse, so an instance parses one document at a time. Every parser walks start
 * and end tags until END_DOCUMENT, ignoring text. Numeric attributes go through sqlInteger,
 * parseInt or parseFloat, and text attributes have their quotes doubled before being placed in
 * literals.
 */
package com.zaltazo.feeds;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class FeedParser {
	private XmlPullParser xmlParser;
	/**
	 * Created once when the class loads; if creation fails, the error is printed and the field
	 * stays null.
	 */
	static XmlPullParserFactory factory = null;
	static {
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
		} catch (XmlPullParserException e) {
			System.err.println("Error creating XmlPullParserFactory:" + e);
		}
	}

	public FeedParser() {
		try {
			// Each FeedParser gets its own pull parser, so separate instances do not share parsing
			// state.
			xmlParser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			throw new RuntimeException("factory.newPullParser:" + e);
		}
	}

	/**
	 * Emits one INSERT per state element. setArguments(countryId) must be called before parse,
	 * because every row takes that country id.
	 */
	public Parser<String> stateSqlParser = new Parser<String>() {
		// Stays set after a parse, so later runs reuse the same country until setArguments changes
		// it.
		String countryId;

		@Override
		public void setArguments(Object... args) {
			countryId = (String) args[0];
		}

		@Override
		public Object parse(Reader reader, Callback<String> sqlCallback) throws IOException, XmlPullParserException {
			if (countryId == null)
				throw new IllegalArgumentException("missing countryid");

			xmlParser.setInput(reader);
			int eventType = xmlParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xmlParser.getName();
					if ("state".equals(name)) {

						// Example: a state with id "12", name "King's" and code "KG", with
						// countryId "3", yields VALUES (12,'King''s','KG',3).
						sqlCallback.accept(
								String.format("INSERT OR IGNORE INTO states (id,name,code,countryid) VALUES (%s,'%s','%s',%s)",
										sqlInteger(xmlParser.getAttributeValue(null, "id")),
										xmlParser.getAttributeValue(null, "name").replaceAll("'", "''"),
										escapeSql(xmlParser.getAttributeValue(null, "code")),
										sqlInteger(countryId)));
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				}
				eventType = xmlParser.next();
			}

			return true;
		}
	};

	public Parser<String> countrySqlParser = new Parser<String>() {
		@Override
		public void setArguments(Object... args) {
		}

		@Override
		public Object parse(Reader reader, Callback<String> sqlCallback) throws IOException, XmlPullParserException {
			// Collects each country's raw id string in document order, duplicates and nulls
			// included, and is returned to the caller.
			List<String> countryIds = new ArrayList<String>();
			xmlParser.setInput(reader);
			int eventType = xmlParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xmlParser.getName();
					if ("country".equals(name)) {
						String cid = xmlParser.getAttributeValue(null, "id");
						String cname = xmlParser.getAttributeValue(null, "name");
						String ccode = xmlParser.getAttributeValue(null, "code");
						countryIds.add(cid);
						// INSERT OR IGNORE makes SQLite skip a row that breaks a uniqueness
						// constraint, so reimporting the same list adds no duplicates.
						sqlCallback.accept(
								String.format("INSERT OR IGNORE INTO countries (id,name,code) VALUES (%s,'%s','%s')", sqlInteger(cid), escapeSql(cname), escapeSql(ccode)));
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				}
				eventType = xmlParser.next();
			}

			return countryIds;
		}
	};

	/**
	 * Returns 0 for null or unparsable text, e.g. "abc" gives 0 and "41.5" gives 41.5.
	 */
	static float parseFloat(String s) {
		float res = 0;

		try {
			if (s != null) {
				res = Float.valueOf(s);
			}
		} catch (NumberFormatException nfe) {
		}
		return res;
	}

	/**
	 * Returns -1 for null or unparsable text, so a missing id or count reads as -1.
	 */
	static int parseInt(String s) {
		int res = -1;

		try {
			if (s != null) {
				res = Integer.parseInt(s);
			}
		} catch (NumberFormatException nfe) {
		}
		return res;
	}

	// Doubles single quotes for use inside an SQL string literal; null stays null
	static String escapeSql(String s) {
		return s == null ? null : s.replaceAll("'", "''");
	}

	// Renders a numeric id as an SQL integer literal; anything else becomes NULL
	private static String sqlInteger(String s) {
		if (s != null) {
			try {
				return Long.toString(Long.parseLong(s.trim()));
			} catch (NumberFormatException nfe) {
			}
		}
		return "NULL";
	}

	public Parser<String> feedSqlParser = new Parser<String>() {
		@Override
		public void setArguments(Object... args) {
		}

		@Override
		public Object parse(Reader reader, Callback<String> sqlCallback) throws IOException, XmlPullParserException {
			xmlParser.setInput(reader);
			int eventType = xmlParser.getEventType();

			// Each new feed element resets all of these, so a feed without a relay or county
			// child takes none of the previous feed's values.
			String fid = null;
			String fdesc = null;
			int fgenre = 0;
			String fmount = null;
			String frelay = null;
			String fcountryid = null;
			String fstateid = null;
			float flat = 0, flon = 0;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xmlParser.getName();
					if ("feed".equals(name)) {
						fid = xmlParser.getAttributeValue(null, "id");
						fdesc = xmlParser.getAttributeValue(null, "descr").replaceAll("'", "''");
						fgenre = genreToId(xmlParser.getAttributeValue(null, "genre"));
						fmount = xmlParser.getAttributeValue(null, "mount");
						frelay = null;
						fcountryid = null;
						fstateid = null;
						flat = flon = 0;
					} else if ("county".equals(name)) {
						// Each county writes its link to the current feed id and its own row at
						// once, and its coid, stid, lat and lon replace the feed's values, so the
						// last county wins.
						fcountryid = xmlParser.getAttributeValue(null, "coid");
						fstateid = xmlParser.getAttributeValue(null, "stid");
						String cid = xmlParser.getAttributeValue(null, "ctid");
						String cName = xmlParser.getAttributeValue(null, "name").replaceAll("'", "''");

						flat = parseFloat(xmlParser.getAttributeValue(null, "lat"));
						flon = parseFloat(xmlParser.getAttributeValue(null, "lon"));
						sqlCallback.accept(String.format(
								"INSERT OR IGNORE INTO counties4feed (feedid,countyid) VALUES (%s,%s)", sqlInteger(fid), sqlInteger(cid)));
						// Locale.US keeps a decimal point in %f, which prints six decimals, e.g.
						// 41.5 becomes 41.500000.
						sqlCallback.accept(
								String.format(Locale.US, "INSERT OR IGNORE INTO counties (id,stateid,name,lat,lon) VALUES (%s,'%s','%s',%f,%f)",
										sqlInteger(cid), escapeSql(fstateid), cName, flat, flon));
					} else if ("relay".equals(name)) {
						String host = xmlParser.getAttributeValue(null, "host");
						String port = xmlParser.getAttributeValue(null, "port");

						// Host and port are joined as host:port, e.g. host h and port 80 give
						// h:80.
						frelay = host + ":" + port;
					}

					break;
				case XmlPullParser.END_TAG:

					// The feed row is written only at the closing tag, after every county and
					// relay child has updated the fields.
					if ("feed".equals(xmlParser.getName())) {
						sqlCallback.accept(
								String.format(Locale.US, "INSERT OR IGNORE INTO feeds (id,descr,url,mount,genre,countryid,stateid,lat,lon) VALUES (%s,'%s','%s','%s',%d,%s,%s,%f,%f)", sqlInteger(fid), fdesc, escapeSql(frelay), escapeSql(fmount), fgenre, sqlInteger(fcountryid), sqlInteger(fstateid), flat, flon));
					}

					break;
				case XmlPullParser.TEXT:
					break;
				}

				eventType = xmlParser.next();
			}

			return true;
		}
	};

	public Parser<Feed> feedListParser = new Parser<Feed>() {
		@Override
		public void setArguments(Object... args) {
		}

		@Override
		public Object parse(Reader reader, Callback<Feed> feedCallback) throws IOException, XmlPullParserException {
			xmlParser.setInput(reader);
			int eventType = xmlParser.getEventType();

			// Holds the feed being built; relay and county tags fill this most recent one.
			Feed feedData = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xmlParser.getName();
					if ("feed".equals(name)) {
						feedData = new Feed();
						feedData.id = parseInt(xmlParser.getAttributeValue(null, "id"));
						feedData.status = parseInt(xmlParser.getAttributeValue(null, "status"));
						feedData.listeners = parseInt(xmlParser.getAttributeValue(null, "listeners"));
						feedData.bitrate = parseInt(xmlParser.getAttributeValue(null, "bitrate"));
						feedData.name = xmlParser.getAttributeValue(null, "descr");
						feedData.genre = xmlParser.getAttributeValue(null, "genre");
						feedData.mount = xmlParser.getAttributeValue(null, "mount");
						// online is true only for a status attribute of exactly "1", while status
						// itself keeps the parsed int, or -1 when missing.
						feedData.online = "1".equals(xmlParser.getAttributeValue(null, "status"));
					} else if ("relay".equals(name)) {
						String host = xmlParser.getAttributeValue(null, "host");
						String port = xmlParser.getAttributeValue(null, "port");

						feedData.url = host + ":" + port;
					} else if ("county".equals(name)) {
						String c = xmlParser.getAttributeValue(null, "name");
						// Every county name is appended to districts, but state code, country
						// code, latitude and longitude are overwritten, keeping the last county's
						// values.
						feedData.districts.add(c);
						feedData.stateCode = xmlParser.getAttributeValue(null, "stateCode");
						feedData.countryCode = xmlParser.getAttributeValue(null, "countryCode");
						feedData.latitude = parseFloat(xmlParser.getAttributeValue(null, "lat"));
						feedData.longitude = parseFloat(xmlParser.getAttributeValue(null, "lon"));
					}
					break;
				case XmlPullParser.END_TAG:
					if ("feed".equals(xmlParser.getName())) {
						// The callback gets the Feed once its closing tag is read, with all
						// children applied.
						feedCallback.accept(feedData);
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}

				eventType = xmlParser.next();
			}

			return true;
		}
	};

	/**
	 * Maps a genre label to its numeric id by exact, case-sensitive match; null or unknown labels
	 * fall back to 1, e.g. "Marine" gives 5 and "marine" gives 1.
	 */
	public static int genreToId(String genre) {
		int res = 1; // Public Safety
		if ("Public Safety".equals(genre)) {
			res = 1;
		} else if ("Aircraft".equals(genre)) {
			res = 2;
		} else if ("Rail".equals(genre)) {
			res = 3;
		} else if ("Amateur Radio".equals(genre)) {
			res = 4;
		} else if ("Marine".equals(genre)) {
			res = 5;
		} else if ("Other".equals(genre)) {
			res = 6;
		} else if ("Special Event".equals(genre)) {
			res = 7;
		} else if ("Disaster Event".equals(genre)) {
			res = 8;
		}
		return res;
	}
}
