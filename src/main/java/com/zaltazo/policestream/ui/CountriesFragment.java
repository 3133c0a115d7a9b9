/*
 * Shows the country list from the host activity's stream database and opens a StatesFragment for
 * the picked country. onStart starts a CountriesLoadTask, which reads the countries in the
 * background into the countries field, then either binds them to the list or broadcasts a database
 * error. The click listener indexes that same array with the clicked position, and onStop cancels
 * the task.
 */
package com.zaltazo.policestream.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class CountriesFragment extends Fragment {
	private static String TAG = "CountriesFragment";
	private CountriesLoadTask loadTask;
	private ListView listView;
	/**
	 * Cached across restarts of the fragment: once loaded, it is reused, and it is also what click
	 * positions index into.
	 */
	private SqliteUtil.Region[] countries;

	private final class CountriesLoadTask extends AsyncTask<MainActivity, Void, SqliteUtil.Region[]> {

		@Override
		protected SqliteUtil.Region[] doInBackground(MainActivity... params) {
			return loadCountries(params);
		}

		@Override
		protected void onPostExecute(SqliteUtil.Region[] result) {
			// onStop cancels the task, so a late result must not touch views after the fragment
			// stops.
			if (isCancelled()) {
				return;
			}

			MainActivity host = (MainActivity) getActivity();

			// A null result counts as a database error only when the integrity check also fails.
			// The error is announced by a local broadcast. A null result that passes the check binds
			// no list.
			if (result == null && !host.getStreamDb().checkIntegrity()) {
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(host);
				lbm.sendBroadcast(new Intent("com.example.policestream.dberror"));
			} else if (result != null) {

				ArrayAdapter<SqliteUtil.Region> adapter = new ArrayAdapter<SqliteUtil.Region>(getActivity(),
						android.R.layout.simple_list_item_1, result);

				listView.setAdapter(adapter);

				listView.setOnItemClickListener(itemClickListener);
			}
		}

		@Override
		protected void onCancelled() {
		}

		private SqliteUtil.Region[] loadCountries(MainActivity... params) {
			try {
				// Queries only while the cache is empty; a failed query is swallowed and leaves
				// null, so the next onStart retries.
				if (countries == null) {
					countries = params[0].getStreamDb().getCountries();
				}
			} catch (Exception e) {
			}

			return countries;
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int item, long id) {
			AppLog.debug(TAG, "onItemClick");
			Bundle data = new Bundle();
			// The adapter was built from this same array, so the list position matches the index
			// here.
			int coid = countries[item].id;
			data.putInt("coid", coid);
			Fragment ctf = new StatesFragment();
			ctf.setArguments(data);

			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(ResourceIds.ViewIds.fragment_holder, ctf);
			// Adding the transaction to the back stack lets Back return to the country list.
			ft.addToBackStack("extra");
			ft.commit();
		}
	};

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		AppLog.debug(TAG, "onCreateView");

		View v = inflater.inflate(ResourceIds.LayoutIds.allfeeds, container, false);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		AppLog.debug(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreate");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		AppLog.debug(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onStart() {
		AppLog.debug(TAG, "onStart");
		super.onStart();
		MainActivity host = (MainActivity) getActivity();
		host.setRefreshVisible(false);
		// The list is looked up among the host activity's views, not in this fragment's own
		// inflated view.
		listView = (ListView) host.findViewById(ResourceIds.ViewIds.list);
		loadTask = new CountriesLoadTask();
		loadTask.execute(host);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AppLog.debug(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// loadTask is always set, since onStart creates it before any stop; cancel(true) may
		// interrupt the background query.
		loadTask.cancel(true);
	}

	@Override
	public void onDestroy() {
		AppLog.debug(TAG, "onDestroy");
		super.onDestroy();
	}
}
