/*
 * Lists the regions of one country, whose id arrives as "coid" (default 1). A StatesLoadTask fills
 * the states field from the activity's database and binds it to the list. Tapping a region opens a
 * StateFeedsFragment for that region's id in fragment_holder. The transaction goes on the back
 * stack, so Back returns to this list.
 */
package com.zaltazo.policestream.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class StatesFragment extends android.support.v4.app.Fragment {

    private ListView listView;
    
    private StatesLoadTask loadTask;

    /**
     * Loaded at most once per fragment instance: doInBackground skips the query when this is
     * already set, so a later start reuses it.
     */
    private SqliteUtil.Region[] states;
    
    private static String tag = "StatesFragment";
    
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
        int countryId = args.getInt("coid", 1);
        listView = (ListView) getActivity().findViewById(ResourceIds.ViewIds.list);
        loadTask = new StatesLoadTask();
        loadTask.execute(countryId);
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public final void onStop() {
        super.onStop();
        loadTask.cancel(true);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long id) {

            AppLog.debug(tag, "onItemClick");
            Bundle bundle = new Bundle();
            // The region id becomes the "stid" argument that StateFeedsFragment reads.
            bundle.putInt("stid", states[pos].id);
            StateFeedsFragment fragment = new StateFeedsFragment();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(ResourceIds.ViewIds.fragment_holder, fragment);
            // With the transaction on the back stack, Back undoes the replace and shows this list
            // again.
            transaction.addToBackStack("extra");
            transaction.commit();
        }
    };

    private final class StatesLoadTask extends AsyncTask<Integer, Void, Void> {

        private StatesLoadTask() {
            super();
        }

        @Override
        protected final Void doInBackground(final Integer... countryId) {
            try {
                // If the load fails, states stays null, so the next start queries again.
                if(states == null) {
                    final SqliteUtil streamDb = ((MainActivity) getActivity()).getStreamDb();
                    states = streamDb.getStates(countryId[0]);
                }
            } catch (Exception e) {
                AppLog.error(tag, "load states " + e);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final Void result) {
            // A cancelled task, or one that found no states, leaves the list view untouched.
            if (!isCancelled() && states != null) {
                // ArrayAdapter shows each Region's toString in a single-line row.
                final ArrayAdapter<SqliteUtil.Region> adapter = new ArrayAdapter<SqliteUtil.Region>(getActivity(),
                        android.R.layout.simple_list_item_1, states);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(itemClickListener);
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
