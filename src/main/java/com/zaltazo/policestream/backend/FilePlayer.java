/*
 * Plays an HTTP audio stream by cutting it into chunks saved in two alternating cache files and
 * playing those files one after the other. A LocalServer worker thread waits for setStreamUrl and
 * reads the stream into a CacheBuffer. Each time cacheSize bytes have collected, it writes them to
 * one of the two files, records that file in fileIndex and signals dataSignal; on a connection's
 * first chunk it also calls playCached. When a file ends, the player's completion listener
 * switches trackIndex to the other file, waits on dataSignal if that file is not yet written, and
 * plays it. One ReentrantLock with three conditions coordinates the worker, stop() and the
 * listener. init must run before playCached so the player exists, and the server's init must run
 * so the files and cache exist.
 */
package com.zaltazo.policestream.backend;

import android.media.MediaPlayer;

import com.zaltazo.policestream.ui.AppLog;
import com.zaltazo.policestream.ui.DownloadManager;
import com.zaltazo.policestream.ui.FileUtils;
import com.zaltazo.policestream.ui.PoliceService;
import com.zaltazo.policestream.ui.ResourceIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class FilePlayer extends BasePlayer {
	/**
	 * Created by initPlayer; playCached and the listeners assume init has already run.
	 */
	private TrackedMediaPlayer player;
	/**
	 * Created in the constructor, set to null by release(), and recreated on demand by getSource.
	 */
	LocalServer server;
	/**
	 * Last URL passed to play; the error listener passes it to the server again when it restarts
	 * playback.
	 */
	String currentSource;

	public FilePlayer(PoliceService service) {
		super(service);
		server = new LocalServer();
	}

	@Override
	public final void play(String currentSource) {
		AppLog.debug("FilePlayer", "play " + currentSource);
		// Only records the URL; nothing is fetched until setStreamUrl reaches the LocalServer.
		this.currentSource = currentSource;
	}

	@Override
	public final void release() {
		AppLog.debug("FilePlayer", "release");
		// The server is exited and dropped only inside this branch; exit() marks it EXIT and
		// interrupts its worker.
		if (player != null) {
			player.release();
			player = null;
			
			server.exit();
			server = null;
		}
	}

	@Override
	public final void setVolume(int v) {
		if (player != null) {
			player.setVolumePercent(v);
		}
	}

	@Override
	public final void playCached() {
		// stop() resets the player to idle so setDataSource is allowed, and sets trackIndex to 0
		// so playback begins with files[0].
		stop();
		
		FileInputStream fis = null;
		AppLog.debug("FilePlayer", "play2");
		try {
			File f = server.files[trackIndex];
			fis = new FileInputStream(f);
			try {
				// The descriptor is only needed during setDataSource, so the stream is closed
				// right after.
				player.setDataSource(fis.getFD());
				fis.close();
			} catch (IllegalStateException e5) {
				player.stop();
				player.reset();

				player.setDataSource(fis.getFD());
				fis.close();
				AppLog.error("FilePlayer", e5.toString());
				AppLog.debug("FilePlayer", "reseting pl second time");
			}
			// prepare() blocks until the file is ready, so start() can follow at once; when called
			// from run(), this happens on the worker thread.
			player.prepare();
			player.start();
			service.onPlaybackStarted();
			AppLog.debug("FilePlayer", "playing2 which:" + trackIndex);
		} catch (FileNotFoundException e) {
			AppLog.debug("FilePlayer", e.toString());
			service.onPlayerError();
		} catch (IOException e) {
			AppLog.debug("FilePlayer", e.toString());
			service.onPlayerError();
		} catch (Exception e) {
			AppLog.debug("FilePlayer", e.toString());
			service.onPlayerError();
		} finally {
			// Closed here too when setDataSource or its retry failed.
			FileUtils.closeQuietly(fis);
		}

		player.state = 3;
	}

	/**
	 * Index into server.files of the file now playing; onCompletion toggles it between 0 and 1,
	 * and stop() resets it to 0.
	 */
	int trackIndex = 0;

	@Override
	public final void stop() {
		AppLog.debug("FilePlayer", "stop");
		if (player != null) {
			// Stopping and then resetting leaves the player idle, so the next setDataSource is
			// accepted.
			player.stop();
			trackIndex = 0;
			player.reset();
			player.state = 1;
		}
	}

	@Override
	public final void init() {
		AppLog.debug("FilePlayer", "init");
		initPlayer();
	}

	@Override
	public final DownloadManager getSource() {
		// Recreates the server if release() dropped it.
		if (server == null) {
			server = new LocalServer();
		}
		return server;
	}

	/**
	 * Producer side of the two-file buffer, run on its own worker thread. It implements
	 * DownloadManager but has no port, semaphore or cache switch. findPositionFor gives
	 * milliseconds since the current connection was opened.
	 */
	final class LocalServer implements DownloadManager, Runnable {
		/**
		 * Index of the file most recently written; the completion listener compares it with
		 * trackIndex to decide whether to wait.
		 */
		int fileIndex;
		private long startTime;
		private String url;
		private Thread worker;

		/**
		 * INITED is set by init, WORKING while a connection is being read, STOPPED at the end of
		 * each pass, and EXIT to end run().
		 */
		static final int NOTINITED = 0, INITED = 1, STOPPED = 2, WORKING = 3,
				EXIT = 4;
		private int state = NOTINITED;

		/**
		 * Filled once by init from a raw resource and written into the cache before reading a
		 * stream reopened after a break.
		 */
		private byte[] noiseBuffer = new byte[22000];

		private CacheBuffer cache;
		/**
		 * File the next chunk goes to; it toggles after each chunk and goes back to 0 in init,
		 * stop and exit.
		 */
		private int writeIndex = 0;
		/**
		 * init() replaces this with 64 * 768 = 49152 bytes.
		 */
		private int cacheSize = 32 * 1024;

		/**
		 * One lock guards all three conditions, and FilePlayer's completion listener waits on
		 * dataSignal through this same lock.
		 */
		private ReentrantLock lock = new ReentrantLock();
		private Condition dataWritten = lock.newCondition();
		private Condition startSignal = lock.newCondition();
		private Condition dataSignal = lock.newCondition();
		/** Set by setStreamUrl, so a start requested before the worker waits is not missed. */
		private boolean startPending;

		@Override
		public final void setStreamUrl(String args) {
			AppLog.debug("LocalServer", "start");
			this.url = args;
			lock.lock();
			try {
				startPending = true;
				// Wakes the worker if it is waiting in run(); otherwise the flag is seen on its
				// next wait.
				startSignal.signal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public final void stop() {
			AppLog.debug("LocalServer", "stop");
			// INITED: the worker waits for a start, so it is stopped already.
			if (state != STOPPED && state != INITED && worker != null) {
				logState("worker interrupt");
				// The read loop checks the interrupt flag before each read, so the worker ends its
				// pass and reaches STOPPED.
				worker.interrupt();

				int count = 0;
				// Up to six rounds of at most 600 ms each, about 3.6 s in all, waiting for the
				// worker to signal dataWritten. If the state is still not STOPPED, fail throws a
				// RuntimeException.
				while (count < 6) {
					count++;
					if (state != STOPPED) {
						logState("before first lock");
						lock.lock();
						try {
							if (state == WORKING) {
								dataWritten.await(600, TimeUnit.MILLISECONDS);
							}
						} catch (InterruptedException e) {
							AppLog.error("LocalServer", "stop() " + e);
						} finally {
							lock.unlock();
						}
						logState("after first lock");
					}

					if (state == STOPPED) {
						break;
					}
				}
				boolean stopped = state == STOPPED;
				if (!stopped) {
					fail("check for STOP");
				}
				writeIndex = 0;
			} else {
				AppLog.debug("LocalServer", "already stopped");
			}
		}

		@Override
		public final void exit() {
			AppLog.debug("LocalServer", "exit");
			// EXIT is set before the interrupt, so run() sees it either right after its start wait
			// or at the end of its current pass, and then leaves its loop.
			if (state != EXIT && worker != null) {
				state = EXIT;
				worker.interrupt();
				writeIndex = 0;
			} else {
				logState("check state worker:" + worker);
			}
		}

		@Override
		public final void init() {
			AppLog.debug("LocalServer", "init");

			AppLog.debug("LocalServer", "init_noise");
			// The flags make both steps run once per LocalServer, so later init calls keep the
			// noise bytes, the file array and the cache.
			if (!noiseLoaded) {

				InputStream fis = service.getResources().openRawResource(ResourceIds.RawIds.noise);
				try {
					// This is a single read, so it may fill less than the buffer.
					fis.read(noiseBuffer, 0, noiseBuffer.length);
					fis.close();
				} catch (Exception e4) {
					AppLog.error("LocalServer", e4.toString());
					fail("noise_inited");
				}
				noiseLoaded = true;
			}

			AppLog.debug("LocalServer", "init_file_stream");
			if (!filesCreated) {
				File cacheDir = service.getCacheDir();
				files = new File[2];

				// The two files in the app's cache directory take chunks in turn; deleteOnExit
				// removes them when the VM exits normally.
				files[0] = new File(cacheDir, "tmp1.mp3");
				files[0].deleteOnExit();
				files[1] = new File(cacheDir, "tmp2.mp3");
				files[1].deleteOnExit();

				AppLog.debug("LocalServer", "init_buffer");
				cacheSize = 64 * 768;
				AppLog.debug("LocalServer", "cache_size " + cacheSize);

				// The buffer is replaced only when it is missing or smaller than cacheSize;
				// ByteArrayOutputStream grows by itself if more is written.
				if (cache == null || cacheSize > cache.size()) {
					cache = new CacheBuffer(cacheSize);
				}

				writeIndex = 0;
				filesCreated = true;
			}
			AppLog.debug("LocalServer", "init_worker");
			// One worker is started per server. A later init stops a pass that is running, and the
			// state becomes INITED in both cases.
			if (worker == null) {
				logState("creating worker");
				worker = new Thread(this);
				worker.start();
			} else {
				if (state == WORKING) {
					stop();
				}
			}
			state = INITED;
		}

		/**
		 * Used by stop, init and openConnection; it throws a RuntimeException carrying the current
		 * state name.
		 */
		private void fail(String msg) {
			throw new RuntimeException(msg + "current state:" + stateName());
		}

		private void logState(String msg) {
			AppLog.debug("LocalServer", "state:" + stateName() + " msg:" + msg);
		}

		private String stateName() {
			String ret;
			switch (state) {
				case EXIT:
					ret = "EXIT";
					break;
				case STOPPED:
					ret = "STOPPED";
					break;
				case WORKING:
					ret = "WORKING";
					break;
				case INITED:
					ret = "INITED";
					break;
				case NOTINITED:
					ret = "NOTINITED";
					break;
				default:
					ret = "UNKNOWN";
			}
			return ret;
		}

		@Override
		public final void run() {
			HttpURLConnection urlConnection;
			// set when the stream broke off and is reopened without waiting for a start signal
			boolean failed = false;
			byte[] buf = new byte[4096];
			// set once any data has been read; never cleared
			boolean dataReceived = false;
			// Each pass waits for a start, unless it is reconnecting after a failure. It then
			// opens the URL and copies the stream into the cache files, and finally ends as
			// STOPPED, or leaves the loop when the state is EXIT.
			while (true) {
				boolean connect = true;
				if (!failed) {
					logState("run() before first lock");
					lock.lock();
					try {
						// The loop guards against spurious wakeups; an interrupt here skips the
						// connection for this pass.
						while (!startPending) {
							startSignal.await();
						}
					} catch (InterruptedException e) {
						AppLog.error("LocalServer", "run() " + e);
						connect = false;
					} finally {
						// Clearing the flag in finally means one setStreamUrl triggers at most one
						// pass, even when the wait was interrupted.
						startPending = false;
						lock.unlock();
					}
					if (connect) {
						logState("run() after first lock");
						if (state == EXIT) {
							AppLog.debug("LocalServer", "EXIT");
							connect = false;
						}
					}
				}
				if (connect) {
					InputStream is = null;
					int totalBytesRead;
					boolean first;
					try {
						// WORKING tells stop() that a pass is running and that it should wait for
						// dataWritten.
						state = WORKING;
						urlConnection = openConnection();

						if (failed) {
							// after a broken stream, prepend noise to the cache
							cache.write(noiseBuffer, 0, noiseBuffer.length);
						}
						startTime = new Date().getTime();
						try {
							is = urlConnection.getInputStream();
							AppLog.debug("LocalServer", "START loop");
							totalBytesRead = 0;
							first = true;

							while (true) {
								// Thread.interrupted() also clears the flag, so the interrupt from
								// stop() does not cut short the next wait for startSignal.
								if (Thread.interrupted()) {
									break;
								}
								int bytesRead = is.read(buf, 0, buf.length);
								if (bytesRead <= 0) {
									break;
								}

								totalBytesRead += bytesRead;
								dataReceived = true;
								cache.write(buf, 0, bytesRead);
								// A chunk is cut once at least cacheSize bytes have arrived. With
								// cacheSize 49152 and full 4096-byte reads, that is exactly 12
								// reads; shorter reads can make a chunk run slightly over.
								if (totalBytesRead >= cacheSize) {
									// flushToFile also empties the cache, so each file holds only
									// the bytes since the previous chunk, plus the noise bytes
									// after a reconnect.
									cache.flushToFile(files[writeIndex]);
									fileIndex = writeIndex;
									totalBytesRead = 0;

									lock.lock();
									try {
										dataSignal.signal();
									} finally {
										lock.unlock();
									}
									AppLog.debug("LocalServer", "wrote to file which:"
											+ writeIndex);
									// Only a connection's first chunk starts playback; after that
									// the completion listener moves from file to file.
									if (first) {
										AppLog.debug("LocalServer", "service.play2()");
										playCached();
										first = false;
									}
									// Toggles between files 0 and 1.
									writeIndex = writeIndex == 0 ? 1 : 0;
								}
							}
							AppLog.debug("LocalServer", "END loop");
							// Writes the remaining bytes, if any: a connection that read nothing
							// leaves the last written file as it is.
							if (dataReceived && cache.size() > 0) {
								cache.flushToFile(files[writeIndex]);
								fileIndex = writeIndex;
								AppLog.debug("LocalServer", "dumped to file " + writeIndex);
								lock.lock();
								try {
									dataSignal.signal();
								} finally {
									lock.unlock();
								}
							}
							failed = false;
						} catch (ConnectException e) {
							// A refused connection is reported, and the worker waits for the next
							// start signal.
							failed = false;
							AppLog.error("LocalServer", e.toString());
							service.onPlayerError();
						} catch (SocketTimeoutException e) {
							AppLog.error("LocalServer", "StreamServer timeout");
							// A timeout reconnects without waiting for a start, unless the thread
							// was interrupted; that check also clears the interrupt flag.
							failed = !Thread.interrupted();
						} catch (SocketException e) {
							AppLog.error("LocalServer", "StreamServer :" + e.toString());
							// Any other socket error reconnects.
							failed = true;
						} catch (IOException e) {
							failed = false;
							// Rethrown to the outer handler, which schedules a buffer check and
							// then goes to STOPPED; the stream and connection are closed first.
							if (is != null) {
								is.close();
							}
							urlConnection.disconnect();
							throw e;
						}

						if (is != null) {
							is.close();
						}
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
						// continue skips the STOPPED step, so the next pass reopens the URL at
						// once while the state stays WORKING.
						if (failed) {
							continue;
						}
					} catch (IOException t) {
						AppLog.error("LocalServer", t.toString());
						// After this handler the pass still ends as STOPPED below.
						service.scheduleBufferCheck();
					}
				}
				if (state == EXIT) {
					AppLog.debug("LocalServer", "EXIT");
					break;
				}
				// Setting STOPPED and signalling dataWritten ends the wait in stop().
				state = STOPPED;
				lock.lock();
				try {
					dataWritten.signal();
				} finally {
					lock.unlock();
				}
				AppLog.debug("LocalServer", "STOPPED");
			}
		}

		/**
		 * Builds the connection without connecting; getInputStream in run() makes the actual
		 * connection.
		 */
		private HttpURLConnection openConnection() throws IOException {
			logState(" url:" + url);
			URL url1;
			try {
				url1 = new URL(url);
			} catch (MalformedURLException e) {
				fail(e.toString());
				return null;
			}
			HttpURLConnection urlConnection = (HttpURLConnection) url1
					.openConnection();
			// A 2900 ms limit on connecting and on each read means a stalled stream raises
			// SocketTimeoutException, which run() treats as a reason to reconnect.
			urlConnection.setConnectTimeout(2900);
			urlConnection.setReadTimeout(2900);
			// Asks for the bytes without content encoding, so they can be written to the files
			// exactly as they arrive.
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("User-Agent", "PoliceStream/3.0");
			return urlConnection;
		}

		boolean noiseLoaded = false;
		boolean filesCreated = false;
		File[] files;

		@Override
		public final void setCacheEnabled(boolean enable) {
		}

		@Override
		public final File[] getCacheFiles() {
			return files;
		}

		@Override
		public final Semaphore getLock() {
			return null;
		}

		@Override
		public final int getPort() {
			return 0;
		}

		@Override
		public final int findPositionFor(long time) {
			// The difference is in milliseconds and is cast to int.
			return (int) (time - startTime);
		}

	}

	/**
	 * Subclassing gives access to the protected buf, so the bytes are written without the copy
	 * that toByteArray makes.
	 */
	final static class CacheBuffer extends ByteArrayOutputStream {
		public CacheBuffer(int i) {
			super(i);
		}

		/**
		 * Writes exactly size() bytes, then reset() empties the buffer and keeps its array for
		 * reuse.
		 */
		final void flushToFile(File f) throws IOException {
			FileOutputStream fs = new FileOutputStream(f);
			fs.write(buf, 0, size());
			fs.close();
			reset();
		}
	}

	/**
	 * Creates a new player with the saved volume and attaches its completion, error, info and
	 * prepared listeners.
	 */
	final void initPlayer() {
		AppLog.debug("FilePlayer", "init_player");
		player = new TrackedMediaPlayer("one");
		player.setVolumePercent(getVolume());
		player.state = 5; // INITED

		MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
			@Override
			public final void onCompletion(MediaPlayer mp) {
				TrackedMediaPlayer mp2 = (TrackedMediaPlayer) mp;
				AppLog.error("FilePlayer", "onCompletion2");
				mp2.reset();
				mp2.state = 1; // STOPPED

				// Runs when one file has played out. For example, if trackIndex becomes 1 while
				// fileIndex is still 0, the listener waits up to 3 s for the worker to write
				// files[1].
				trackIndex = trackIndex == 0 ? 1 : 0;
				if (trackIndex != server.fileIndex) {
					server.lock.lock();
					try {
						// Checked again under the lock because the worker may have signalled
						// between the first check and taking the lock; without this, the wait
						// would sit out the full 3 s.
						if (trackIndex != server.fileIndex) {
							server.dataSignal.await(3000, TimeUnit.MILLISECONDS);
						}
					} catch (InterruptedException e) {
						AppLog.error("FilePlayer", "on_complete() " + e);
					} finally {
						server.lock.unlock();
					}
				}
				AppLog.debug("FilePlayer", "onCompletion2 playing which:"
						+ trackIndex);
				FileInputStream fis = null;
				try {
					// The file is played whether or not the wait timed out.
					File f = server.files[trackIndex];

					fis = new FileInputStream(f);
					mp2.setDataSource(fis.getFD());
					fis.close();
					mp2.prepare();
					mp2.start();
					mp2.state = 2; // PLAYING
				} catch (Exception e) {
					AppLog.debug("FilePlayer", e.toString());
					// Playback stopped here, so the service is told.
					service.onPlayerError();
					FileUtils.closeQuietly(fis);
				}
			}
		};
		player.setOnCompletionListener(onCompletion);

		MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
			@Override
			public final boolean onError(MediaPlayer mp, int what, int extra) {
				TrackedMediaPlayer mp2 = (TrackedMediaPlayer) mp;
				// The previous state is kept for the log message before the state is set to ERROR.
				int oldState = mp2.state;
				mp2.state = 4; // ERROR
				AppLog.error(
						"FilePlayer",
						"player2 error:" + mediaErrorName(what) + " state:"
								+ stateName(oldState));

				boolean reInit = mp2.state != 4;
				if (!reInit) {
					service.onPlayerError();
				} else {
					stop();
					server.stop();

					releaseAsync(mp2);
					initPlayer();

					if (oldState == 2 || oldState == 3) {
						server.setStreamUrl(currentSource);
						playCached();
					}
				}
				return reInit;
			}
		};
		player.setOnErrorListener(onError);

		MediaPlayer.OnInfoListener onInfo = new MediaPlayer.OnInfoListener() {
			@Override
			public final boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Only logs; returning false marks the info as not handled.
				AppLog.debug("FilePlayer", "player info:" + mediaInfoName(what));
				return false;
			}
		};
		player.setOnInfoListener(onInfo);

		MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
			@Override
			public final void onPrepared(MediaPlayer mp1) {
				AppLog.debug("FilePlayer", "onPrepared");
			}
		};
		player.setOnPreparedListener(onPrepared);
	}

}
