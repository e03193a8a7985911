/*
 * Central builder for the library's background operations, from sign-in and purchases to
 * downloads, refreshes, update checks, pinning and purging. Each create method constructs one
 * operation, lets the application ObjectGraph inject it, calls its postConstruct, and ties it to
 * an owner object before returning it. The factory is a singleton whose own collaborators arrive
 * by field injection. Some of those collaborators are passed into particular operation
 * constructors, while the rest of each operation's fields come from _applicationGraph. Several
 * composite list and bucket operations receive this factory itself, so they share the same
 * singleton instance.
 */
package com.elvifen.library.operation;

import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.articlemodel.parser.ArticleXmlReader;
import com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader;
import com.elvifen.library.articlemodel.parser.FolioXmlReader;
import com.elvifen.library.articlemodel.parser.ManifestJsonReader;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.collectionview.controller.LoadAtTarget;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Card;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.operation.FileListDownloadOperation.DownloadTaskProgressListener;
import com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket;
import com.elvifen.library.operation.collection.CollectionLoadElementsOperation;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperation;
import com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperationList;
import com.elvifen.library.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.elvifen.library.operation.download.DynamicContentUpdateOperationList;
import com.elvifen.library.operation.download.ManifestJsonDownloadOperation;
import com.elvifen.library.operation.download.ManifestJsonParseOperation;
import com.elvifen.library.operation.download.ManifestXmlDownloadOperation;
import com.elvifen.library.operation.download.ManifestXmlParseOperation;
import com.elvifen.library.operation.download.RefreshProductIdsOperation;
import com.elvifen.library.operation.download.SetSharedResourcesOperation;
import com.elvifen.library.operation.download.SharedResourceDownloadOperation;
import com.elvifen.library.operation.download.SharedResourceDownloadOperationList;
import com.elvifen.library.operation.download.SharedResourceJsonDownloadOperation;
import com.elvifen.library.operation.download.SharedResourceJsonParseOperation;
import com.elvifen.library.operation.download.SharedResourcesDownloadOperationBucket;
import com.elvifen.library.operation.download.SharedResourcesDownloadOperationList;
import com.elvifen.library.operation.pinning.ClearPinFlagsOperation;
import com.elvifen.library.operation.pinning.PinCollectionArticlesOperation;
import com.elvifen.library.operation.pinning.PinCollectionBrowsePageOperation;
import com.elvifen.library.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.elvifen.library.operation.pinning.PinCollectionOperationList;
import com.elvifen.library.operation.pinning.PinCollectionPagedChunksOperation;
import com.elvifen.library.operation.pinning.SetPinInProgressOperation;
import com.elvifen.library.operation.pinning.SetPinnedOperation;
import com.elvifen.library.operation.pinning.SetPinnedWithErrorOperation;
import com.elvifen.library.operation.pinning.UnpinCollectionOperation;
import com.elvifen.library.operation.pinning.UnpinCollectionOperationList;
import com.elvifen.library.operation.prefetch.PrefetchCardOperationList;
import com.elvifen.library.operation.purge.AbstractPurgeOperation;
import com.elvifen.library.operation.purge.CollectionPurgeOperation;
import com.elvifen.library.operation.purge.DynamicContentPurgeOperation;
import com.elvifen.library.operation.purge.SharedResourcePurgeOperation;
import com.elvifen.library.operation.purge.UpdateAccessedTimeOperation;
import com.elvifen.library.operation.refresh.CollectionRefreshOperation;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.operation.refresh.LayoutRefreshOperation;
import com.elvifen.library.operation.refresh.SearchRefreshOperation;
import com.elvifen.library.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.elvifen.library.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.elvifen.library.operation.update.CollectionUpdateCheckOperation;
import com.elvifen.library.operation.update.CollectionVisibilityCheckOperation;
import com.elvifen.library.operation.update.EntityUpdateCheckOperation;
import com.elvifen.library.operation.update.PublicationUpdateCheckOperation;
import com.elvifen.library.operation.update.SharedResourceUpdateCheckOperation;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.signal.collection.ISignalingPagedChunk.LoadMoreOption;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DownloadAndParseArticlesJsonOperation;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked singleton so the graph hands out one shared factory, which matches the true singleton
 * flag its adapter passes to Binding.
 */
@Singleton
public class OperationFactory {

    /**
     * The adapter sets these fields after the empty constructor runs, so they are null inside the
     * constructor and usable only once injection is done. This graph is what injects every new
     * operation below.
     */
    @Inject ObjectGraph _applicationGraph;
    /**
     * These collaborators are forwarded into specific operation constructors. For example,
     * _downloadManager goes to the manifest download, dynamic content download, shared-resource
     * download and browse-page pin operations.
     */
    @Inject DpsDownloadManager _downloadManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject StreamFactory _streamFactory;
    @Inject ArticleXmlReader _articleXmlReader;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject DynamicContentManifestXmlReader _manifestXmlReader;
    @Inject ManifestJsonReader _manifestJsonReader;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject DatabaseUtils _databaseUtils;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;
    @Inject SharedResourceUtils _sharedResourceUtils;

    @Inject
    public OperationFactory() {
    }

    /**
     * The credentials go to the constructor as given. The authentication model is used only as the
     * owner and is never passed to the operation.
     */
    public SignInOperation createSignIn(AuthenticationModel authenticationModel, String username, String password) {
        SignInOperation operation = new SignInOperation(username, password);
        // Uses the same order as every create method below except
        // createDownloadAndParseArticlesJsonOperation. Graph injection runs first, so
        // postConstruct already sees injected fields. setOwner comes last, so an exception in
        // either earlier step leaves no owner set.
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(authenticationModel);
        return operation;
    }

    /**
     * Sign-out takes no constructor arguments, so everything it uses comes from graph injection,
     * and its owner is the same authentication model as in sign-in.
     */
    public SignOutOperation createSignOut(AuthenticationModel authenticationModel) {
        SignOutOperation operation = new SignOutOperation();
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(authenticationModel);
        return operation;
    }

    /**
     * The parse step receives the XML manifest reader and the file, database and stream helpers
     * through its constructor. Both this step and the download step below are owned by the
     * DynamicContent with the true flag.
     */
    public ManifestXmlParseOperation createManifestXmlParse(DynamicContent dynamicContent) {
        ManifestXmlParseOperation operation = new ManifestXmlParseOperation(dynamicContent, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    /**
     * Declared to throw IOException. If construction or setup throws, nothing is returned and no
     * owner is set.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(DynamicContent dynamicContent, Collection collection) throws IOException {
        ManifestXmlDownloadOperation operation = new ManifestXmlDownloadOperation(dynamicContent, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(DynamicContent dynamicContent, Collection parentCollection, DownloadTaskProgressListener progressListener) throws IOException {
        // progressListener is forwarded as given and not checked here. parentCollection reaches
        // the constructor but is not used as the owner; the dynamic content is.
        DynamicContentDownloadAndParseOperation operation = new DynamicContentDownloadAndParseOperation(dynamicContent, parentCollection, progressListener, _downloadManager, _threadUtils, _settingsService, _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    /**
     * Accepts any entity type through the wildcard, and the same entity is both the constructor
     * argument and the owner.
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        EntityRefreshOperation operation = new EntityRefreshOperation(entity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(entity, true);
        return operation;
    }

    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        CollectionRefreshOperation operation = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
        // This is the only refresh operation here given analytics collaborators; search and
        // collection events go to its constructor.
        SearchRefreshOperation operation = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Layout refresh follows the entity refresh pattern, with the layout as both argument and
     * owner.
     */
    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
        LayoutRefreshOperation operation = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(layout, true);
        return operation;
    }

    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> entity) {
        // The owner is the unversioned reference rather than a loaded entity. The publication,
        // collection, visibility and shared-resource update checks below do the same.
        EntityUpdateCheckOperation operation = new EntityUpdateCheckOperation<>(entity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(entity, true);
        return operation;
    }

    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> publication) {
        PublicationUpdateCheckOperation operation = new PublicationUpdateCheckOperation(publication);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(publication, true);
        return operation;
    }

    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck) {
        // Both flags pass straight through to the constructor; the factory neither combines nor
        // checks them.
        CollectionUpdateCheckOperation operation = new CollectionUpdateCheckOperation(collection, isTopLevelCollection, forceVisibilityCheck);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        CollectionVisibilityCheckOperation operation = new CollectionVisibilityCheckOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public CollectionShellInPlaceUpdateOperation createCollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor remoteShell) {
        // remoteShell goes only to the constructor, while the local collection is the owner.
        CollectionShellInPlaceUpdateOperation operation = new CollectionShellInPlaceUpdateOperation(collection, remoteShell);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, LoadMoreOption option) {
        // The owner is the paged chunk being extended, not a collection, and the load-more option
        // is forwarded unchanged.
        CollectionLoadMoreElementsOperation operation = new CollectionLoadMoreElementsOperation(elements, option);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(elements, true);
        return operation;
    }

    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAtTarget target) {
        CollectionLoadElementsOperation operation = new CollectionLoadElementsOperation(collection, target);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Returns the OperationList supertype, so callers see only the list type. The owner is set
     * with the one-argument setOwner, unlike the single download and parse operations above, which
     * pass true.
     */
    public OperationList createDynamicContentUpdateAndDownloadOperationList(Collection parentCollection, CollectionElement collectionElement, DynamicContent dynamicContent, boolean prefetch) {
        DynamicContentUpdateAndDownloadOperationList operation = new DynamicContentUpdateAndDownloadOperationList(parentCollection, collectionElement, dynamicContent, prefetch);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    /**
     * Also returns OperationList, and takes content before collection, the reverse of the
     * update-and-download list above.
     */
    public OperationList createDynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection parentCollection) {
        DynamicContentUpdateOperationList operation = new DynamicContentUpdateOperationList(dynamicContent, parentCollection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    public OperationBucket createDynamicContentDownloadAndParseOperationBucket(DynamicContent dynamicContent, CollectionElement collectionElement, boolean prefetch) {
        // The constructor takes the collection element first, while this method takes the dynamic
        // content first. Keep that swap in mind when editing either signature.
        DynamicContentDownloadAndParseOperationBucket operation = new DynamicContentDownloadAndParseOperationBucket(collectionElement, dynamicContent, prefetch);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }
    
    public OperationList createDynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener listener, boolean prefetch) {
        // Passes this factory into the list, so the list holds the same singleton instance that
        // built it.
        DynamicContentDownloadAndParseOperationList operation = new DynamicContentDownloadAndParseOperationList(dynamicContent, collectionElement, listener, prefetch, this);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    public AbstractPurgeOperation createPurgeOperation(Purgeable purgable) {
        // Picks the purge type by runtime class, checking DynamicContent, then SharedResource,
        // then Collection, and the first match wins. For example, a SharedResource that is not
        // DynamicContent gets a SharedResourcePurgeOperation.
        AbstractPurgeOperation operation = null;
        
        if (purgable instanceof DynamicContent) {
            operation = new DynamicContentPurgeOperation((DynamicContent)purgable);
				} else if (purgable instanceof SharedResource) {
						operation = new SharedResourcePurgeOperation((SharedResource)purgable);
				} else if (purgable instanceof Collection) {
						// A matching Collection is cast to FilteredCollection, so a Collection of
						// any other subtype throws ClassCastException here.
						operation = new CollectionPurgeOperation((FilteredCollection)purgable);
				} else {
						// Any other Purgeable is rejected with its simple class name. A null
						// argument fails every instanceof check and then throws
						// NullPointerException from getClass() instead.
						throw new IllegalArgumentException("Unhandled purgeable type " + purgable.getClass().getSimpleName());
				}
        
        // Reached only after one branch has assigned operation, so the shared setup never sees the
        // initial null.
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purgable, true);
        return operation;
    }

    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgable, long accessTime) {
        // accessTime is forwarded as given, with no range or clock check here.
        UpdateAccessedTimeOperation operation = new UpdateAccessedTimeOperation(purgable, accessTime);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purgable, true);
        return operation;
    }

    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> contentElement) {
        // Entitlement refresh sets its owner with the true flag, while the offers refresh below
        // uses the one-argument setOwner for the same kind of content element.
        RefreshEntitlementsOperation operation = new RefreshEntitlementsOperation(contentElement);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(contentElement, true);
        return operation;
    }

    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> contentElement) {
        RefreshOffersOperation operation = new RefreshOffersOperation(contentElement);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(contentElement);
        return operation;
    }

    public PurchaseOperation createPurchaseOperation(PurchasingService purchasingService, String productId, DpsActivity activity) {
        // The owner is the purchasing service, which is not passed to the constructor. Only the
        // product id and the activity reach the operation.
        PurchaseOperation operation = new PurchaseOperation(productId, activity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purchasingService);
        return operation;
    }

    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        // The article is both the constructor argument and the owner, with the true flag.
        RefreshProductIdsOperation operation = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article, true);
        return operation;
    }

    public OperationList createDynamicContentSharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, DownloadTaskProgressListener progressListener, boolean fromPrefetch) {
        // Despite the method name, this builds a SharedResourcesDownloadOperationList.
        // fromPrefetch goes to the constructor, and the owner is the dynamic content.
        SharedResourcesDownloadOperationList operation = new SharedResourcesDownloadOperationList(dynamicContent, collectionElement, progressListener, fromPrefetch);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(DynamicContent dynamicContent, Collection collection) throws IOException {
        // Gets the same forwarded collaborators as the XML manifest download. Unlike that method,
        // it uses the one-argument setOwner.
        ManifestJsonDownloadOperation operation = new ManifestJsonDownloadOperation(dynamicContent, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    public ManifestJsonParseOperation createManifestJsonParseOperation(CollectionElement collectionElement, DynamicContent dynamicContent) {
        // Takes the element before the content, and the parse uses the JSON reader rather than the
        // XML one.
        ManifestJsonParseOperation operation = new ManifestJsonParseOperation(collectionElement, dynamicContent, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection parentCollection, DynamicContent dynamicContent, List<SharedResource> sharedResources, DownloadTaskProgressListener progressListener) {
        // The list of shared resources is handed over as given. The owner stays the dynamic
        // content rather than any one resource.
        SharedResourcesDownloadOperationBucket operation = new SharedResourcesDownloadOperationBucket(parentCollection, dynamicContent, sharedResources, progressListener);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection parentCollection, DynamicContent dynamicContent, SharedResource sharedResourceUse, DownloadTaskProgressListener downloadTaskProgressListener) {
        // The owner is the single shared resource, whereas the bucket above is owned by the
        // dynamic content. Both the parent collection and the content go only to the constructor.
        SharedResourceDownloadOperationList operation = new SharedResourceDownloadOperationList(parentCollection, dynamicContent, sharedResourceUse, downloadTaskProgressListener);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResourceUse);
        return operation;
    }

    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource) throws IOException {
        // Unlike the manifest JSON download, this one also receives the background executor.
        SharedResourceJsonDownloadOperation operation = new SharedResourceJsonDownloadOperation(collection, dynamicContent, sharedResource, _downloadManager, _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource) {
        // Parses with the same manifest JSON reader as the dynamic-content manifest parse, but it
        // is owned by the shared resource with the true flag.
        SharedResourceJsonParseOperation operation = new SharedResourceJsonParseOperation(sharedResource, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
        // Receives download, threading, settings, database, file, stream and JSON reader
        // collaborators, so one operation can both fetch and parse.
        SharedResourceDownloadOperation operation = new SharedResourceDownloadOperation(sharedResource, downloadTaskProgressListener, _downloadManager, _executor, _threadUtils, _settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent dynamicContent) {
        // The dynamic content is both the constructor argument and the owner, with the true flag.
        SetSharedResourcesOperation operation = new SetSharedResourcesOperation(dynamicContent);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, DownloadTaskProgressListener downloadTaskProgressListener) throws IOException {
        // This is the only operation given DeviceUtils. It also gets the download manager and
        // executor, and it can throw IOException like the other download operations.
        PinCollectionBrowsePageOperation operation = new PinCollectionBrowsePageOperation(collection, downloadTaskProgressListener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection, boolean silent) {
        // silent is forwarded unchanged. The owner is the collection, set with the one-argument
        // setOwner, while collectionElement goes only to the constructor.
        PinCollectionOperationList operation = new PinCollectionOperationList(collectionElement, collection, silent);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection, boolean silent) {
        // The pin-state operations here and below all own the same FilteredCollection with the
        // true flag; this one also forwards silent.
        SetPinInProgressOperation operation = new SetPinInProgressOperation(collection, silent);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
        SetPinnedOperation operation = new SetPinnedOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
        SetPinnedWithErrorOperation operation = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
        ClearPinFlagsOperation operation = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement, FilteredCollection collection) {
        // This is the only operation given the SignalFactory.
        PinCollectionArticlesOperation operation = new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(FilteredCollection collection) {
        // The banner list uses the one-argument setOwner, while the paged-chunks pin below passes
        // true.
        PinCollectionDynamicBannersOperationList operation = new PinCollectionDynamicBannersOperationList(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {
        PinCollectionPagedChunksOperation operation = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection relatedCollection) {
        // The single unpin operation passes true for its collection.
        UnpinCollectionOperation operation = new UnpinCollectionOperation(relatedCollection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(relatedCollection, true);
        return operation;
    }

    public UnpinCollectionOperationList createUnpinCollectionOperationList(FilteredCollection relatedCollection, boolean isUserInitiated) {
        // This is the only method here that passes false explicitly to setOwner. isUserInitiated
        // is forwarded unchanged.
        UnpinCollectionOperationList operation = new UnpinCollectionOperationList(relatedCollection, isUserInitiated);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(relatedCollection, false);
        return operation;
    }

    public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
        // Returns the OperationBucket supertype, with the collection as owner and the element
        // given only to the constructor.
        CollectionElementsDownloadOperationBucket operation = new CollectionElementsDownloadOperationBucket(collectionElement, collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    public OperationList createPrefetchCardOperationsList(Card card) {
        // The owner is the card's content element rather than the card. The card and this factory
        // go to the constructor.
        PrefetchCardOperationList operation = new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(card.getContentElement());
        return operation;
    }

    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
        // Unlike every other method here, this returns right after graph injection. postConstruct
        // is not called and no owner is set.
        DownloadAndParseArticlesJsonOperation operation = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(operation);
        return operation;
    }

    public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(Collection collection) {
        // The bucket and the single check below both receive this factory and the shared-resource
        // helper. Both are owned by the collection with the one-argument setOwner.
        CollectionSharedResourceUpdateCheckOperationBucket operation = new CollectionSharedResourceUpdateCheckOperationBucket(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(Collection collection) {
        CollectionSharedResourceUpdateCheckOperation operation = new CollectionSharedResourceUpdateCheckOperation(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection parentCollection) {
        // The owner is the reference, and parentCollection goes only to the constructor.
        SharedResourceUpdateCheckOperation operation = new SharedResourceUpdateCheckOperation(reference, parentCollection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(reference);
        return operation;
    }
}
