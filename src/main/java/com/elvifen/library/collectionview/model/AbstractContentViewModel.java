/*
 * Base for view models that wrap a non-null content model object together with its dynamic
 * content, which may be null. It gives subclasses a shared read-write lock and an injected signal
 * factory.
 */
package com.elvifen.library.collectionview.model;

import com.elvifen.library.MainApplication;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class AbstractContentViewModel<T> {

    /**
     * In VideoOverlayViewModel, setters take the write lock and getters take the read lock, so
     * readers may overlap but never see a write in progress.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    @Inject
    SignalFactory _signalFactory;

    public final T model;
    public final DynamicContent dynamicContent;

    /**
     * Indicates whether or not a signal should be dispatched for a set operation.
     */
    public enum DispatchChange {
        YES,
        NO
    }

    public AbstractContentViewModel(final T overlay, final DynamicContent dynamicContent) {

        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }

        this.model = overlay;
        this.dynamicContent = dynamicContent;

        // Injection finishes before subclass field initializers run, so a subclass can use
        // _signalFactory in its field declarations.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
