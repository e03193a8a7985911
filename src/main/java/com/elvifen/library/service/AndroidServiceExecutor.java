/*
 * Runs submitted tasks on a cached thread pool owned by a bound Android service. When a service
 * reference is present, execute records the task in a running set and hands a wrapper to the
 * service's pool; otherwise it queues the task and starts one bind. execute and
 * connectToAndroidService share the executor's lock, and _connecting stops a second bind while one
 * is pending.
 */
package com.elvifen.library.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class AndroidServiceExecutor implements Executor {

	private Context _context;
	private boolean _connecting;
	private AndroidService _service;
	/**
	 * Synchronized because pool threads remove finished tasks outside the executor's lock while
	 * execute adds new ones.
	 */
	private Set<Runnable> _runningTasks = Collections.synchronizedSet(new HashSet<Runnable>());
	/**
	 * Holds tasks submitted while no service reference exists.
	 */
	private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
	private ServiceConnection _serviceConnection;

    @Override
    public synchronized void execute(Runnable runnable) {
        if (_service != null) {
			// The task is recorded before it is handed off, so it counts as running from
			// submission until its wrapper finishes.
			_runningTasks.add(runnable);
            final Runnable task = runnable;
            _service.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        _runningTasks.remove(task);
                    }
                }
            });
        } else {
            _queue.add(runnable);
            // Checking the flag keeps repeated calls from issuing more than one bind request.
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

	private synchronized void connectToAndroidService() {
		if (_service == null) {
			// A false return from bindService becomes an IllegalStateException that reaches the
			// caller of execute; the task stays in the queue.
			if (!_context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE)) {
				throw new IllegalStateException("Unable to bind to background service!");
			} else {
				_connecting = true;
			}
		}
	}

	public static final class AndroidService extends Service {

        private Binder _binder = new Binder();
        /**
         * A cached pool creates threads as needed, so submitted tasks run concurrently rather than
         * one after another.
         */
        private Executor _executor = Executors.newCachedThreadPool();

		// android service entry point from system
		@Override
		public IBinder onBind(Intent intent) {
			return _binder;
		}

		public void execute(Runnable command) {
			_executor.execute(command);
		}

		public class Binder extends android.os.Binder {
		}
	}
}
