package com.zaltazo.policestream.ui;

import android.widget.AdapterView;

/**
 * FavoritesFragment's long-click listener. It holds its fragment, whose favorites and list
 * RemoveFavoriteTask updates after a bookmark is cleared.
 */
abstract class FavoritesLongClickListener implements AdapterView.OnItemLongClickListener {
	final FavoritesFragment fragment;

	FavoritesLongClickListener(FavoritesFragment fragment) {
		this.fragment = fragment;
	}
}
