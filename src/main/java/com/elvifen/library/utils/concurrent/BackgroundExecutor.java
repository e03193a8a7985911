/*
 * Hands every submitted Runnable to one cached thread pool held for the object's lifetime. The
 * pool starts a new thread whenever no idle one is free, so there is no cap on simultaneous tasks.
 * Threads get names such as BackgroundExecutor-Thread-0.
 */
package com.elvifen.library.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An non-static, singleton executor that runs operations in background-level threads.
 * 
 */
@Singleton
public class BackgroundExecutor implements Executor {
    /**
     * Pooled threads that sit idle are reclaimed by the cached pool, so a quiet period costs no
     * threads.
     */
    private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

    @Inject
    public BackgroundExecutor() {
    }

    /**
     * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
     */
    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
