/*
 * Acts as a Cordova plugin through which JavaScript in a content web view reads the content model
 * and manages saved collections. execute matches the action string and answers through the
 * CallbackContext. getInfo and getContentLocation reply at once from the web view context, while
 * each other recognized action runs on the injected BackgroundExecutor because it may block on
 * database queries, network operations or image downloads. Failures reach JavaScript as the
 * integer codes declared below, and entities travel as JSON built by entityToJSON, the metadata
 * helpers and parse. Saving, archiving and status work on collections only, through the
 * PinManager, and all entitlement checks share one RateLimiter.
 */
package com.elvifen.library.extensibility.context;

import static com.elvifen.library.debug.log.DpsLogCategory.PLUGIN_CONTEXT;

import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.pinning.PinProgressState;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.extensibility.CQMCordovaPlugin;
import com.elvifen.library.extensibility.RateLimiter;
import com.elvifen.library.glide.DpsGlideUrl;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.DynamicSizedImageHref;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.IChunkList;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.enums.EntityType;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.operation.OperationProgressHandler;
import com.elvifen.library.operation.OperationState;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.exceptions.OperationException;
import com.elvifen.library.operation.pinning.PinCollectionOperationList;
import com.elvifen.library.signal.Signal.Handler;
import com.elvifen.library.signal.collection.ISignalingPagedChunk;
import com.elvifen.library.signal.collection.ISignalingPagedChunk.LoadMoreOption;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.webview.IDpsWebViewSetting;
import com.elvifen.library.webview.IDpsWebViewSetting.WebViewType;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes the content model objects to JavaScript through the CQMContext object.
 */
public class CQMContext extends CQMCordovaPlugin {

    /**
     * Most of these are action names compared in execute. IS_SAVABLE, DOWNLOAD_PERCENT,
     * DOWNLOAD_STATE and RAW_ENTITY are instead keys in the JSON sent by getEntityStatus and
     * saveEntity, so renaming one of those values changes what JavaScript receives.
     */
    static final String ARCHIVE_ENTITY = "archiveEntity";
    static final String DOWNLOAD_PERCENT = "downloadPercent";
    static final String DOWNLOAD_STATE = "downloadState";
    static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
    static final String GET_CHILDREN = "getChildren";
    static final String GET_CONTENT_LOCATION = "getContentLocation";
    static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";
    static final String GET_ENTITY = "getEntity";
    static final String GET_ENTITY_STATUS = "getEntityStatus";
    static final String GET_INFO = "getInfo";
    static final String GET_NEXT_PAGE = "getNextPage";
    static final String GET_SAVED_ENTITIES = "getSavedEntities";
    static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
    static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    static final String IS_SAVABLE = "isSavable";
    static final String SAVE_ENTITY = "saveEntity";
    static final String RAW_ENTITY = "rawEntity";
    /**
     * Every callbackContext.error call in this class passes one of these codes, and the bare
     * integer is the only failure detail JavaScript receives, so changing a value changes what
     * callers see.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    private static final int NETWORK_ERROR = 20;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int WRONG_ENTITY_TYPE_ERROR = 71;
    private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
    private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;
    private static final int ENTITY_OUT_OF_DATE_ERROR = 74;
    private static final int ENTITY_SAVE_FAILURE = 80;
    private static final int ENTITY_SAVE_CANCELLED = 81;

    /**
     * Set by the graph injection in the constructor, before any execute call can use them.
     */
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject EntityFactory _entityFactory;
    @Inject DatabaseUtils _databaseUtils;
    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;
    @Inject PinManager _pinManager;

    // limits how often entitlement refreshes can be requested
    private RateLimiter _getEntitlementInfoLimiter = new RateLimiter(25, 60);

    /**
     * Constructor
     */
    public CQMContext() {
        // Injects its own fields at construction, so a plugin instance is usable whichever code
        // creates it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Sets the context of the Command. This can then be used to do things like get file paths
     * associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView
     *            The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for every recognized action, even though most replies arrive later from the
     * executor, and false only for an unknown action. The asynchronous branches catch their own
     * JSONException and answer UNKNOWN_ERROR, so the declared JSONException can come only from the
     * synchronous getInfo and getContentLocation branches.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Answers synchronously on the calling thread. The reply gives the web view type, the
        // entity shown, its collection, and the neighbouring entities around the collection's
        // focus index.
        if (GET_INFO.equals(action)) {

            JSONObject json = new JSONObject();
            String type;

            // Only article, overlay and card views get a named type; any other value is sent as
            // unknown and logged.
            IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();
            if (webViewType == WebViewType.ARTICLE) {
                type = "article";
            }
            else if (webViewType == WebViewType.OVERLAY) {
                type = "overlay";
            }
            else if(webViewType == WebViewType.CARD) {
                type = "card";
            }
            else {
                type = "unknown";
                DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
            }

            json.put("type", type);
            json.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
            json.put("collection", entityToJSON(_dpsWebViewContext.getContentContext().getCollectionElement().getCollection()));

            // Neighbours come from the scroll position's viewable elements around the focus index.
            // With five elements and focus index 0, next is element 1 and previous stays null;
            // with focus index 4, next stays null. A null element list leaves both null.
            CollectionScrollPosition position = (CollectionScrollPosition) _dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
            ContentElement<?> previous = null;
            ContentElement<?> next = null;
            int index = position.getFocusIndex();
            List<CollectionElement> elements = position.getViewableElements();
            if (elements != null) {
                if (index + 1 < elements.size()) {
                    next = elements.get(index + 1).getContentElement();
                }

                if (index > 0) {
                    previous = elements.get(index - 1).getContentElement();
                }
            }

            // entityToJSON returns null for a missing neighbour, and org.json's put with a null
            // value removes the key instead of storing JSON null, so nextEntity or previousEntity
            // is simply absent at either end.
            json.put("nextEntity", entityToJSON(next));
            json.put("previousEntity", entityToJSON(previous));

            callbackContext.success(json);

        } else if (GET_THUMBNAIL_IMAGE.equals(action)) {

            // The three image actions take width at index 0, height at 1 and entity id at 2, and
            // run on the executor because getImage blocks until Glide has the file. A found image
            // is returned as a file URI string. A missing image yields ENTITY_IMAGE_NETWORK_ERROR
            // when offline and ENTITY_IMAGE_NOT_FOUND_ERROR when online. An unknown id yields
            // ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR, and bad arguments yield UNKNOWN_ERROR.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityId = args.getString(2);
                        int width = args.getInt(0);
                        int height = args.getInt(1);

                        // Resolves the id across articles, collections and dynamic banners; a
                        // collection match may be updated over the network before it is returned.
                        ContentElement<?> content = getEntity(entityId);
                        if (content != null) {
                            // Thumbnails are served for any entity type the id lookup finds.
                            // getImage returns null both when the entity has no thumbnail href and
                            // when the download fails.
                            File imageFile = getImage(content.getDynamicThumbnailHref(), content, width, height);
                            if (imageFile != null) {
                                callbackContext.success(Uri.fromFile(imageFile).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            }else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });

        } else if (GET_BACKGROUND_IMAGE.equals(action)) {

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityId = args.getString(2);
                        int width = args.getInt(0);
                        int height = args.getInt(1);

                        ContentElement<?> content = getEntity(entityId);
                        // Background images are served only for collections. A null lookup result
                        // also fails instanceof, so an unknown id reports
                        // ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR here rather than the
                        // entity-not-found code.
                        if (!(content instanceof Collection)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                        } else if (content != null) {
                            File imageFile = getImage(((Collection)content).getDynamicBackgroundHref(), content, width, height);
                            if (imageFile != null) {
                                callbackContext.success(Uri.fromFile(imageFile).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            }
                            else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });

        } else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String entityId = args.getString(2);
                        int width = args.getInt(0);
                        int height = args.getInt(1);

                        ContentElement<?> content = getEntity(entityId);
                        // The social sharing href is read through ContentElement, yet this action
                        // accepts only collections, with the same null handling as the background
                        // image action.
                        if (!(content instanceof Collection)) {
                            callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                        } else if (content != null) {
                            File imageFile = getImage(content.getDynamicSocialSharingImageHref(), content, width, height);
                            if (imageFile != null) {
                                callbackContext.success(Uri.fromFile(imageFile).toString());
                            } else if (!_networkUtils.isOnline()) {
                                callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                            }
                            else {
                                callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                            }
                        } else {
                            callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });

        } else if (GET_ENTITY.equals(action)) {

            _executor.execute(new Runnable() {
                public void run() {
                    try {
                        // Arguments are the entity name, the entity type string and forceUpdate;
                        // the type is lowercased before parsing.
                        String entityName = args.getString(0);
                        EntityType entityType = EntityType.parse(args.getString(1).toLowerCase());
                        boolean forceUpdate = args.getBoolean(2);

                        // The type is checked first, so an unsupported type reports
                        // WRONG_ENTITY_TYPE_ERROR even when the name is also empty; only after
                        // that is a null or empty name rejected with INVALID_ARGUMENT_ERROR.
                        // Collections are requested with the view type.
                        if (entityType != EntityType.ARTICLE && entityType != EntityType.BANNER && entityType != EntityType.DYNAMIC_BANNER && entityType != EntityType.VIEW) {
                            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                            return;
                        }

                        if (Strings.isNullOrEmpty(entityName)) {
                            callbackContext.error(INVALID_ARGUMENT_ERROR);
                            return;
                        }

                        // May block on update checks and refreshes. A null result means no usable
                        // entity could be produced or an operation failed, and it maps to
                        // ENTITY_NOT_FOUND_ERROR.
                        ContentElement<?> content = getEntity(entityType, entityName, forceUpdate);
                        if (content != null) {
                            callbackContext.success(entityToJSON(content));
                        } else {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_CHILDREN.equals(action)) {

            _executor.execute(new Runnable() {
                public void run() {
                    try {
                        String entityId = args.getString(0);
                        String entityVersion = args.getString(1);

                        // A JSON null at index 2 is replaced by the NO_HASH marker, which
                        // getFilteredCollection then appends to the filtered collection id.
                        String visibilityHash = args.getString(2);
                        if (args.isNull(2)) {
                            visibilityHash = "NO_HASH";
                        }

                        FilteredCollection collection = getFilteredCollection(entityId, entityVersion, visibilityHash);
                        UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(entityId);
                        // The requested version counts only if it is, by identity, the object the
                        // unversioned reference currently points to; otherwise
                        // ENTITY_PAGE_OUT_OF_DATE_ERROR is sent. This check runs before the null
                        // check, so a lookup that found nothing while a current version exists
                        // reports out of date. ENTITY_NOT_FOUND_ERROR follows only when both are
                        // null.
                        if (unversionedReference.getCurrent() != collection){
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                        } else if (collection != null) {
                            IChunkList chunks = collection.getChunks();
                            if (chunks != null) {
                                // The reply carries the leading chunk's elements and hasNextPage.
                                // It also echoes the id, version and visibility hash, which are
                                // the same three values getNextPage takes.
                                JSONObject collJson = collectionChunksToJSON(chunks);
                                collJson.put("parentId", entityId);
                                collJson.put("parentVersion", entityVersion);
                                collJson.put("parentVisibilityHash", visibilityHash);
                                callbackContext.success(collJson);
                            } else {
                                callbackContext.error(UNKNOWN_ERROR);
                            }

                        } else {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_NEXT_PAGE.equals(action)) {

            // Takes the same arguments and applies the same out-of-date rule as getChildren.
            // Unlike getChildren, it does not echo the parent fields in its reply.
            _executor.execute(new Runnable() {
                public void run() {
                    try {
                        String entityId = args.getString(0);
                        String entityVersion = args.getString(1);

                        String visibilityHash = args.getString(2);
                        if (args.isNull(2)) {
                            visibilityHash = "NO_HASH";
                        }

                        FilteredCollection collection = getFilteredCollection(entityId, entityVersion, visibilityHash);
                        UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(entityId);
                        if (unversionedReference.getCurrent() != collection){
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                        } else if (collection == null) {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        } else {
                            IChunkList chunks = collection.getChunks();
                            if (chunks != null) {
                                ISignalingPagedChunk chunk = chunks.getLeadingChunk();
                                if (chunk != null) {
                                    // A complete leading chunk is returned as it is, with no load.
                                    // For an incomplete one, the next elements are loaded and
                                    // awaited on this executor thread. Interruption or an
                                    // operation failure is reported as UNKNOWN_ERROR.
                                    if (!chunk.isComplete()) {
                                        CollectionLoadMoreElementsOperation op = collection.loadMoreElements(chunk, LoadMoreOption.NEXT);
                                        op.waitForCompletion();
                                    }
                                    JSONObject collJson = collectionChunksToJSON(chunks);
                                    callbackContext.success(collJson);
                                } else {
                                    callbackContext.error(UNKNOWN_ERROR);
                                    DpsLog.wtf(PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
                                }
                            } else {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (InterruptedException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(PLUGIN_CONTEXT, e);
                    } catch (OperationException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(PLUGIN_CONTEXT, e);
                    }
                }
            });

        } else if (GET_ENTITLEMENT_INFO.equals(action)) {

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The single argument is an array of [entityType, entityName] pairs. Only
                        // pairs whose type is collection, compared case-insensitively, are looked
                        // up; other pairs are skipped and so are absent from the reply. The first
                        // collection name with no stored collection aborts the whole request with
                        // ENTITY_NOT_FOUND_ERROR.
                        Map<String, List<String>> cqmEntityNameToProductIdsMap = new HashMap<>();
                        // Product ids shared by several collections are refreshed once, since the
                        // set drops duplicates while keeping insertion order.
                        Set<String> productIdsToRefresh = new LinkedHashSet<>();
                        JSONArray jsonArray = args.getJSONArray(0);

                        // extract out the content model names and their associated product ids
                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONArray elementArray = jsonArray.getJSONArray(i);
                            String entityType = elementArray.getString(0);
                            String cqmEntityName = elementArray.getString(1);

                            if (entityType.toLowerCase().equals("collection")) {
                                Collection collection = _databaseUtils.getLatestCollectionByName(cqmEntityName);
                                if (collection == null) {
                                    callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                                    return;
                                }
                                // A name listed twice keeps one map entry, so it appears once in
                                // the reply.
                                cqmEntityNameToProductIdsMap.put(cqmEntityName, collection.getProductIds());
                            }
                        }

                        Map<String, Boolean> entitlementInfoMap;

                        // Online, locally known entitlements are used first, and only product ids
                        // with no local record are refreshed from the server, subject to the
                        // shared rate limiter. Offline, entities without a local record are
                        // reported as not entitled.
                        if (_networkUtils.isOnline()) {
                            // check for entitlement locally before re-fetching from server
                            entitlementInfoMap = checkForExistingEntitlements(cqmEntityNameToProductIdsMap, productIdsToRefresh);

                            if (!productIdsToRefresh.isEmpty()) {
                                if (_getEntitlementInfoLimiter.isLimited()) {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }

                                _entitlementService.refreshEntitlements(new ArrayList<String>(productIdsToRefresh));
                                // The second pass passes no refresh set, so entities still lacking
                                // a local record after the refresh map to false. For example, with
                                // collection A entitled locally and B unknown, the first pass
                                // yields A true and queues B's ids; after the refresh both are
                                // evaluated again from local data.
                                entitlementInfoMap = checkForExistingEntitlements(cqmEntityNameToProductIdsMap, null);
                            }
                        } else {
                            // if offline, do not refresh entitlement. Check for local existing ones only
                            entitlementInfoMap = checkForExistingEntitlements(cqmEntityNameToProductIdsMap, null);
                        }
                        // A refresh that throws IOException is reported as NETWORK_ERROR, and
                        // malformed arguments as UNKNOWN_ERROR.
                        callbackContext.success(entitlementInfoMapToJson(entitlementInfoMap));

                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } catch (IOException e) {
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(PLUGIN_CONTEXT, e);
                    }
                }
            });

        } else if (GET_CONTENT_LOCATION.equals(action)) {

            // Replies synchronously with pageNumber and totalPageCount. For an overlay, the total
            // is the tile count of the article holding it and the page is the lowest tile index
            // the overlay spans; overlay tiles at indices 3 and 5, for example, give page 3.
            // Article and card views report page 0 of 1, and any other view type gets
            // WRONG_ENTITY_TYPE_ERROR.
            JSONObject json = new JSONObject();
            int pageNumber = 0;
            int totalPageCount = 0;

            WebViewType webViewType = _dpsWebViewContext.getWebViewType();
            if (webViewType == WebViewType.OVERLAY) {
                DynamicContentContext dynamicContentContext = _dpsWebViewContext.getContentContext();
                Overlay overlay = _dpsWebViewContext.getData();

                if (dynamicContentContext != null && overlay != null) {
                    Article article = (Article) dynamicContentContext.getDynamicContent();
                    List<Tile> tiles = article.getTiles();
                    totalPageCount = tiles.size();

                    List<Tile> overlayTiles = overlay.tiles;
                    // Starts at Integer.MAX_VALUE so any tile index is lower; an overlay with no
                    // tiles therefore reports that value as its page.
                    int index = Integer.MAX_VALUE;
                    for (Tile tile : overlayTiles) {
                        if (tile.index < index) {
                            index = tile.index;
                        }
                    }
                    pageNumber = index;
                } else {
                    // When the context or overlay is missing, only a log line is written and the
                    // reply still succeeds with page 0 of 0.
                    DpsLog.e(PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
                }

            } else if (webViewType == WebViewType.ARTICLE || webViewType == WebViewType.CARD) {
                pageNumber = 0;
                totalPageCount = 1;
            } else {
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                // Returns true because the action was recognized and has already been answered
                // with an error.
                return true;
            }

            json.put("pageNumber", pageNumber);
            json.put("totalPageCount", totalPageCount);
            callbackContext.success(json);

        } else if (GET_ENTITY_STATUS.equals(action)) {
            _executor.execute(new Runnable() {
                public void run() {
                    try {
                        // Status, save and archive take the entity name and type, and save also
                        // takes runInBackground. The work is delegated on the executor, and only
                        // argument errors are answered here.
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);
                        getEntityStatus(entityName, entityType, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (SAVE_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);
                        boolean runInBackground = args.getBoolean(2);
                        saveEntity(entityName, entityType, runInBackground, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (ARCHIVE_ENTITY.equals(action)) {
            _executor.execute(new Runnable() {
                public void run() {
                    try {
                        String entityName = args.getString(0);
                        String entityType = args.getString(1);
                        archiveEntity(entityName, entityType, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });
        } else if (GET_SAVED_ENTITIES.equals(action)) {
            _executor.execute(new Runnable() {
                public void run() {
                    // Takes no arguments.
                    getSavedEntities(callbackContext);
                }
            });

        } else {
            // false tells Cordova this plugin does not handle the action, and no callback is sent.
            return false;
        }

        return true;
    }

    /**
     * A non-collection type sends WRONG_ENTITY_TYPE_ERROR and returns null. A null name or type
     * only writes a log line and returns null. Callers then differ: saveEntity and archiveEntity
     * send UNKNOWN_ERROR on null, while getEntityStatus sends nothing further.
     */
    private UnversionedReference<FilteredCollection> getCollectionReference(String entityName, String entityType, CallbackContext callbackContext) {
        UnversionedReference<FilteredCollection> collectionRef = null;
        if (entityType != null && entityName != null) {
            String entityTypeLower = entityType.toLowerCase();

            // Only collections are supported; any other entity type is reported as an error.
            if (!entityTypeLower.equals("collection")) {
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                DpsLog.e(PLUGIN_CONTEXT, "Unsupported entity type %s", entityType);

            } else {
                // The id is generated with the view entity type, as getEntity does for
                // collections. Both paths therefore pass the same name and id to
                // getUnversionedReferenceForCollection.
                String entityId = _entityFactory.generateEntityId(EntityType.VIEW, entityName);
                collectionRef = getUnversionedReferenceForCollection(entityName, entityId);
            }
        } else {
            DpsLog.e(PLUGIN_CONTEXT, "Missing parameter entityType=%s, entityName=%s", entityType, entityName);
        }
        return collectionRef;
    }

    /**
     * Reports whether the latest collection version can be saved, how far its download has got,
     * and its download state. A latest version that is still a shell yields
     * ENTITY_OUT_OF_DATE_ERROR. isSavable is false for a collection that is not pinnable;
     * otherwise it is the entitlement check, which receives true when the device is offline.
     */
    private void getEntityStatus(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
        UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);

        if (unversionedReference == null) {
            DpsLog.e(PLUGIN_CONTEXT, "Missing unversionedReference");
            return;
        }

        FilteredCollection collection = unversionedReference.getLatest();
        if (collection.isShell()) {
            callbackContext.error(ENTITY_OUT_OF_DATE_ERROR);
            DpsLog.e(PLUGIN_CONTEXT, "Entity out of date. Call getEntity() to fetch the latest version.");
            return;
        }
        boolean isSavable;
        if (!collection.isPinnable()) {
            isSavable = false;
        } else {
            isSavable = collection.isEntitled(!_networkUtils.isOnline());
        }

        double downloadPercent = _pinManager.getDownloadPercent(collection);
        // Treats the value as a fraction and turns it into a percentage with two decimals. For
        // example, 0.123456 becomes 12.3456, then 1234.56 after the second multiply, which rounds
        // to 1235 and divides back to 12.35.
        downloadPercent = (double)Math.round((downloadPercent * 100) * 100) / 100; // percentage rounded to two decimal places.
        PinProgressState pinProgressState = _pinManager.getProgressState(collection);
        int downloadState;
        // Maps the pin state to codes 0 to 3. saveEntity sends ordinal() of the same enum instead,
        // so the two agree only while the enum declares these four constants first and in this
        // order.
        switch (pinProgressState) {
            case NONE:
                downloadState = 0;
                break;
            case DOWNLOAD_PAUSED:
                downloadState = 1;
                break;
            case DOWNLOAD_ACTIVE:
                downloadState = 2;
                break;
            case DOWNLOAD_COMPLETE:
                downloadState = 3;
                break;
            default:
                callbackContext.error(UNKNOWN_ERROR);
                DpsLog.e(PLUGIN_CONTEXT, "Unhandled download state %s", pinProgressState);
                return;
        }

        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(IS_SAVABLE, isSavable);
        returnJsonObj.put(DOWNLOAD_PERCENT, downloadPercent);
        returnJsonObj.put(DOWNLOAD_STATE, downloadState);

        callbackContext.success(returnJsonObj);
    }

    /**
     * Starts pinning the collection and streams progress through one callback kept open.
     * JavaScript first gets a result with 0 percent, then progress updates and any PAUSED update,
     * and finally a success on COMPLETED or an error on FAILED or CANCELLED. The method blocks
     * this executor thread until the operation finishes.
     */
    private void saveEntity(String entityName, String entityType, boolean runInBackground, final CallbackContext callbackContext) throws JSONException {

        final UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);

        if (unversionedReference == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(PLUGIN_CONTEXT, "Missing unversionedReference");
            return;
        }

        // The first argument is passed as null. When no operation is returned, ENTITY_SAVE_FAILURE
        // is sent.
        final PinCollectionOperationList op = _pinManager.checkForUpdateAndPinCollection(null, unversionedReference, runInBackground);
        if (op == null) {
            callbackContext.error(ENTITY_SAVE_FAILURE);
            DpsLog.e(PLUGIN_CONTEXT, "Operation not created for pinning for entity id: %s", unversionedReference.getEntityId());
            return;
        }

        // The latest version is read once, after the pin starts; rawEntity and every progress
        // state below refer to it.
        final FilteredCollection filteredCollection = unversionedReference.getLatest();

        final JSONObject returnJson = new JSONObject();
        // One JSON object is reused for every result. The handlers overwrite downloadPercent and
        // downloadState before each send, while rawEntity stays as set here.
        returnJson.put(RAW_ENTITY, entityToJSON(filteredCollection));

        // create a progress handler that forwards along callbacks through the javascript callbackContext
        OperationProgressHandler progressHandler = new OperationProgressHandler() {
            @Override
            protected Operation<OperationProgress> getOperation() {
                return op;
            }

            @Override
            protected void setProgress(float progress) {
                try {
                    // Progress arrives as a fraction and is sent as a percentage with two
                    // decimals. For example, 0.4567 gives 4567.0 after both multiplications, which
                    // rounds and divides back to 45.67.
                    returnJson.put(DOWNLOAD_PERCENT, Math.round(progress * 100.0 * 100.0) / 100.0); // percentage rounded to two decimal places.
                    returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                    PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
                    // Keeping the callback lets later progress and the final result use the same
                    // JavaScript callback.
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    callbackContext.error(UNKNOWN_ERROR);
                    DpsLog.wtf(PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() progress callback");
                }
            }

            @Override
            protected void postRunnable(Runnable r) {
                // Work the progress handler posts runs on the background executor.
                _executor.execute(r);
            }
        };

        // respond to state change in the pinning operation
        Handler<Operation<OperationProgress>> operationStateChangeHandler = new Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> operation) {
                // Once the operation is done, the handler unregisters itself, so later dispatches
                // do not reach it; the final state is still handled in this call.
                if (op.isDone()) {
                    op.getStateChangeSignal().remove(this);
                }
                OperationState state = op.getState();

                DpsLog.v(PLUGIN_CONTEXT, "Pin Operation state changed to %s", state);

                // PAUSED keeps the callback open. COMPLETED, FAILED and CANCELLED send a final
                // result, and other states send nothing.
                switch(state) {
                    case PAUSED:
                        try {
                            returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                            PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);
                        } catch (JSONException e) {
                            callbackContext.error(UNKNOWN_ERROR);
                            DpsLog.wtf(PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                        }
                        break;
                    case COMPLETED:
                        try {
                            // A completed pin always reports 100, regardless of the last progress
                            // value.
                            returnJson.put(DOWNLOAD_PERCENT, 100);
                            returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
                            callbackContext.success(returnJson);
                        } catch (JSONException e) {
                            callbackContext.error(UNKNOWN_ERROR);
                            DpsLog.wtf(PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
                        }
                        break;
                    case FAILED:
                        // A DistributionException as the cause is reported as NETWORK_ERROR, and
                        // any other failure as ENTITY_SAVE_FAILURE.
                        if (op.getThrowable() instanceof DistributionException) {
                            DpsLog.e(PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s", Integer.toString(NETWORK_ERROR), unversionedReference.getEntityId());
                            callbackContext.error(NETWORK_ERROR);
                        } else {
                            DpsLog.e(PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s", Integer.toString(ENTITY_SAVE_FAILURE), unversionedReference.getEntityId());
                            callbackContext.error(ENTITY_SAVE_FAILURE);
                        }
                        break;
                    case CANCELLED:
                        callbackContext.error(ENTITY_SAVE_CANCELLED);
                        break;
                    default:
                        break;
                }
            }
        };

        // The first result tells JavaScript the save started, with 0 percent and the current pin
        // state.
        returnJson.put(DOWNLOAD_PERCENT, 0);
        returnJson.put(DOWNLOAD_STATE, _pinManager.getProgressState(filteredCollection).ordinal());
        PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        // The handler is registered before it is called once directly. A state reached before
        // registration, such as an operation that has already completed, is still reported, and
        // the done check inside removes a handler that is actually registered.
        op.getStateChangeSignal().add(operationStateChangeHandler);
        operationStateChangeHandler.onDispatch(op);

        op.getProgressSignal().add(progressHandler);
        progressHandler.setNeedsProgressUpdate(); // asynchronously update the JS client with current progress

        try {
            // Blocks so this executor thread stays with the save until it ends; the outcome
            // reaches JavaScript only through the state handler.
            op.waitForCompletion();
        }
        catch (Exception e) { /* Failures are reported by the operation state change handler above */ }
    }

    /**
     * Unpins every version of the collection, starting from the reference's current one, and waits
     * for the operation. On COMPLETED it replies with the latest version's JSON; any other end
     * state, and a null reference, reply UNKNOWN_ERROR.
     */
    private void archiveEntity(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
        UnversionedReference<FilteredCollection> unversionedReference  = getCollectionReference(entityName, entityType, callbackContext);
        if (unversionedReference == null) {
            callbackContext.error(UNKNOWN_ERROR);
            DpsLog.e(PLUGIN_CONTEXT, "Missing unversionedReference");
            return;
        }
        Operation op = _pinManager.unpinAllCollectionVersions(unversionedReference.getCurrent(), false);

        try {
            op.waitForCompletion();
        } catch (Exception e) {
            /* The resulting operation state is checked below */
        }

        OperationState state = op.getState();

        DpsLog.v(PLUGIN_CONTEXT, "Unpin operation state %s", state);

        switch(state) {
            case COMPLETED:
                try {
                    // The latest version is read after unpinning, so the reply reflects its state
                    // at that point.
                    JSONObject rawEntityJson = entityToJSON(unversionedReference.getLatest());
                    callbackContext.success(rawEntityJson);
                } catch (JSONException e) {
                    callbackContext.error(UNKNOWN_ERROR);
                    DpsLog.wtf(PLUGIN_CONTEXT, "Error creating a return json object for unsaveEntity() success callback");
                }
                break;
            default:
                callbackContext.error(UNKNOWN_ERROR);
                break;
        }
    }

    /**
     * Replies with the collections the pin manager reports as able to be unpinned, as an array of
     * entity JSON; a null set gives an empty array.
     */
    private void getSavedEntities(CallbackContext callbackContext) {

        Set<FilteredCollection> savedEntities = _pinManager.getCollectionsThatCanBeUnpinned();
        JSONArray returnJsonArray = new JSONArray();

        try {
            if (savedEntities != null) {
                for (FilteredCollection collection : savedEntities) {
                    JSONObject rawEntity = entityToJSON(collection);
                    returnJsonArray.put(rawEntity);
                }
            }
            callbackContext.success(returnJsonArray);
        } catch (JSONException e) {
            callbackContext.error(UNKNOWN_ERROR);
        }
    }

    /**
     * Maps each entity name to true or false when a stored entitlement exists for its product ids.
     * With no stored entitlement, a non-null refresh set receives all of that entity's product ids
     * and the entity is left out of the result; with a null set, the entity maps to false. A first
     * pass for A with no record thus omits A, and the pass made with null after a refresh gives A
     * its new value or false.
     */
    private Map<String, Boolean> checkForExistingEntitlements(Map<String, List<String>> entityNameToProductIdMap, Set<String> productIdsToRefreshEntitlement) {

        Map<String, Boolean> resultEntityToIsEntitledMap = new HashMap<>();

        for ( Map.Entry<String, List<String>> entry : entityNameToProductIdMap.entrySet() ) {
            String entityName = entry.getKey();
            List<String> productIdsList = entry.getValue();

            Entitlement existingEntitlementInfo = _entitlementService.getExistingEntitlement(productIdsList);

            if (existingEntitlementInfo != null && existingEntitlementInfo.isEntitlement()) {
                resultEntityToIsEntitledMap.put(entityName, true);
            } else if (existingEntitlementInfo != null && !existingEntitlementInfo.isEntitlement()) {
                resultEntityToIsEntitledMap.put(entityName, false);
            } else if (productIdsToRefreshEntitlement != null) {
                // adds product ids to refresh entitlement
                for (String productId : productIdsList) {
                    productIdsToRefreshEntitlement.add(productId);
                }
            } else {
                resultEntityToIsEntitledMap.put(entityName, false);
            }
        }
        return resultEntityToIsEntitledMap;
    }

    private FilteredCollection getFilteredCollection(String entityId, String entityVersion, String visibilityHash) {
        // The filtered collection id joins a fixed prefix, the versioned href and the visibility
        // hash with :::: separators. With the NO_HASH marker, the id ends in ::::NO_HASH.
        String filteredCollectionId = "FilteredCollection::::" + _entityFactory.generateVersionedHref(entityId, entityVersion) + "::::" + visibilityHash;
        return _databaseUtils.getFilteredCollection(filteredCollectionId);
    }

    /**
     * Produces a usable latest entity of the given type, blocking on operations as needed.
     * Articles, banners and dynamic banners start from the newest stored row or a created
     * placeholder. With forceUpdate, the unversioned reference checks for an update, the entity
     * switches to the reference's latest version, and update(false) is called. A shell, or a
     * banner that is not functional, is then refreshed once and returned only if that made it
     * usable; otherwise, and on interruption or operation failure, the result is null.
     */
    private ContentElement<?> getEntity(EntityType entityType, String entityName, boolean forceUpdate) {
        try {
            String entityId = _entityFactory.generateEntityId(entityType, entityName);

            if (entityType == EntityType.ARTICLE) {
                Article article = _databaseUtils.getLatestArticleByName(entityName, false);

                // content mirrors article, so the same value is returned after the forced update
                // replaces article.
                ContentElement content = article;
                if (content == null) {
                    article = _entityFactory.getOrCreateArticle(entityName);
                    content = article;
                }

                if (forceUpdate) {
                    UnversionedReference<Article> ref = _entityFactory.getOrCreateUnversionedReference(entityId, article);
                    ref.checkForUpdate().waitForCompletion();
                    article = ref.getLatest();
                    content = article;
                    ref.update(false);
                }

                if (article.isShell()) {
                    article.refresh().waitForCompletion();
                }
                if (!article.isShell()) {
                    return content;
                }
            } else if (entityType == EntityType.VIEW) {
                // Collections go through their unversioned reference and are updated when forced
                // or when the latest version is still a shell; they have no separate refresh step.
                UnversionedReference<FilteredCollection> unversionedReference = getUnversionedReferenceForCollection(entityName, entityId);
                if (unversionedReference == null) {
                    /* we should have either created one or gotten one */
                    DpsLog.wtf(PLUGIN_CONTEXT, "Missing unversionedReference");
                }
                else {
                    if (forceUpdate || unversionedReference.getLatest().isShell()) {
                        unversionedReference.checkForUpdate().waitForCompletion();
                        unversionedReference.update(false);
                    }

                    if (!unversionedReference.getLatest().isShell()) {
                        return unversionedReference.getLatest();
                    }
                }
            } else if (entityType == EntityType.BANNER) {
                Banner banner = _databaseUtils.getLatestBannerByName(entityName);
                if (banner == null) {
                    banner = _entityFactory.getOrCreateBanner(entityName);
                }

                if (forceUpdate) {
                    UnversionedReference<Banner> ref = _entityFactory.getOrCreateUnversionedReference(entityId, banner);
                    ref.checkForUpdate().waitForCompletion();
                    banner = ref.getLatest();
                    ref.update(false);
                }

                // Banners are judged by isFunctional, unlike the other types, which use isShell.
                if (!banner.isFunctional()) {
                    banner.refresh().waitForCompletion();
                }
                if (banner.isFunctional()) {
                    return banner;
                }
            } else if (entityType == EntityType.DYNAMIC_BANNER) {

                DynamicBanner dynamicBanner = _databaseUtils.getLatestDynamicBannerByName(entityName);
                if (dynamicBanner == null) {
                    dynamicBanner = _entityFactory.getOrCreateDynamicBanner(entityName);
                }

                if (forceUpdate) {
                    UnversionedReference<DynamicBanner> ref = _entityFactory.getOrCreateUnversionedReference(entityId, dynamicBanner);
                    ref.checkForUpdate().waitForCompletion();
                    dynamicBanner = ref.getLatest();
                    ref.update(false);
                }

                if (dynamicBanner.isShell()) {
                    dynamicBanner.refresh().waitForCompletion();
                }
                if (!dynamicBanner.isShell()) {
                    return dynamicBanner;
                }
            } else {
                // Reached only for types other than the four above; execute rejects such types
                // before calling.
                DpsLog.e(PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
            }
        } catch (InterruptedException e) {
            DpsLog.e(PLUGIN_CONTEXT, e);
        } catch (OperationException e) {
            DpsLog.e(PLUGIN_CONTEXT, e);
        }
        return null;
    }

    /*
        Gets the unversioned reference for a collection, creating
        the filtered collection first if none is stored locally.
     */
    private UnversionedReference<FilteredCollection> getUnversionedReferenceForCollection(String entityName, String entityId) {
        // Both branches call getOrCreateUnversionedReference with the same entity id. Only when no
        // collection of that name is stored is a filtered collection created first and passed in
        // as the target.
        UnversionedReference<FilteredCollection> unversionedReference;
        Collection collection = _databaseUtils.getLatestCollectionByName(entityName);
        if (collection == null) {
            FilteredCollection filteredCollection = _entityFactory.getOrCreateFilteredCollection(entityName);
            unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, filteredCollection);
        } else {
            /* We can pass in 'null' here since if a collection already exists,
               a local unversioned reference must exist for it. */
            unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, null);
        }
        return unversionedReference;
    }

    /**
     * Resolves an entity id by querying, in order, articles, collections and dynamic banners, each
     * time taking the row with the newest published date; banners are not searched. A collection
     * match is not returned directly: its name goes to the view path of getEntity, which may
     * update it and returns the reference's latest filtered collection. An SQL failure is logged
     * and gives null.
     */
    private ContentElement<?> getEntity(String entityId) {
        try {
            Article article = Article.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
            if (article != null) {
                return article;
            } else {
                Collection collection = Collection.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
                if (collection != null) {
                    return getEntity(EntityType.VIEW, collection.getName(), false);
                } else {
                    DynamicBanner dynamicBanner = DynamicBanner.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
                    if (dynamicBanner != null) {
                        return dynamicBanner;
                    }
                }
            }
        } catch (SQLException e) {
            DpsLog.e(PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
        }
        return null;
    }

    /**
     * Builds one delivery URL for the requested width and height, scaled by the device's image
     * size percent, and one for the default image as a fallback. Glide then downloads the file,
     * and this method blocks on the future. Null hrefs and any download, interruption or IO
     * failure give null; because it blocks, every caller runs it on the executor.
     */
    private File getImage(DynamicSizedImageHref hrefs, ContentElement<?> content, int width, int height) {
        File imageFile = null;
        if (hrefs != null) {
            try {
                String downSampledUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), hrefs.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
                String fallbackUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), hrefs.getDefaultHref());
                DpsGlideUrl url = new DpsGlideUrl(content, null, downSampledUrl, fallbackUrl);
                FutureTarget<File> future = Glide.with(MainApplication.getAppContext())
                        .load(url)
                        .downloadOnly(width, height);

                imageFile = future.get();
            } catch (ExecutionException | InterruptedException | IOException e) {
                imageFile = null;
            }
        }
        return imageFile;
    }

    /**
     * Builds the id, the type and the metadata object for a content element; articles and dynamic
     * banners also get rootPath as a file URI. A null element gives null, which the callers' put
     * calls turn into an absent key. A type outside these four gets only the id.
     */
    private JSONObject entityToJSON(ContentElement<?> content) throws JSONException {
        if (content == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("id", content.getEntityId());

        if (content instanceof Article) {
            json.put("type", "article");
            json.put("metadata", getArticleMetadata((Article)content));
            json.put("rootPath", Uri.fromFile(((Article) content).getRoot()).toString());
        } else if (content instanceof Collection) {
            json.put("type", "collection");
            json.put("metadata", getCollectionMetadata((Collection) content));
        } else if (content instanceof Banner) {
            json.put("type", "banner");
            json.put("metadata", getBannerMetadata((Banner)content));
        } else if (content instanceof DynamicBanner) {
            json.put("type", "dynamicBanner");
            json.put("metadata", getDynamicBannerMetadata((DynamicBanner) content));
            json.put("rootPath", Uri.fromFile(((DynamicBanner) content).getRoot()).toString());
        }

        return json;
    }

    /**
     * Describes only the leading chunk. hasNextPage is true when that chunk has a next page, and
     * entities are its elements converted through parse, which turns each CollectionElement into
     * entity JSON.
     */
    private JSONObject collectionChunksToJSON(IChunkList chunkList) throws JSONException {
        if (chunkList == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("hasNextPage", chunkList.getLeadingChunk().getNextPage() != null);
        LinkedList<CollectionElement> elements = chunkList.getLeadingChunk().getElements();
        json.put("entities", parse(elements));

        return json;
    }

    /**
     * Adds collection-specific fields to the shared content metadata. A filtered collection also
     * gets visibilityHash, which is empty when it has no filtered data. allowDownload reports
     * isPinnable, the same test getEntityStatus uses for isSavable.
     */
    private JSONObject getCollectionMetadata(Collection collection) throws JSONException {
        if (collection == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        addContentElementMetadata(json, collection);
        json.put("isIssue", collection.isIssue());
        json.put("allowDownload", collection.isPinnable());
        json.put("openTo", parse(collection.getOpenTo()));
        json.put("readingPosition", parse(collection.getReadingPosition()));
        json.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
        json.put("productIds", parse(collection.getProductIds()));

        if (collection instanceof FilteredCollection) {
            String vHash = ((FilteredCollection) collection).getFilteredCollectionData() == null ? "" :
                    ((FilteredCollection) collection).getFilteredCollectionData().getVisibilityHash();
            json.put("visibilityHash", vHash);
        }

        return json;
    }

    /**
     * Article metadata is the dynamic content metadata plus the article text and the browse-page
     * flag.
     */
    private JSONObject getArticleMetadata(Article article) throws JSONException {
        if (article == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        addDynamicContentMetadata(json, article);
        json.put("articleText", parse(article.getArticleText()));
        json.put("hideFromBrowsePage", article.hideFromBrowsePage());

        return json;
    }

    /**
     * Banner metadata is the shared content metadata plus the tap action.
     */
    private JSONObject getBannerMetadata(Banner banner) throws JSONException {
        if (banner == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        addContentElementMetadata(json, banner);
        json.put("tapAction", parse(banner.getTapAction()));

        return json;
    }

    /**
     * Dynamic banners add nothing beyond the dynamic content metadata.
     */
    private JSONObject getDynamicBannerMetadata(DynamicBanner dynamicBanner) throws JSONException {
        if (dynamicBanner == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        addDynamicContentMetadata(json, dynamicBanner);

        return json;
    }

    private void addDynamicContentMetadata(JSONObject json, DynamicContent content) throws JSONException {
        addContentElementMetadata(json, content);
        json.put("author", parse(content.getAuthor()));
        json.put("authorUrl", parse(content.getAuthorUrl()));
        json.put("accessState", parse(content.getAccessState()));
        json.put("isAd", content.isAd());
        json.put("adType", parse(content.getAdType()));
        json.put("adCategory", parse(content.getAdCategory()));
        json.put("advertiser", parse(content.getAdvertiser()));
    }

    /**
     * Every field goes through parse, so missing values are stored as JSONObject.NULL and the key
     * stays present, unlike the absent key a null entity produces.
     */
    private void addContentElementMetadata(JSONObject json, ContentElement<?> content) throws JSONException {
        json.put("department", parse(content.getDepartment()));
        json.put("importance", parse(content.getImportance()));
        json.put("keywords", parse(content.getKeywords()));
        json.put("title", parse(content.getTitle()));
        json.put("shortTitle", parse(content.getShortTitle()));
        json.put("shortAbstract", parse(content.getShortAbstract()));
        json.put("availabilityDate", dateToJson(content.getAvailabilityDate()));
        json.put("socialShareUrl", parse(content.getSocialSharingUrl()));
        json.put("category", parse(content.getCategory()));
        json.put("abstract", parse(content.getAbstract()));
        json.put("published", dateToJson(content.getPublished()));
        json.put("modified", dateToJson(content.getModified()));
        json.put("created", dateToJson(content.getCreated()));
        json.put("version", parse(content.getVersion()));
        json.put("entityName", parse(content.getName()));
        json.put("url", parse(content.getUrl()));

    }

    /**
     * A null date becomes JSONObject.NULL, and any other Date is stored as the Date object itself,
     * since parse passes it through unchanged.
     */
    private Object dateToJson(Date date) throws JSONException {
        return parse(date);
    }

    /**
     * Converts the entitlement info map into a JSON array of
     * { "entityName": ..., "isEntitled": ... } objects for the callback.
     */
    private JSONArray entitlementInfoMapToJson(Map<String, Boolean> entitlementInfoMap) throws JSONException {
        // Entries come from a HashMap, so the array order does not follow the order of the
        // request.
        JSONArray jsonArray = new JSONArray();

        for ( Map.Entry<String, Boolean> entry : entitlementInfoMap.entrySet() ) {
            JSONObject json = new JSONObject();
            json.put("entityName", entry.getKey());
            json.put("isEntitled", entry.getValue().booleanValue());
            jsonArray.put(json);
        }
        return jsonArray;
    }

    /**
     * Converts model values for org.json: null becomes JSONObject.NULL, an enum becomes its
     * toString text, and a list becomes an array converted element by element. A collection
     * element becomes its entity JSON, and anything else passes through unchanged.
     */
    private Object parse(Object o) throws JSONException {
        if (o == null) {
            return JSONObject.NULL;
        } else if (o instanceof Enum<?>) {
            return o.toString();
        } else if (o instanceof List<?>) {
            JSONArray array = new JSONArray();
            for (Object obj : ((List<?>) o)) {
                array.put(parse(obj));
            }
            return array;
        } else if (o instanceof CollectionElement) {
            return entityToJSON(((CollectionElement) o).getContentElement());
        } else {
            return o;
        }
    }
}
