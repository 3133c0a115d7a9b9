/*
 * Removes the favorite at the given position from the fragment's array. It stores the shorter
 * array back on the fragment, then rebuilds the list adapter from it and notifies the adapter.
 */
package com.zaltazo.policestream.ui;

import com.zaltazo.feeds.Feed;

import java.util.function.Supplier;

final class RemoveFavoriteTask implements Supplier<Void> {
	private final FavoritesLongClickListener listener;
	private final int position;

	RemoveFavoriteTask(FavoritesLongClickListener listener, int position) {
		this.listener = listener;
		this.position = position;
	}

	@Override
	public final Void get() {
		Feed[] stations = listener.fragment.favorites;
		int length = stations.length;
		Feed[] newArray = null;
		if (length > 0) {
			// Copy every favorite except the one at the removed position
			newArray = new Feed[length - 1];
			// The index i walks the old array and j walks the new one. The position must be in
			// range: with length 3 and position 1, entries 0 and 2 are copied.
			for (int i = 0, j = 0; i < length; ++i) {
				if (i != position) {
					newArray[j++] = listener.fragment.favorites[i];
				}
			}
		}
		// The fragment gets the new array before the adapter rebuilds its rows from it.
		listener.fragment.favorites = newArray;
		FavoritesAdapter adapter = FavoritesFragment.adapterOf(listener.fragment.listView);
		adapter.setStations(listener.fragment.favorites);
		adapter.notifyDataSetChanged();

		return null;
	}
}
