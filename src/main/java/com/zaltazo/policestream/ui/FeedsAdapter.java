/*
 * Shows feeds from an array held by reference, so changes to its entries appear when the list view
 * redraws. getView reuses recycled rows through a ViewHolder in the row tag. Each row shows the
 * feed name, and its left line lists only the districts, with no state or country codes.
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

public final class FeedsAdapter extends BaseAdapter {
	private final Context context;
	private Feed[] stations;

	/**
	 * The array is kept as given and must not be null, because getCount reads its length.
	 */
	public FeedsAdapter(Context context, Feed[] stations) {
		this.context = context;
		this.stations = stations;
	}

	@Override
	public final int getCount() {
		return stations.length;
	}

	@Override
	public final Object getItem(int position) {
		return stations[position];
	}

	@Override
	public final long getItemId(int position) {
		// The position serves as the id, so ids follow the array order.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final View rowView;
		final ViewHolder holder;

		// A row is inflated and its three text views looked up only when there is no recycled
		// view. A reused view must hold this adapter's ViewHolder in its tag.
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

		// The position must lie within the array, or the array access throws.
		Feed feed = (Feed) getItem(position);

		List<String> districts = feed.districts;

		holder.nameView.setText(feed.name);
		holder.rightView.setText(feed.name);
		// Districts joined with commas and no state or country code: ["A","B"] gives "A,B". An
		// empty list gives "".
		String str = "";
		for (int i = 0; i < districts.size(); i++) {
			str += districts.get(i);
			if (i < districts.size() - 1) {
				str += ",";
			}
		}
		holder.leftView.setText(str);

		return rowView;
	}

	private static final class ViewHolder {
		TextView nameView;
		TextView leftView;
		TextView rightView;
	}
}
