/*
 * Tests FeedParser's three SQL parsers and its Feed list parser against small XML strings, plus
 * the mapping from genre names to ids. One shared helper runs any Parser<T> over a StringReader
 * and gathers each result handed to its Callback in order, so each test compares the whole output
 * list. The FEED sample holds two feed elements. The first has a padded id, a non-numeric bitrate,
 * a relay and two counties, the second of which has a bad ctid and lon. The second feed has no
 * relay, counties, listeners or genre.
 */
package com.zaltazo.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    /**
     * The apostrophes in the first feed's names test quote doubling in SQL. The second feed has
     * status 2 and carries only id, descr and mount.
     */
    static final String FEED = "<response><feed id=\" 042 \" status=\"1\" listeners=\"9\" bitrate=\"x\""
            + " descr=\"Joe's Dispatch\" genre=\"Rail\" mount=\"/joe\"><relay host=\"h\" port=\"80\"/>"
            + "<county coid=\"1\" stid=\"2\" ctid=\"30\" name=\"A\" lat=\"1.5\" lon=\"-2\" stateCode=\"AL\" countryCode=\"US\"/>"
            + "<county coid=\"1\" stid=\"3\" ctid=\"abc\" name=\"O'Brien\" lat=\"4\" lon=\"bad\" stateCode=\"TX\" countryCode=\"US\"/>"
            + "</feed><feed id=\"7\" status=\"2\" descr=\"Off\" mount=\"/off\"></feed></response>";

    /**
     * Results are kept in the order the callback receives them. The parser's own return value is
     * dropped here; countrySqlParser's is checked below.
     */
    static <T> List<T> parse(Parser<T> parser, String xml) throws Exception {
        final List<T> out = new ArrayList<T>();
        parser.parse(new StringReader(xml), new Callback<T>() {
            @Override
            public void accept(T result) {
                out.add(result);
            }
        });
        return out;
    }

    @Test
    public void feedSqlTakesLastCountyAndEscapesText() throws Exception {
        List<String> sql = parse(new FeedParser().feedSqlParser, FEED);
        // Each county yields its counties4feed row and then its counties row, and the feed row
        // follows. Trace: ctid "abc" becomes NULL and lon "bad" becomes 0.000000. The feed takes
        // stateid 3, lat 4 and lon 0 from the last county, not the first. " 042 " is read as 42,
        // quotes are doubled and the relay gives 'h:80'. The second feed, with no relay or
        // counties, gets the text 'null' for url, NULL ids and genre 1.
        assertEquals(Arrays.asList(
                "INSERT OR IGNORE INTO counties4feed (feedid,countyid) VALUES (42,30)",
                "INSERT OR IGNORE INTO counties (id,stateid,name,lat,lon) VALUES (30,'2','A',1.500000,-2.000000)",
                "INSERT OR IGNORE INTO counties4feed (feedid,countyid) VALUES (42,NULL)",
                "INSERT OR IGNORE INTO counties (id,stateid,name,lat,lon) VALUES (NULL,'3','O''Brien',4.000000,0.000000)",
                "INSERT OR IGNORE INTO feeds (id,descr,url,mount,genre,countryid,stateid,lat,lon) VALUES "
                        + "(42,'Joe''s Dispatch','h:80','/joe',3,1,3,4.000000,0.000000)",
                "INSERT OR IGNORE INTO feeds (id,descr,url,mount,genre,countryid,stateid,lat,lon) VALUES "
                        + "(7,'Off','null','/off',1,NULL,NULL,0.000000,0.000000)"), sql);
    }

    @Test
    public void stateAndCountrySql() throws Exception {
        FeedParser parser = new FeedParser();
        String states = "<r><state id=\"5\" name=\"Hawai'i\" code=\"HI\"/></r>";
        // Without setArguments the state parser has no country id and must throw
        // IllegalArgumentException. Reaching the assert means nothing was thrown.
        try {
            parse(parser.stateSqlParser, states);
            assertTrue("no country id given", false);
        } catch (IllegalArgumentException expected) {
        }
        // The argument string becomes the countryid column, 9, and the apostrophe in Hawai'i is
        // doubled.
        parser.stateSqlParser.setArguments("9");
        assertEquals(Arrays.asList("INSERT OR IGNORE INTO states (id,name,code,countryid) VALUES (5,'Hawai''i','HI',9)"),
                parse(parser.stateSqlParser, states));

        final List<String> sql = new ArrayList<String>();
        // Besides handing each INSERT to the callback, parse returns the country ids in document
        // order: "2" and then "1".
        Object ids = parser.countrySqlParser.parse(new StringReader(
                "<r><country id=\"2\" name=\"B\" code=\"BB\"/><country id=\"1\" name=\"A\" code=\"AA\"/></r>"),
                new Callback<String>() {
                    @Override
                    public void accept(String result) {
                        sql.add(result);
                    }
                });
        assertEquals(Arrays.asList("2", "1"), ids);
        assertEquals("INSERT OR IGNORE INTO countries (id,name,code) VALUES (2,'B','BB')", sql.get(0));
    }

    @Test
    public void feedListBuildsFeeds() throws Exception {
        List<Feed> feeds = parse(new FeedParser().feedListParser, FEED);
        // Unlike the SQL parser, the Feed parser yields -1 for " 042 ", for bitrate "x" and for
        // the second feed's missing listeners. Districts gather every county name in order, while
        // stateCode, latitude and longitude come from the last county, whose bad lon gives 0.
        Feed f = feeds.get(0);
        assertEquals(-1, f.id); // " 042 " is not a plain integer here
        assertEquals(9, f.listeners);
        assertEquals(-1, f.bitrate);
        assertEquals("Joe's Dispatch", f.name);
        assertTrue(f.online);
        assertEquals("h:80", f.url);
        assertEquals("/joe", f.mount);
        assertEquals(Arrays.asList("A", "O'Brien"), f.districts);
        assertEquals("TX", f.stateCode);
        assertEquals(4f, f.latitude, 0f);
        assertEquals(0f, f.longitude, 0f);
        // Status 1 gives online true and status 2 gives false.
        assertFalse(feeds.get(1).online);
        assertEquals(-1, feeds.get(1).listeners);
    }

    @Test
    public void genreIds() {
        assertEquals(1, FeedParser.genreToId("Public Safety"));
        assertEquals(5, FeedParser.genreToId("Marine"));
        assertEquals(8, FeedParser.genreToId("Disaster Event"));
        // An unknown genre and null both fall back to 1, the same id as Public Safety, while
        // "Rail" above gave 3.
        assertEquals(1, FeedParser.genreToId("Weather"));
        assertEquals(1, FeedParser.genreToId(null));
    }
}
