package com.zaltazo.policestream.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Local HTTP relay: the player connects to a local server socket and receives the remote stream
 * behind a fake file-like header. Noise is inserted after reconnects, and when backendType is 1
 * the data is also cached in two alternating files.
 */
public class StreamServer implements DownloadManager, Runnable {

	private static final int NOTINITED = 0;
	private static final int INITED = 1;
	private static final int STOPPED = 2;
	private static final int WORKING = 3;
	private static final int EXIT = 4;

	private static DownloadManager instance;
	/**
	 * Fixed reply sent before any data. The large Content-Length of 100000000 bytes and the
	 * audio/mpeg type let the player treat the endless relay as a finite file.
	 */
	private static String responseHeader = "HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: 100000000\r\nContent-Type: audio/mpeg\r\n\r\n\r\n";

    /**
     * Written by both the worker and calling threads without the lock. It becomes INITED only when
     * init() completes.
     */
    private int state = 0;

	private Thread worker;
	private File[] cacheFiles;
	private ByteArrayOutputStream cacheBuffer;
	private long connectTime;

    private ServerSocket serverSocket = null;
	private boolean cacheEnabled = false;
	private int cacheIndex = 0;
	private Semaphore semaphore = new Semaphore(1);

    private ReentrantLock lock;
    private Condition stateChanged;

	boolean cacheInited;
	private PoliceService service;

	static {
		// disable connection reuse for the url connections
		System.setProperty("http.keepAlive", "false");
	}

	// Returns unique instance of the StreamServer class
	static DownloadManager getInstance(PoliceService service) {
		// Only the first caller's service is kept; later arguments are ignored once instance
		// exists.
		if (instance == null) {
			synchronized (StreamServer.class) {
				if (instance == null)
					instance = new StreamServer(service);
			}
		}
		return instance;
	}

    private StreamServer(PoliceService service) {
		this.lock = new ReentrantLock();
		this.stateChanged = lock.newCondition();
		if(service == null) {
			throw new IllegalArgumentException("Init StreamServer with null");
		}
		this.service = service;
		// When backendType is 2 or 3, every public control method returns at once and no socket or
		// worker is ever created.
		passthrough =  (PlayerFactory.backendType == 2 || PlayerFactory.backendType == 3);
	}

	/**
	 * Throws rather than logs, so callers such as stop() abort when the expected state was not
	 * reached.
	 */
	private void fail(String msg) {
		String str = msg+"current state:"+getStateName();
		throw new RuntimeException(str);
	}

	private void logState(String msg) { 
		String str = "state:"+getStateName()+" msg:"+msg;
		AppLog.debug(CLS_TAG, str);
	}

	private String getStateName() {
		String rets = "UNKNOWN";
		switch(state) {
			case NOTINITED:
				rets = "NOTINITED";
				break;
			case INITED:
				rets = "INITED";
				break;
			case STOPPED:
				rets = "STOPPED";
				break;
			case WORKING:
				rets = "WORKING";
				break;
			case EXIT:
				rets = "EXIT";
				break;
		}
		return rets;
	}

	// Builds an HttpURLConnection for the stream url
	// stored in url
	private HttpURLConnection openConnection() throws IOException {
		// Create a URL for the desired page
		logState(" url:"+url);
		URL streamUrl;
		try {
			streamUrl = new URL(url);
		} catch (MalformedURLException e1) {
			fail(e1.toString());
			return null;
		}

		// Open a connection to the URL
		HttpURLConnection urlConnection = (HttpURLConnection) streamUrl
				.openConnection();
		// Both timeouts are 4000 ms. A read timeout reaches run() as SocketTimeoutException and
		// leads to a reconnect with noise.
		urlConnection.setConnectTimeout(4000);
		urlConnection.setReadTimeout(4000);
		// Identity encoding keeps the body as raw audio bytes that can be relayed unchanged.
		urlConnection.setRequestProperty("Accept-Encoding", "identity");
		urlConnection.setRequestProperty("User-Agent", "PoliceStream/3.0");
		return urlConnection;
	}
	
	
	// PUBLIC METHODS
	@Override
	public final int findPositionFor(long now) {
		// Milliseconds since the last upstream (re)connect. The int cast wraps after about 24.8
		// days on one connection.
		return (int) (now - connectTime);
	}
	
	@Override
	public final void setStreamUrl(String url) { 
		AppLog.debug(CLS_TAG, "start");
		if (passthrough) {
			return;
		}
		this.url = url;
		// If serverSocket is closed for some reason, restart it
		if (serverSocket == null || serverSocket.isClosed()) {
			logState("restarting serv");
			// init() blocks until the new socket is bound and state is INITED.
			init();
		}
		// The worker keeps serving clients on serverSocket until EXIT; after an exit a new one is
		// created for the new socket.
		if (worker == null || !worker.isAlive()) {
			logState("creating worker");
			worker = new Thread(this);
			worker.start();
		}
		// While a client is being served, stop() ends that session, so the player reconnects and
		// openConnection() reads the new url.
		if (state == WORKING) {
			stop();
		}
	}

	@Override
	public final void setCacheEnabled(boolean enable) {
		// Gates both noise and stream data going into cacheBuffer.
		cacheEnabled = enable;
	}

	@Override
	public final File[] getCacheFiles() {
		return cacheFiles;
	}

	// Stops the stream redirection. returns when worker thread is STOPPED
	@Override
	public final void stop() {
		AppLog.debug(CLS_TAG, "stop");
		if (passthrough) {
			return;
		}
		// INITED: the worker waits for a client, so it is stopped already.
		if (state != STOPPED && state != INITED && worker != null) {
			// let worker thread finish
			logState("worker interrupt");
	        worker.interrupt();
	        // STOPPED is assigned by the worker thread when it is done with the client
	        if (state != STOPPED) {
				logState("before first lock");
				lock.lock();
	        	try {
	        		if (state == WORKING) {
	        			// Waits at most 3000 ms for the worker's signal. If state is still not
	        			// STOPPED afterwards, fail() throws.
	        			stateChanged.await(3000, TimeUnit.MILLISECONDS);
	        		}
				} catch (InterruptedException e) {
					AppLog.error(CLS_TAG, "stop() "+e);
	        	} finally {
	        		lock.unlock();
				}
	    		logState("after first lock");
	        }
	        
	        boolean stopped = state == STOPPED;
	        if (!stopped) {
	        	fail("check for STOP");
	        }
			// The next session writes to cacheFiles[0] first.
			cacheIndex = 0;
		}
		else {
			AppLog.debug(CLS_TAG, "already stopped");
		}
	}
	
	@Override
	public final void exit() {
		AppLog.debug(CLS_TAG, "exit");
		if (passthrough) {
			return;
		}
		if (state != EXIT && worker != null) {
			// The worker checks for EXIT only after its current client session ends; it then
			// closes serverSocket and returns. Closing the socket here ends a wait for a client.
			state = EXIT;
			worker.interrupt();
			FileUtils.closeQuietly(serverSocket);
			cacheIndex = 0;
		}
		else {
			logState("check state worker:"+worker);
		}
	}

	// Initializes the server socket, the noise buffer and the cache in a separate thread
	@Override
	public final void init() {
		AppLog.debug(CLS_TAG, "threaded_init");
		if (passthrough) {
			return;
		}
		Runnable r = new Runnable() {

			@Override
			public final void run() {
				AppLog.debug(CLS_TAG, "init");
				AppLog.debug(CLS_TAG, "init_local_server");
				// Initiate the serversocket, trying the next port when one is taken
				int n_attempts = 100;
				int at = 0;
				while( at < n_attempts) {
					try {
						AppLog.debug(CLS_TAG, "try to set port");
						serverSocket = new ServerSocket();
						InetSocketAddress address = new InetSocketAddress(
								InetAddress.getLocalHost(), port);
						int backlog = 10;
						serverSocket.bind(address, backlog);
						AppLog.debug(CLS_TAG, "serv at port "+port);
						break;
					} catch (BindException ex) {
						AppLog.error(CLS_TAG, ex.toString());
						FileUtils.closeQuietly(serverSocket);
						port++;
						AppLog.debug(CLS_TAG, "change port "+port);
					} catch (SocketException ex) {
						AppLog.error(CLS_TAG, ex.toString());
						FileUtils.closeQuietly(serverSocket);
						port++;
						AppLog.debug(CLS_TAG, "change port "+port);
					} catch (IOException e1) {
						AppLog.error(CLS_TAG, "init() "+e1.toString());
						break;
					}
					at++;
				}

				AppLog.debug(CLS_TAG, "init_noise");
				// buffer some white noise to insert in the stream
				// after a reconnect
				if(!noiseInited) {
					InputStream noise = service.getResources().openRawResource(ResourceIds.RawIds.noise);
					try {
						noise.read(noiseBuffer, 0, noiseBuffer.length);
						noise.close();
					} catch(Exception ex) {
						AppLog.error(CLS_TAG, ex.toString());
						// fail() throws inside the init thread, so state never reaches INITED and
						// noiseInited stays false.
						fail("noise_inited");
					}
					noiseInited = true;
				}

				if (PlayerFactory.backendType == 1) {
					AppLog.debug(CLS_TAG, "init_file_stream");
					if (cacheInited == false) {
						File tmpfs = service.getCacheDir();
						cacheFiles = new File[] { 
								new File(tmpfs, "tmp1.mp3"),
								new File(tmpfs, "tmp2.mp3")
						};

						// Both cache files live in the app cache dir and are removed when the VM
						// exits.
						cacheFiles[0].deleteOnExit();
						cacheFiles[1].deleteOnExit();
						// initialize some persistent buffers
						AppLog.debug(CLS_TAG, "init_buffer");

						bufferSize = 24 * 24 * 128;
						// sec = max(16, min(96, 16)) = 16. Tripled that is 48, so bufferSize = 48
						// * 1024 = 49152 bytes per cache file.
						int sec = Math.max(16, Math.min(96, Integer.parseInt("16", 10)));
						sec *= 3; //make it time based value
						//wait with sec seconds of audio = sec * KB/sec in bytes
						bufferSize = sec * 1024;
						
						AppLog.debug(CLS_TAG, "cache_size "+bufferSize);
						if (null == cacheBuffer || bufferSize > cacheBuffer.size()) {
							// Preallocate buffers
							cacheBuffer = new ByteArrayOutputStream(bufferSize);
						}
						// enable caching
						cacheEnabled = true;
						cacheIndex = 0;
						cacheInited = true;
					}
				}
				// Set last, so callers see INITED only after the socket, noise and cache are
				// prepared.
				state = INITED;
			}
		};
		// start running, and wait until the init is done
		Thread t = new Thread(r);
		t.start();
		try {
			// The join makes init() synchronous for its caller.
			t.join();
		} catch (InterruptedException e) {
			// stop waiting when interrupted
		}
	}
	
	@Override
	public final int getPort() {
		// Returns the bound port, which may be above 8100 after bind retries.
		return port;
	}

	@Override
	public final Semaphore getLock() {
		// One permit is released per cache file written; all permits are drained at each
		// (re)connect.
		return semaphore;
	}
	
	// Worker method, will be executed in a different thread.
	// This thread is started from setStreamUrl when needed.
	@Override
	public void run() {
		boolean isConnectionError = false;
		boolean hasData = false;
		InputStream in;
		OutputStream out;
		Socket clientSocket = null;
		int BUFFER_SIZE = 4096;
		byte[] buffer = new byte[BUFFER_SIZE];
		boolean useBuffers = (PlayerFactory.backendType == 1);
		// Listen for incoming connections until EXIT
		while (true) {
			try {
				AppLog.debug(CLS_TAG, "waiting for client");
				// Blocks until the player connects; state becomes WORKING only after that.
				clientSocket = serverSocket.accept();
				AppLog.debug(CLS_TAG, "accepted client");
				state = WORKING;

				// Open in/out streams
				out = clientSocket.getOutputStream();
				in = clientSocket.getInputStream();

				// Trick the client and local mediaplayer
				// to believe it is streaming a file locally
				// Clear the headers
				in.read(buffer, 0, 512);
				// Insert fake headers
				out.write(responseHeader.getBytes());

				HttpURLConnection urlConnection = null;
				// Loop that must be continued while connection to server
				// is lost
				boolean reconnect = true;
				while (reconnect) {
					InputStream webSource = null;
					reconnect = false;
					// Permits from earlier files are discarded, so a consumer waits for data from
					// this connection.
					semaphore.drainPermits();
					logState("sem.drainPermits()");
					urlConnection = openConnection();
					if (isConnectionError) {
						// Insert white noise to break the current stream
						out.write(noiseBuffer, 0, noiseBuffer.length);
						if (useBuffers && cacheEnabled) {
							cacheBuffer.write(noiseBuffer, 0, noiseBuffer.length);
						}
					}
					isConnectionError = false;
					// New reference point for findPositionFor().
					connectTime = new Date().getTime();
					try {
						// Get the websource
						webSource = urlConnection.getInputStream();
						AppLog.debug(CLS_TAG, "START in/out socket redirect");
						// Get the data from the stream server and
						// send it through the localsocket
						int wrote = 0;
						int bufferOffset = 0;
						boolean playCalled = false;
						// Thread.interrupted() also clears the flag, so one interrupt ends this
						// copy loop only once.
						while (!Thread.interrupted()) {
							wrote = webSource.read(buffer, 0, BUFFER_SIZE);

							// End of stream ends the session without reconnecting.
							if (wrote <= 0) {
								break;
							}
							out.write(buffer, 0, wrote);

							if (useBuffers && cacheEnabled) {
								hasData = true;
								bufferOffset += wrote;
								cacheBuffer.write(buffer, 0, wrote);
								// After at least bufferSize bytes (49152 here, possibly up to 4095
								// more), the buffer goes to the current file. The index then flips
								// between 0 and 1 and one permit is released.
								if (bufferOffset >= bufferSize) {
									FileOutputStream fout = new FileOutputStream(cacheFiles[cacheIndex]);
									fout.write(cacheBuffer.toByteArray(), 0, cacheBuffer.size());
									fout.close();
									AppLog.debug(CLS_TAG, "wrote to file which:"+cacheIndex);

									// play() is called once per connection, after the first file
									// is complete.
									if (!playCalled) {
										AppLog.debug(CLS_TAG, "service.play2()");
										service.play();
										playCalled = true;
									}

									cacheBuffer.reset();
									cacheIndex = ((cacheIndex == 0) ? 1 : 0);
									semaphore.release();
									bufferOffset = 0;
								}
							}
						}
						AppLog.debug(CLS_TAG, "END in/out socket redirect");

						// dump the remaining cached data to the current cache file
						if (hasData && cacheEnabled) {
							FileOutputStream fout = new FileOutputStream(cacheFiles[cacheIndex]);
							fout.write(cacheBuffer.toByteArray(), 0, cacheBuffer.size());
							fout.close();

							cacheBuffer.reset();

							AppLog.debug(CLS_TAG, "dumped to file "+cacheIndex);
							// The partial file also gets a permit.
							semaphore.release();
						}
					} catch (ConnectException ex) {
						AppLog.error(CLS_TAG, ex.toString());
						// A refused connection ends the session without a retry.
						service.onPlayerError();
					} catch (SocketTimeoutException ex) {
						AppLog.error(CLS_TAG, "StreamServer timeout");
						// Reconnect with noise only when the timeout was not part of a stop; this
						// check also clears the interrupt flag.
						if (!Thread.interrupted()) {
							isConnectionError = true;
							reconnect = true;
						}
					} catch (SocketException e) {
						AppLog.error(CLS_TAG, "StreamServer :" + e.toString());
						// Any other socket error always retries.
						isConnectionError = true;
						reconnect = true;
					} catch (IOException e) {
						// Any other error ends the session in the outer handler; the web source is
						// closed first.
						if (webSource != null)
							webSource.close();
						urlConnection.disconnect();
						throw e;
					}

					if (webSource != null)
						webSource.close();
					if (urlConnection != null)
						urlConnection.disconnect();
				}

				// Finally break the connection to the player
				out.close();
				in.close();
				clientSocket.close();

				AppLog.debug(CLS_TAG, "exited client");
			} catch (IOException e) {
				AppLog.error(CLS_TAG, e.toString());
				// Closing the socket closes its streams too.
				FileUtils.closeQuietly(clientSocket);
			}

			if (state == EXIT) {
				AppLog.debug(CLS_TAG, "EXIT");
				try {
					serverSocket.close();
					serverSocket = null;
				} catch (IOException e1) {
					AppLog.error(CLS_TAG, e1.toString());
				}
				return;
			}
			// Reached after every session that did not end with EXIT.
			state = STOPPED;
			// wake up a stop waiting for STOPPED
			lock.lock();
			try {
				stateChanged.signal();
			}
			finally {
				lock.unlock();
			}
			AppLog.debug(CLS_TAG, "STOPPED");
		} // wait for client to connect
	}

	private static String CLS_TAG = "StreamServer";

	/**
	 * Shared by all instances and filled once from the raw noise resource.
	 */
	private static byte[] noiseBuffer = new byte[22000];
	private String url;
	private int port = 8100;
	private int bufferSize = 32768;
	private boolean passthrough = false;
	boolean noiseInited = false;
}
