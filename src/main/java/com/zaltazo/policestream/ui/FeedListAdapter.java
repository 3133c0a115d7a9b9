/*
 * Shows feeds from a List held by reference, not copied. Changes the caller makes to that list
 * appear once the list view refreshes. getView reuses recycled rows through a ViewHolder stored in
 * the row tag. Each row shows the feed name, the listener count, and a line with the districts
 * followed by the state and country codes.
 */
package com.zaltazo.policestream.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltazo.feeds.Feed;

import java.util.List;

public final class FeedListAdapter extends BaseAdapter {
	private final Context context;
	private List<Feed> stations;

	/**
	 * The list is stored as given and must not be null, because getCount reads its size.
	 */
	public FeedListAdapter(Context context, List<Feed> stations) {
		this.context = context;
		this.stations = stations;
	}

	@Override
	public final int getCount() {
		return stations.size();
	}

	@Override
	public final Object getItem(int position) {
		return stations.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// indexOf returns the first element equal to the item and scans the list each time. If two
		// feeds compare equal, both rows get the lower index as their id.
		return stations.indexOf(getItem(position));
	}

	@SuppressWarnings("deprecation")
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final View rowView;
		final ViewHolder holder;

		// A row is inflated only without a recycled view. A reused row must carry this adapter's
		// ViewHolder in its tag.
		if (convertView == null) {
			rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIds.LayoutIds.feeds_row, parent, false);
			TextView nameView = (TextView) rowView.findViewById(ResourceIds.ViewIds.name); 
			TextView leftView = (TextView) rowView.findViewById(ResourceIds.ViewIds.left); 
			TextView rightView = (TextView) rowView.findViewById(ResourceIds.ViewIds.right); 

			holder = new ViewHolder();
			holder.nameView = nameView;
			holder.leftView = leftView;
			holder.rightView = rightView;
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) rowView.getTag();
		}

		Feed feed = (Feed) getItem(position);

		List<String> districts = feed.districts;

		holder.nameView.setText(feed.name);
		// The listener count is always shown here, with no online check.
		holder.rightView.setText("listeners " + feed.listeners);
		String str = "";
		for (int i = 0; i < districts.size(); i++) {
			str += districts.get(i);
			if (i < districts.size() - 1) {
				str += ",";
			}
		}
		// Districts ["A","B"], state code "X", country code "Y" give "A,B X,Y".
		str += " " + feed.stateCode + "," + feed.countryCode;
		holder.leftView.setText(str);

		return rowView;
	}

	private static final class ViewHolder {
		TextView nameView;
		TextView leftView;
		TextView rightView;
	}
}
