package com.zaltazo.policestream.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zaltazo.feeds.Feed;

import java.util.ArrayList;

/**
 * Top feeds list. Feeds that also appear in the bookmarks are flagged as bookmarked.
 */
public class TopFragment extends android.support.v4.app.f {
    
    private FeedListAdapter adapter;
    
    private ArrayList<Feed> feeds;
    
    private Feed[] recentFeeds;
    
    private static String tag = "TopFragment";
    

    ListView listView;
    ProgressBar progressBar;
    
    private int animDuration;
    
    private long lastLoadTime;
    
    /**
     * 300000 ms = 5 minutes.
     */
    private static long cacheDuration = 300000;
    
    TopLoadTask loadTask;

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(tag, "onCreateView:" + feeds);
        return inflater.inflate(R.layout.top_feeds, container, false);
    }

    @Override
    public final void a(final Activity activity) {
        super.a(activity);
    }

    @Override
    public final void a(final Bundle bundle) {
        AppLog.debug(tag, "onCreate");
        super.a(bundle);
    }

    @Override
    public final void d() {
        AppLog.debug(tag, "onStart");
        super.d();
        MainActivity main = (MainActivity) i();
        main.setRefreshVisible(true);
        listView = (ListView) main.findViewById(R.id.list);
        progressBar = (ProgressBar) main.findViewById(R.id.loading_spinner);
        // load list every 5 minutes, using the cache in between
        if (System.currentTimeMillis() - lastLoadTime < cacheDuration) {
            // The cached path reuses the adapter and animDuration from the last completed load.
            progressBar.setVisibility(View.GONE);
            com.a.c.a_2.a(listView, 0);
            listView.setAdapter(adapter);
            listView.setOnItemLongClickListener(itemLongClickListener);
            listView.setOnItemClickListener(itemClickListener);
            com.a.c.b.a(listView).a(1.0f).a(animDuration).a((com.a.a.a.a_2)null);
        } else {
            listView.setVisibility(View.GONE);
            // animDuration is read only on a fresh load.
            animDuration = j().getInteger(android.R.integer.config_shortAnimTime);

            loadTask = new TopLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public final void d(final Bundle state) {
        super.d(state);
    }

    @Override
    public final void e() {
        super.e();
        loadTask.cancel(true);
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
                final long id) {
            final MainActivity activity = (MainActivity) i();
            // Positions index feeds, the same list handed to the adapter, so both must stay in
            // step.
            activity.showBookmarkMenu(feeds.get(position).id, true, null);
            return true;
        }

    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> arg0, final View view, final int pos, final long id) {
            AppLog.debug(tag, "onItemClick");
            final Feed f = feeds.get(pos);
            ((MainActivity) i()).prepareFeed(f, true);
        }
    };
    
    final class TopLoadTask extends AsyncTask<Void, Void, Void> {

        private TopLoadTask() {

        }

        @Override
        protected final Void doInBackground(final Void... arg0) {
            try {
                // Exceptions are swallowed. feeds may keep its previous value or stay null, and
                // onPostExecute still uses it.
                feeds = FeedRepository.fetchFeeds();
                final MainActivity activity = (MainActivity) i();
                recentFeeds = activity.getStreamDb().getBookmarks();
                if (recentFeeds != null) {
                    // Matches by id. Only the first feed with a bookmark's id is flagged; the cost
                    // is bookmarks × feeds.
                    for (Feed feed : recentFeeds) {
                        for (Feed f2 : feeds) {
                            if (f2.id == feed.id) {
                                f2.bookmarked = true;
                                break;
                            }
                        }
                    }
                }

            } catch (final Exception e) {
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final Void result) {
            com.a.c.a_2.a(listView, 0f);
            listView.setVisibility(View.VISIBLE);
            com.a.c.b.a(listView).a(1.0f).a(animDuration).a((com.a.a.a.a_2)null);
            com.a.c.b.a(progressBar).a(0.0f).a(animDuration).a(new com.a.a.b() {

                @Override
                public final void a(com.a.a.a animator) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            
            adapter = new FeedListAdapter(i(), feeds);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
            // Set even when the fetch threw, so the next 5 minutes reuse whatever feeds holds.
            lastLoadTime = System.currentTimeMillis();
        }
        
        @Override
        protected final void onCancelled() {
        }

    }
}
