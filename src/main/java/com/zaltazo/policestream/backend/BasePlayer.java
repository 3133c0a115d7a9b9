/*
 * Defines what a stream player provides: playing a source, cached playback, stop, volume, init,
 * release and access to its DownloadManager. It also holds the PoliceService the player reports
 * to. Subclasses read the saved volume through getVolume and pass a finished MediaPlayer to
 * releaseAsync to free it off the calling thread. The three name lookups turn integer player
 * states, error codes and info codes into text for the log.
 */
package com.zaltazo.policestream.backend;

import android.media.MediaPlayer;

import com.zaltazo.policestream.ui.DownloadManager;
import com.zaltazo.policestream.ui.PoliceService;

public abstract class BasePlayer {
	public abstract void play(String currentSource);
	public abstract void release();
	
	public abstract void setVolume(int vol);
	public abstract void playCached();
	public abstract void stop();
	public abstract void init();
	public abstract DownloadManager getSource();
	
	protected PoliceService service;
	public BasePlayer(PoliceService service) {
		this.service = service;
	}
	
	/**
	 * Reads "volume" from the "global" shared preferences opened with mode 0. Without a service,
	 * or when the key is absent, the result is 50.
	 */
	final int getVolume() {
		return service != null ? service.getSharedPreferences("global", 0).getInt("volume", 50) : 50;
	}
	
	/**
	 * Release runs on a new daemon thread, so the caller does not wait for release() to return and
	 * the thread does not keep the process alive. A null player starts no thread.
	 */
	final void releaseAsync(final MediaPlayer player) {
		if (player != null) {
			Runnable r = new Runnable() {
				@Override
				public final void run() {
					if (player != null) {
						player.release();
					}
				}
			};
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Maps the state codes FilePlayer stores in TrackedMediaPlayer.state (1 to 6) to log names;
	 * any other value gives "UNKNOWN".
	 */
	final static String stateName(int state) {
		String ret;
		switch (state) {
			case 1:
				ret = "STOPPED";
				break;
			case 2:
				ret = "PLAYING";
				break;
			case 3:
				ret = "BUFFERING";
				break;
			case 4:
				ret = "ERROR";
				break;
			case 5:
				ret = "INITED";
				break;
			case 6:
				ret = "RELEASED";
				break;
			default:
				ret = "UNKNOWN";
				break;
		}
		return ret;
	}

	/**
	 * Turns a MediaPlayer error code into the name of its constant; for example -1004 gives
	 * "MEDIA_ERROR_IO", and unlisted codes give "UNKNOWN".
	 */
	final static String mediaErrorName(int error) {
		String ret;
		switch (error) {
			case -1010:
				ret = "MEDIA_ERROR_UNSUPPORTED";
				break;
			case -1007:
				ret = "MEDIA_ERROR_MALFORMED";
				break;
			case -1004:
				ret = "MEDIA_ERROR_IO";
				break;
			case -110:
				ret = "MEDIA_ERROR_TIMED_OUT";
				break;
			case 100:
				ret = "MEDIA_ERROR_SERVER_DIED";
				break;
			case 200:
				ret = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
				break;
			case 1:
				ret = "MEDIA_ERROR_UNKNOWN";
				break;
			default:
				ret = "UNKNOWN";
				break;
		}
		return ret;
	}

	/**
	 * Same for the codes passed to OnInfoListener; for example 701 gives
	 * "MEDIA_INFO_BUFFERING_START".
	 */
	final static String mediaInfoName(int info) {
		String ret;
		switch (info) {
			case 1:
				ret = "MEDIA_INFO_UNKNOWN";
				break;
			case 701:
				ret = "MEDIA_INFO_BUFFERING_START";
				break;
			case 702:
				ret = "MEDIA_INFO_BUFFERING_END";
				break;
			case 800:
				ret = "MEDIA_INFO_BAD_INTERLEAVING";
				break;
			case 801:
				ret = "MEDIA_INFO_NOT_SEEKABLE";
				break;
			case 802:
				ret = "MEDIA_INFO_METADATA_UPDATE";
				break;
			case 902:
				ret = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
				break;
			default:
				ret = "UNKNOWN";
				break;
		}
		return ret;
	}
}
