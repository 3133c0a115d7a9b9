/*
 * Shows the feeds of one state, whose id arrives as argument "stid" (default 1). On each start a
 * FeedsLoadTask reads the feeds from the activity's stream database into the feeds field on a
 * background thread. onPostExecute then binds them to the activity's list view. A tap passes the
 * feed to MainActivity.prepareFeed and a long press opens the bookmark menu; both index the same
 * array the adapter was built from.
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

import com.zaltazo.feeds.Feed;

public class StateFeedsFragment extends android.support.v4.app.Fragment {

    private ListView listView;
    
    private FeedsLoadTask loadTask;
    
    /**
     * Written on the background thread and read on the main thread by onPostExecute and the
     * listeners. List positions match the indices of this array.
     */
    private Feed[] feeds;
    
    private static String tag = "StateFeedsFragment";
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.allfeeds, container, false);
        return view;
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onStart() {
        super.onStart();

        Bundle args = getArguments();
        int stateId = args.getInt("stid", 1);

        MainActivity mainActivity = (MainActivity) getActivity();
        // The list is found in the activity's views, not in the view this fragment inflated.
        listView = (ListView) mainActivity.findViewById(ResourceIds.ViewIds.list);
        // A new load runs each time this method runs, and onStop cancels it.
        loadTask = new FeedsLoadTask();
        loadTask.execute(stateId);
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a late result is
        // not bound.
        loadTask.cancel(true);
    }

    private final class FeedsLoadTask extends AsyncTask<Integer, Void, Void> {

        private FeedsLoadTask() {
            super();

        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                final MainActivity activity = (MainActivity) getActivity();
                // A state without feeds gives null, and so does a failed load.
                feeds = activity.getStreamDb().getFeedsByState(params[0]);
            } catch (Exception e) {
                AppLog.error(tag, "load feeds " + e);
                feeds = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task, or one that found no feeds, leaves the list view untouched.
            if (!isCancelled() && feeds != null) {
                FeedsAdapter adapter = new FeedsAdapter(getActivity(), feeds);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(itemClickListener);
                listView.setOnItemLongClickListener(itemLongClickListener);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> arg0, final View view, final int pos, final long id) {
            AppLog.debug(tag, "onItemClick");
            // Passes false to prepareFeed, where TopFragment passes true.
            final Feed f = feeds[pos];
            ((MainActivity) getActivity()).prepareFeed(f, false);
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
                final long id) {
            final MainActivity activity = (MainActivity) getActivity();
            activity.showBookmarkMenu(feeds[position].id, true, null);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };
}
