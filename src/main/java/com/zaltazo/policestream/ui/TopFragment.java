/*
 * Shows the top feeds from FeedRepository, marking any that are bookmarked as favorites. The
 * results stay in the fragment's fields for cacheDuration. Within that window onStart binds the
 * existing adapter again and fades the list in. Otherwise it hides the list and runs a
 * TopLoadTask, whose onPostExecute fades the list in, fades the spinner out and binds a new
 * adapter. Taps and long presses index the same feeds list the adapter shows.
 */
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

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zaltazo.feeds.Feed;

import java.util.ArrayList;

public class TopFragment extends android.support.v4.app.Fragment {
    
    private FeedListAdapter adapter;
    
    private ArrayList<Feed> feeds;
    
    private Feed[] bookmarks;
    
    private static String tag = "TopFragment";
    

    ListView listView;
    ProgressBar progressBar;
    
    /**
     * Read from config_shortAnimTime only on the load path; the cached path reuses the value from
     * the last load.
     */
    private int animDuration;
    
    /**
     * Starts at 0, so the first start always loads: any current time minus 0 is far above 300000.
     */
    private long lastLoadTime;
    
    /**
     * 300000 ms, which is 5 minutes.
     */
    private static long cacheDuration = 300000;
    
    TopLoadTask loadTask;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(tag, "onCreateView:" + feeds);
        return inflater.inflate(ResourceIds.LayoutIds.top_feeds, container, false);
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        AppLog.debug(tag, "onCreate");
        super.onCreate(bundle);
    }

    @Override
    public final void onStart() {
        AppLog.debug(tag, "onStart");
        super.onStart();
        MainActivity main = (MainActivity) getActivity();
        // Shows the activity's refresh control while this list is visible.
        main.setRefreshVisible(true);
        listView = (ListView) main.findViewById(ResourceIds.ViewIds.list);
        progressBar = (ProgressBar) main.findViewById(ResourceIds.ViewIds.loading_spinner);
        // load list every 5 minutes, using the cache in between
        if (System.currentTimeMillis() - lastLoadTime < cacheDuration) {
            progressBar.setVisibility(View.GONE);
            // The alpha is set to 0 first so the animation fades the cached list in from
            // invisible.
            ViewHelper.setAlpha(listView, 0);
            listView.setAdapter(adapter);
            listView.setOnItemLongClickListener(itemLongClickListener);
            listView.setOnItemClickListener(itemClickListener);
            ViewPropertyAnimator.animate(listView).alpha(1.0f).setDuration(animDuration).setListener(null);
        } else {
            // The list stays hidden and the spinner visible until onPostExecute runs.
            listView.setVisibility(View.GONE);
            animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loadTask = new TopLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // After cancel, onPostExecute is skipped, so a result that arrives after the fragment
        // stops is not bound.
        loadTask.cancel(true);
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
                final long id) {
            final MainActivity activity = (MainActivity) getActivity();
            activity.showBookmarkMenu(feeds.get(position).id, true, null);
            return true;
        }

    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> arg0, final View view, final int pos, final long id) {
            AppLog.debug(tag, "onItemClick");
            final Feed f = feeds.get(pos);
            ((MainActivity) getActivity()).prepareFeed(f, true);
        }
    };
    
    final class TopLoadTask extends AsyncTask<Void, Void, Void> {

        TopLoadTask() {

        }

        @Override
        protected final Void doInBackground(final Void... arg0) {
            try {
                // A failed fetch leaves feeds null; a failed bookmark read leaves them unflagged.
                feeds = FeedRepository.fetchFeeds();
                final MainActivity activity = (MainActivity) getActivity();
                bookmarks = activity.getStreamDb().getBookmarks();
                if (bookmarks != null) {
                    // Each bookmark marks at most the first feed with the same id, checking every
                    // feed for every bookmark.
                    for (Feed feed : bookmarks) {
                        for (Feed f2 : feeds) {
                            if (f2.id == feed.id) {
                                f2.favorite = true;
                                break;
                            }
                        }
                    }
                }

            } catch (final Exception e) {
                AppLog.error(tag, "load top feeds " + e);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final Void result) {
            ViewHelper.setAlpha(listView, 0f);
            listView.setVisibility(View.VISIBLE);
            ViewPropertyAnimator.animate(listView).alpha(1.0f).setDuration(animDuration).setListener(null);
            // The spinner is set to GONE once its fade ends, so it no longer takes up layout
            // space.
            ViewPropertyAnimator.animate(progressBar).alpha(0.0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {

                @Override
                public final void onAnimationEnd(Animator animator) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // A failed fetch shows no list and is not cached, so the next start loads again.
            if (feeds == null) {
                listView.setAdapter(null);
                lastLoadTime = 0;
                return;
            }
            adapter = new FeedListAdapter(getActivity(), feeds);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
            // Setting the time only after a successful bind starts the 5-minute cache window.
            lastLoadTime = System.currentTimeMillis();
        }
        
        @Override
        protected final void onCancelled() {
        }

    }
}
