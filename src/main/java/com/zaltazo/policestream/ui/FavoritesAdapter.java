/*
 * Shows favorite feeds in a list view. The adapter keeps its own array of new Feed objects built
 * from the given ones, so reordering or replacing the caller's array alone does not change the
 * rows. After setStations, a caller must call notifyDataSetChanged, as RemoveFavoriteTask does.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag. It fills in the name,
 * the listener count or a loading text, an online or offline icon, and a line with the districts
 * and location.
 */
package com.zaltazo.policestream.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltazo.feeds.Feed;

import java.util.List;

final class FavoritesAdapter extends BaseAdapter {
	private final Context context;

	private Feed[] stations;

	public FavoritesAdapter(Context context, Feed[] stations) {
		this.context = context;
		setStations(stations);
	}

	/**
	 * Builds a new array of the same length and fills it with new Feed objects made from each
	 * entry. The stations argument must not be null, because its length is read first.
	 */
	final void setStations(Feed[] stations) {
		this.stations = new Feed[stations.length];
		for (int i = 0; i < stations.length; i++) {
			this.stations[i] = new Feed(stations[i]);
		}
	}

	@Override
	public int getCount() {
		return stations.length;
	}

	@Override
	public Object getItem(int position) {
		return stations[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so after a removal the later items take on new ids.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View rowView;
		final ViewHolder holder;

		// A row is inflated and its four views looked up only when no recycled view is given. A
		// recycled view must come from this adapter, because its tag is cast back to ViewHolder.
		if (convertView == null) {
			rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIds.LayoutIds.fav_row, parent, false);
			TextView nameView = (TextView) rowView.findViewById(ResourceIds.ViewIds.name); 
			TextView leftView = (TextView) rowView.findViewById(ResourceIds.ViewIds.left); 
			TextView rightView = (TextView) rowView.findViewById(ResourceIds.ViewIds.right); 
			ImageView iconView = (ImageView) rowView.findViewById(ResourceIds.ViewIds.icon); 

			holder = new ViewHolder();
			holder.nameView = nameView;
			holder.leftView = leftView;
			holder.rightView = rightView;
			holder.iconView = iconView;
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) rowView.getTag();
		}

		Feed feed = (Feed) getItem(position);

		List<String> districts = feed.districts;

		holder.nameView.setText(feed.name);
		// Online feeds show their listener count and the online icon. Offline feeds show a loading
		// text and the offline icon.
		if (feed.online) {
			holder.rightView.setText("listeners " + feed.listeners);
			holder.iconView.setImageResource(ResourceIds.DrawableIds.online);
		} else {
			holder.rightView.setText("listeners loading");
			holder.iconView.setImageResource(ResourceIds.DrawableIds.offline);
		}

		// Joins districts with commas: ["A","B"], state code "X", country code "Y" gives "A,B X,Y".
		// With no districts it gives " X,Y".
		String str = "";
		for (int i = 0; i < districts.size(); i++) {
			str += districts.get(i);
			if (i < districts.size() - 1) {
				str += ",";
			}
		}
		// The state and country codes are appended only when both are set.
		if (feed.stateCode != null && feed.countryCode != null) {
			str += " " + feed.stateCode + "," + feed.countryCode;
		}
		holder.leftView.setText(str);

		return rowView;
	}

	private static final class ViewHolder {
		TextView nameView;
		TextView leftView;
		TextView rightView;
		ImageView iconView;
	}
}
