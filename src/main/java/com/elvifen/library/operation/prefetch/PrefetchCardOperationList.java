package com.elvifen.library.operation.prefetch;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.OperationTaskType;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

/**
 * An OperationList which will prefetch the displayed content for a Card. There are three stages
 * to the prefetch:
 *
 * 1. If the Card's element is a shell Collection, we refresh the Collection.
 *
 * 2. For shell Collections or Collections that open to content view, we refresh the offers for
 * the Collection.
 *
 * 3. We prefetch the initially visible child element: an Article is updated and its manifest(s)
 * downloaded and parsed, a shell is refreshed.
 *
 * On completion, a check on the shared resources of the Collection is requested.
 */
public class PrefetchCardOperationList extends OperationList {
    /**
     * Stage 1's check sets this flag and stage 2's check reads it, which relies on the items being
     * checked in array order. It is only written when the card's element is a Collection.
     * Otherwise it keeps its earlier value, which is false on a fresh list.
     */
    private boolean _isShellCollection = false;
    /**
     * Stage 3's check chooses this element and its submitOperation reads it. That read assumes the
     * check returned true, which only happens when it is non-null.
     */
    private CollectionElement _visibleChildCollectionElement = null;

    //for logging purposes
    private String _cardElementName = null;

    private final Card _card;

    private final OperationFactory _operationFactory;

    /**
     * Cached once, so every log line from this list carries the same tag next to the card element
     * name.
     */
    private final int _hashCode;

    public PrefetchCardOperationList(Card card, OperationFactory operationFactory) {
        _card = card;
        _operationFactory = operationFactory;
        //cache hashCode for logging purposes
        _hashCode = hashCode();
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem refreshShellCollection = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                boolean needsRefresh = false;

                ContentElement element = _card.getContentElement();
                // The stage 2 and stage 3 log lines print this name. They show null if this check
                // has not run first.
                _cardElementName = element.getName();
                if(element instanceof Collection) {
                    _isShellCollection = element.isShell();

                    if(!_isShellCollection) {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.",
                                _hashCode, _cardElementName);
                    }

                    needsRefresh = _isShellCollection;
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH,
                            "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.",
                            _hashCode, _cardElementName, element.getClass().getSimpleName());
                }

                return needsRefresh;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"",
                        _hashCode, _cardElementName, _cardElementName);
                return _card.getContentElement().refresh();
            }
        };

        final OperationListItem refreshCollectionOffers = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A shell Collection always gets its offers refreshed. Any other element does so
                // only when it is a Collection that opens to content view.
                boolean needsRefreshOffers = true;

                // We only do this for shell Collections OR for Collections that open to content view
                if (!_isShellCollection) {
                    ContentElement element = _card.getContentElement();
                    boolean isCollectionThatOpensToContentView = element instanceof Collection
                            && ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW;

                    if (!isCollectionThatOpensToContentView) {
                        DpsLog.v(DpsLogCategory.PREFETCH,
                                "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.",
                                _hashCode, _cardElementName);
                        needsRefreshOffers = false;
                    }
                }

                return needsRefreshOffers;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                ContentElement<?> element = _card.getContentElement();
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"",
                        _hashCode, _cardElementName, element.getName());
                return element.refreshOffers();
            }
        };

        final OperationListItem prefetchVisibleChildElement = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {

                // We only need to do anything if we have a collectionElement.
                ContentElement cardContentElement = _card.getContentElement();
                if(cardContentElement instanceof Collection) {
                    Collection collection = (Collection) cardContentElement;

                    // If we're opening a Collection to the first element, then we grab that element
                    // from the Collection
                    if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                        // A missing or empty leading chunk leaves no visible child, and then stage
                        // 3 does nothing.
                        ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
                        _visibleChildCollectionElement = leadingChunk != null && !leadingChunk.isEmpty()
                                ? leadingChunk.getViewableElement(0)
                                : null;
                    } else {
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }
                } else {
                    _visibleChildCollectionElement = _card.getCollectionElement();
                }

                if (_visibleChildCollectionElement != null) {
                    ContentElement visibleChildContentElement =
                            _visibleChildCollectionElement.getContentElement();

                    // If the item is an Article, we need to update it, then download and parse
                    // the manifest, unless that is already done
                    if(visibleChildContentElement instanceof Article) {
                        Article article = (Article) visibleChildContentElement;
                        if (!article.isShell()) {
                            // Let's see if all of the manifest components are downloaded and
                            // parsed
                            if (article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) &&
                                    article.getManifest() != null) {
                                // Check if we have all of the shared resources downloaded and
                                // parsed. If they aren't/haven't been, we'll want to go through
                                // this routine.
                                for(DynamicContentSharedResource dcsr : article.getSharedResources()) {
                                    SharedResource sharedResource =
                                            dcsr.getSharedResource().getLatest();
                                    if(sharedResource.getManifestJson() == null ||
                                            !sharedResource.isDownloaded(
                                                    SharedResource.DownloadPart.JSON)) {
                                        return true;
                                    }
                                }

                                // If we've gotten all the way here, then we have everything we
                                // need.
                                DpsLog.v(DpsLogCategory.PREFETCH,
                                        "%d(%s) Stage 3: Article is updated and the manifest(s) " +
                                                "are downloaded and parsed. Doing nothing. " +
                                                "\"%s\"",
                                        _hashCode, _cardElementName, article.getName());

                                return false;
                            }
                        }

                        // A shell Article or one without a downloaded and parsed manifest always
                        // needs to be updated
                        return true;
                    } else if(visibleChildContentElement.isShell()) {
                        // If the item is a shell, we fill it in.
                        return true;
                    }

                    // Anything else is not processed in this stage.
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything" +
                                    " for initial visible %s \"%s\". We only process Articles or shell" +
                                    " Collections in this stage.", _hashCode, _cardElementName,
                            visibleChildContentElement.getClass().getSimpleName(),
                            visibleChildContentElement.getName());

                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible"
                            + " collection element. Doing nothing.", _hashCode, _cardElementName);
                }

                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws
                    Operation.DoubleStartException, FileNotFoundException {

                Operation op;
                // Only Articles and shell elements reach here, because the check returns true for
                // nothing else.
                ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                if(visibleChildContentElement instanceof Article) {
                    // Update and download the Article
                    Article article = (Article) _visibleChildCollectionElement.getContentElement();

                    DpsLog.v(DpsLogCategory.PREFETCH,
                            "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"",
                            _hashCode, _cardElementName, article.getName());

                    op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(
                            _visibleChildCollectionElement.getCollection(),
                            _visibleChildCollectionElement, article, true);
                } else {
                    // We have a shell. Refresh it.

                    DpsLog.v(DpsLogCategory.PREFETCH,
                            "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".",
                            _hashCode, _cardElementName, visibleChildContentElement.getName());
                    op = visibleChildContentElement.refresh();
                }

                // This stage resumes its operation before returning it, while stages 1 and 2
                // return theirs as created.
                op.resume();
                return op;
            }
        };

        // Order matters: stage 1 sets the shell flag that stage 2 reads. Each submitOperation also
        // relies on state left by its own check.
        return new OperationListItem[] {
            refreshShellCollection,
            refreshCollectionOffers,
            prefetchVisibleChildElement
        };
    }

    @Override
    protected void triggerCompletion() throws OperationException {
        // The superclass runs first so getState reflects the outcome. The shared resource check is
        // only requested when the list completed.
        super.triggerCompletion();

        // Kick off a check on the shared resources for the Collection
        if(getState() == OperationState.COMPLETED) {
            ContentElement cardContentElement = _card.getContentElement();
            Collection sharedResourceCollection;
            // A Collection that opens to content view is checked itself. Otherwise the check goes
            // to the Collection holding the card's element.
            if (cardContentElement instanceof Collection &&
                    ((Collection) cardContentElement).getOpenTo() ==
                            Collection.OpenTo.CONTENT_VIEW) {
                sharedResourceCollection = (Collection) cardContentElement;
            } else {
                sharedResourceCollection = _card.getCollectionElement().getCollection();
            }

            // No check is requested when no Collection is found.
            if (sharedResourceCollection != null) {
                _operationManager.requestOperation(
                        OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK,
                        sharedResourceCollection,
                        new CollectionSharedResourceUpdateCheckOperationCreator(
                                sharedResourceCollection, _operationFactory), false);
            }
        }
    }
}
