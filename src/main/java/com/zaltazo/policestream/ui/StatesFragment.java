package com.zaltazo.policestream.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.o;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the regions of the country in the "coid" argument (default 1). Tapping one opens
 * StateFeedsFragment for that region.
 */
public class StatesFragment extends android.support.v4.app.f {

    private ListView listView;
    
    private StatesLoadTask loadTask;

    private StreamRepository.Region[] states;
    
    private static String tag = "StatesFragment";
    
    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.allfeeds, container, false);
        return view;
    }

    @Override
    public final void a(final Activity activity) {
        super.a(activity);
    }

    @Override
    public final void d() {
        super.d();

        Bundle args = p;
        int countryId = args.getInt("coid", 1);
        listView = (ListView) i().findViewById(R.id.list);
        loadTask = new StatesLoadTask();
        loadTask.execute(countryId);
    }

    @Override
    public final void d(Bundle state) {
        super.d(state);
    }

    @Override
    public final void e() {
        super.e();
        loadTask.cancel(true);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long id) {

            AppLog.debug(tag, "onItemClick");
            Bundle bundle = new Bundle();
            // StateFeedsFragment reads this key as its region id.
            bundle.putInt("stid", states[pos].id);
            StateFeedsFragment fragment = new StateFeedsFragment();
            fragment.e(bundle);

            o transaction = i().d().a();
            transaction.a();
            transaction.a(R.id.fragment_holder, fragment);
            transaction.a("extra");
            transaction.d();
        }
    };

    private final class StatesLoadTask extends AsyncTask<Integer, Void, Void> {

        private StatesLoadTask() {
            super();
        }

        @Override
        protected final Void doInBackground(final Integer... countryId) {
            try {
                // Loaded only once per fragment instance; later runs reuse the array.
                if(states == null) {
                    final StreamRepository streamDb = ((MainActivity) i()).getStreamDb();
                    states = streamDb.getStates(countryId[0]);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected final void onPostExecute(final Void result) {
            // A cancelled task leaves the list view untouched.
            if (!isCancelled()) {
                final ArrayAdapter<StreamRepository.Region> adapdter = new ArrayAdapter<StreamRepository.Region>(i(),
                        android.R.layout.simple_list_item_1, states);
                listView.setAdapter(adapdter);
                listView.setOnItemClickListener(itemClickListener);
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
