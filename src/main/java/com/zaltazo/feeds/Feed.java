package com.zaltazo.feeds;

import java.util.ArrayList;
import java.util.List;

/**
 * One feed as the feed API and the stream database describe it. url holds the relay as host:port
 * and mount the path on it; districts holds the county names and is never null.
 */
public class Feed {
	public int id, status, listeners, bitrate;
	public String name, genre, mount, url, stateCode, countryCode;
	public boolean online, favorite;
	public float latitude, longitude;
	public List<String> districts = new ArrayList<String>();

	public Feed() {
	}

	public Feed(Feed other) {
		id = other.id;
		status = other.status;
		listeners = other.listeners;
		bitrate = other.bitrate;
		name = other.name;
		genre = other.genre;
		mount = other.mount;
		url = other.url;
		stateCode = other.stateCode;
		countryCode = other.countryCode;
		online = other.online;
		favorite = other.favorite;
		latitude = other.latitude;
		longitude = other.longitude;
		districts = new ArrayList<String>(other.districts);
	}
}
