/*
 * Builds a fresh dynamic-content update-and-download operation list for one banner of a collection
 * on each create call. It keeps the removed-signal handler registered on only the newest
 * operation: create first detaches the handler from the previous operation and then attaches it to
 * the new one.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationCreator;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.signal.Signal;

public class DynamicBannerDownloadOperationCreator implements OperationCreator
{
    /**
     * Stays null until the first create call, so unregisterRemovedHandler does nothing before
     * then.
     */
    private Operation _operation = null;
    private final Collection _collection;
    private final DynamicBanner _banner;
    private final CollectionElement _collectionElement;
    private final OperationFactory _operationFactory;
    private final Signal.Handler<Operation> _removedHandler;
    private final String _bannerName;

    public DynamicBannerDownloadOperationCreator(Collection collection, CollectionElement collectionElement, DynamicBanner banner, Signal.Handler<Operation> removedHandler, OperationFactory operationFactory)
    {
        _collection = collection;
        _collectionElement = collectionElement;
        _banner = banner;
        // The name is read once here, so logging returns it without reading the banner again.
        _bannerName = banner.getName();
        _removedHandler = removedHandler;
        _operationFactory = operationFactory;
    }

    public void unregisterRemovedHandler()
    {
        if (_operation != null)
        {
            _operation.getRemovedSignal().remove(_removedHandler);
        }
    }

    public Signal.Handler<Operation> getRemovedHandler()
    {
        return _removedHandler;
    }

    @Override
    public Operation create()
    {
        // Without this step, every earlier operation would still call the handler when it is
        // removed.
        unregisterRemovedHandler();

        _operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);
        _operation.getRemovedSignal().add(_removedHandler);

        return _operation;
    }

    @Override
    public String getStringForLogging()
    {
        return _bannerName;
    }
}
