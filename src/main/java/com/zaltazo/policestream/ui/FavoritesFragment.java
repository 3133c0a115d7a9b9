/*
 * Lists bookmarked feeds from the host database, then refreshes each one over the network before
 * allowing interaction. onStart runs FavoritesLoadTask, whose result either shows a no-favorites
 * dialog or binds a FavoritesAdapter and starts FavoritesRefreshTask. That task replaces the
 * favorites entries in place and pushes them into the adapter. The loaded flag is set only when
 * the refresh completes and is cleared on load and on stop; it gates both click listeners.
 */
package com.zaltazo.policestream.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.zaltazo.feeds.Feed;

public class FavoritesFragment extends Fragment {
	private static String TAG = "FavoritesFragment";
	ListView listView;
	boolean loaded;

	Feed[] favorites;
	private FavoritesLoadTask loadTask;
	private FavoritesRefreshTask refreshTask;

	/**
	 * The cast throws when the list's adapter is a wrapper, and the catch then unwraps it; a null
	 * adapter passes the cast and returns null.
	 */
	static FavoritesAdapter adapterOf(ListView v) {
		ListAdapter a = v.getAdapter();
		try {
			a = (FavoritesAdapter) a;
		} catch (Exception cce) {
			ListAdapter wa = ((WrapperListAdapter) a).getWrappedAdapter();
			a = (FavoritesAdapter) wa;
		}
		return (FavoritesAdapter) a;
	}

	private final class FavoritesRefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Entries are replaced in place, so an exception stops the loop with earlier
				// entries fresh and later ones still from the database.
				for (int i = 0; i < favorites.length; i++) {
					int fId = favorites[i].id;
					favorites[i] = FeedRepository.fetchFeed(fId);
				}
			} catch (Exception ce) {
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled() || favorites == null) {
				return;
			}
			FavoritesAdapter a = adapterOf(listView);
			a.setStations(favorites);
			a.notifyDataSetChanged();

			loaded = true;
		}

		@Override
		protected void onCancelled() {
		}
	}

	private final class FavoritesLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return loadFavorites();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clicks stay disabled until the refresh task sets loaded again.
			loaded = false;
			if (isCancelled()) {
				return;
			}

			// A null array means no bookmarks were read, because getBookmarks either returned null
			// or threw.
			if (favorites == null) {
				AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle(ResourceIds.StringIds.info)
				.setMessage(ResourceIds.StringIds.no_fav_msg)
				.setPositiveButton(ResourceIds.StringIds.dialog_ok_btn_message,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				dlg.show();
				return;
			}

			FavoritesAdapter a = new FavoritesAdapter(getActivity(), favorites);
			listView.setAdapter(a);
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnItemLongClickListener(itemLongClickListener);

			// The refresh starts only after a successful load, so refreshTask can still be null
			// when onStop runs.
			refreshTask = new FavoritesRefreshTask();
			refreshTask.execute();
		}

		@Override
		protected void onCancelled() {
		}

		private Void loadFavorites() {
			try {
				MainActivity host = (MainActivity) getActivity();
				SqliteUtil db = host.getStreamDb();
				// Any exception is swallowed, leaving favorites at its previous value.
				favorites = db.getBookmarks();
			} catch (Exception br) {
			}

			return null;
		}

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(ResourceIds.LayoutIds.allfeeds, container, false);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		loaded = false;
		MainActivity host = (MainActivity) getActivity();
		host.setRefreshVisible(false);
		listView = (ListView) host.findViewById(ResourceIds.ViewIds.list);
		loadTask = new FavoritesLoadTask();
		loadTask.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		loadTask.cancel(true);
		if (refreshTask != null)
			refreshTask.cancel(true);
		loaded = false;
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int idx, long arg3) {
			AppLog.debug(TAG, "onItemClick");

			// Clicks are ignored until the refresh finishes, so prepareFeed always receives true
			// as its second argument.
			if (loaded) {
				Feed f = favorites[idx];
				MainActivity a = (MainActivity) getActivity();
				a.prepareFeed(f, loaded);
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new FavoritesLongClickListener(this) {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
			AppLog.debug(TAG, "onItemLongClick");

			// Returning false before loading leaves the long press unhandled; returning true after
			// showing the menu consumes it.
			if (!loaded) {
				return false;
			}

			MainActivity host = (MainActivity) getActivity();

			RemoveFavoriteTask rft = new RemoveFavoriteTask(this, position);
			host.showBookmarkMenu(favorites[position].id, false, rft);
			return true;
		}
	};
}
