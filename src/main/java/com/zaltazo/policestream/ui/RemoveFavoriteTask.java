package com.zaltazo.policestream.ui;

import com.zaltazo.feeds.Feed;

import java.util.function.Supplier;

/**
 * Removes the favorite at position from the fragment's array, then refreshes the list adapter.
 */
final class RemoveFavoriteTask implements Supplier<Void> {
	private final FavoritesLongClickListener outerInstance;
	private final int position;

	RemoveFavoriteTask(FavoritesLongClickListener outerInstance, int position) {
		this.outerInstance = outerInstance;
		this.position = position;
	}

	@Override
	public final Void get() {
		FavoritesLongClickListener instance = outerInstance;
		int myPos = position;
		
		Feed[] stations = instance.fragment.favorites;
		int length = stations.length;
		Feed[] newArray = null;
		// position must be a valid index. Any other value writes past the end of the shorter
		// array.
		if (length > 0) {
			// Copy every favorite except the one at the removed position
			newArray = new Feed[length - 1];
			for (int i = 0, j = 0; i < length; ++i) {
				if (i != myPos) {
					newArray[j++] = instance.fragment.favorites[i];
				}
			}
		}
		instance.fragment.favorites = newArray;
		// setStations copies the array, so it must be called before notifyDataSetChanged for the
		// removal to show.
		FavoritesAdapter adapter = FavoritesFragment.adapterOf(instance.fragment.listView);
		adapter.setStations(instance.fragment.favorites);
		adapter.notifyDataSetChanged();

		return null;
	}
}
