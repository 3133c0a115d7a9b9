package com.zaltazo.policestream.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Police Service base class
 * 
 * It's main important feature is to route commands
 * to the handler thread
 * 
 */
public abstract class PoliceService2 extends Service {

    /**
     * Every message runs on the ThreadService thread, never the main thread.
     */
    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
        	handleServiceMessage(msg);
        }
    }

    protected final void postWithArg(int id, int arg1) {
		// A pending message with the same id is dropped, so repeated posts collapse into one
		// carrying the newest arg1.
		handler.removeMessages(id);
		Message msg2 = handler.obtainMessage(id);
		msg2.arg1 = arg1;
    	handler.sendMessage(msg2);
    }
    
    abstract void handleServiceMessage(Message msg);

    private volatile Looper looper;
	volatile ServiceHandler handler;
    private android.support.v4.content.LocalBroadcastManager localBroadcast;

	public final void broadcastWhat(int what) {
		Intent i = new Intent("com.example.policestream.service");
		i.putExtra("what", what);
		localBroadcast.sendBroadcast(i);
	}

    protected final void postWhat(int id) {
		// Same coalescing as postWithArg, without an argument.
		handler.removeMessages(id);
		Message msg = handler.obtainMessage(id);
		handler.sendMessage(msg);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Start up the thread running the service.
        HandlerThread thread = new HandlerThread("ThreadService");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Messages still queued are discarded once the looper quits.
        looper.quit();
        super.onDestroy();
    }
}
