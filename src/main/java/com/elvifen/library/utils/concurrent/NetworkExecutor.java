package com.elvifen.library.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An application-wide Executor that has threads where operations can block to
 * retrieve content from the network.
 * 
 */
@Singleton
public class NetworkExecutor implements Executor {
    private ThreadPoolExecutor _instance;

    @Inject
    public NetworkExecutor() {
    	// Core equals max and the queue is unbounded, so at most five threads run and any extra
    	// work waits.
    	_instance = new ThreadPoolExecutor(5, // core threads
                5, // max threads
                1, // 1 seconds
                TimeUnit.SECONDS, // TimeUnit to apply seconds to
                new LinkedBlockingQueue<Runnable>(), // Task Queue
                ThreadUtils.getNamedThreadFactory("NetworkExecutor"));
        
        // Core threads may also exit after one idle second, so an idle pool holds no threads.
        _instance.allowCoreThreadTimeOut(true);
    }

    /**
     * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
     */
    @Override
    public void execute(final Runnable command) {
        _instance.execute(command);
    }
}
