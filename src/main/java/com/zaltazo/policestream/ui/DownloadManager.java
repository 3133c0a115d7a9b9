/*
 * Declares the operations a download backend exposes: stream URL, cache toggling and listing,
 * init, stop, exit, a port and a shared Semaphore.
 */
package com.zaltazo.policestream.ui;

import java.io.File;
import java.util.concurrent.Semaphore;

public interface DownloadManager {

	int findPositionFor(long sleepTimeInMill);

	void setStreamUrl(String streamUrl);

	void setCacheEnabled(boolean enable);

	File[] getCacheFiles();

	void stop();

	void exit();

	void init();

	int getPort();

	Semaphore getLock();

}
