/*
 * Connects ApplicationModule to the Dagger 1 object graph. The constructor hands the base class
 * the module's entry-point keys, static-injection classes and flags, and getBindings registers one
 * nested binding per provider method under the string key of the type that method returns. Each
 * nested binding holds the module instance and forwards get() to the matching module method.
 * Bindings whose method takes parameters first obtain the parameter bindings from the Linker in
 * attach, list them in getDependencies for graph validation, and read their values inside get().
 * The singleton flag in each binding's super call decides whether the graph keeps the first result
 * or calls the module on every request, so these flags and key lists must match the module's
 * annotations.
 */
package com.elvifen.library;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.auth.AuthenticationProvider;
import com.elvifen.library.collectionview.controller.CollectionViewUtils;
import com.elvifen.library.collectionview.pinning.PinNotificationService;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.overlays.AnimatorSetFactory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionChunks;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.FilteredCollectionData;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.PagedChunk;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.joins.ArticleSharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicBannerSharedResource;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.model.preflight.PreflightPublication;
import com.elvifen.library.pdf.MuPdfLibrary;
import com.elvifen.library.persistence.ApplicationOpenHelper;
import com.elvifen.library.preflightview.PreflightModel;
import com.elvifen.library.proofing.ProofingService;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.signal.collection.SignalingArrayList;
import com.elvifen.library.signal.collection.SignalingHashMap;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.PdfUtils;
import com.elvifen.library.utils.UriUtils;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * ModuleAdapter for {@link ApplicationModule}.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * One "members/" key for each class in the module's injects list, written as the fully qualified
   * binary name, so nested classes use "$" as in OverlayActionTasks$OpenLinkActionTask. Dagger 1
   * lets ObjectGraph.inject and get reach only classes registered as entry points, and it
   * validates the graph starting from them, so a class added to the annotation must also appear
   * here with exactly the same spelling.
   */
  private static final String[] INJECTS = {
    "members/com.elvifen.library.library.settings.AcknowledgementActivity", 
    "members/com.elvifen.library.utils.ActivityLifecycleService", 
    "members/com.elvifen.library.utils.AlertUtils", 
    "members/com.elvifen.library.utils.AmasParser", 
    "members/com.elvifen.library.analytics.AnalyticsAppEvents", 
    "members/com.elvifen.library.analytics.AnalyticsTracker", 
    "members/com.elvifen.library.operation.download.ApplicationDownloadManager", 
    "members/com.elvifen.library.persistence.ApplicationOpenHelper", 
    "members/com.elvifen.library.model.Article", 
    "members/com.elvifen.library.model.joins.ArticleSharedResource", 
    "members/com.elvifen.library.analytics.ArticleEvents", 
    "members/com.elvifen.library.utils.ArticlesJsonParser", 
    "members/com.elvifen.library.collectionview.controller.ArticleViewController", 
    "members/com.elvifen.library.collectionview.controller.ArticleViewUtils", 
    "members/com.elvifen.library.articlemodel.parser.ArticleXmlReader", 
    "members/com.elvifen.library.content.AssetView", 
    "members/com.elvifen.library.auth.AuthenticationHandler", 
    "members/com.elvifen.library.auth.AuthenticationHandlerFactory", 
    "members/com.elvifen.library.auth.AuthProgressDialogFactory", 
    "members/com.elvifen.library.utils.BackdoorUtils", 
    "members/com.elvifen.library.content.overlays.BackgroundAudioService", 
    "members/com.elvifen.library.utils.concurrent.BackgroundExecutor", 
    "members/com.elvifen.library.model.Banner", 
    "members/com.elvifen.library.analytics.BannerEvents", 
    "members/com.elvifen.library.content.overlays.binding.BindingsFactory", 
    "members/com.elvifen.library.image.BitmapFactory", 
    "members/com.elvifen.library.image.BitmapPool", 
    "members/com.elvifen.library.utils.BitmapUtils", 
    "members/com.elvifen.library.browseview.view.BrowseView", 
    "members/com.elvifen.library.collectionview.controller.BrowseViewController", 
    "members/com.elvifen.library.content.overlays.ButtonOverlayView", 
    "members/com.elvifen.library.model.CardTemplate", 
    "members/com.elvifen.library.chrome.ChromeCustomization", 
    "members/com.elvifen.library.operation.pinning.ClearPinFlagsOperation", 
    "members/com.elvifen.library.model.Collection", 
    "members/com.elvifen.library.collectionview.CollectionActivity", 
    "members/com.elvifen.library.model.CollectionChunks", 
    "members/com.elvifen.library.operation.helpers.CollectionDependencyHelper", 
    "members/com.elvifen.library.operation.download.CollectionDownloadManager", 
    "members/com.elvifen.library.collectionview.view.CollectionDrawerLayout", 
    "members/com.elvifen.library.model.joins.CollectionElement", 
    "members/com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket", 
    "members/com.elvifen.library.analytics.CollectionEvents", 
    "members/com.elvifen.library.collectionview.CollectionFragment", 
    "members/com.elvifen.library.operation.collection.CollectionLoadElementsOperation", 
    "members/com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation", 
    "members/com.elvifen.library.operation.update.CollectionUpdateCheckOperation", 
    "members/com.elvifen.library.operation.update.CollectionVisibilityCheckOperation", 
    "members/com.elvifen.library.operation.purge.CollectionPurgeOperation", 
    "members/com.elvifen.library.operation.refresh.CollectionRefreshOperation", 
    "members/com.elvifen.library.operation.update.CollectionSharedResourceUpdateCheckOperation", 
    "members/com.elvifen.library.operation.update.CollectionSharedResourceUpdateCheckOperationBucket", 
    "members/com.elvifen.library.operation.collection.CollectionShellInPlaceUpdateOperation", 
    "members/com.elvifen.library.collectionview.controller.CollectionViewController", 
    "members/com.elvifen.library.collectionview.controller.CollectionViewUtils", 
    "members/com.elvifen.library.model.ContentElement", 
    "members/com.elvifen.library.content.ContentFactory", 
    "members/com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory", 
    "members/com.elvifen.library.extensibility.application.CQMApplication", 
    "members/com.elvifen.library.extensibility.context.CQMContext", 
    "members/com.elvifen.library.extensibility.entitlement.CQMEntitlement", 
    "members/com.elvifen.library.extensibility.user.CQMUser", 
    "members/com.elvifen.library.content.overlays.CrossfadeOverlayView", 
    "members/com.elvifen.library.content.CrossfadeView", 
    "members/com.elvifen.library.content.overlays.CustomVideoControls", 
    "members/com.elvifen.library.content.overlays.CustomVideoView", 
    "members/com.elvifen.library.utils.DatabaseUtils", 
    "members/com.elvifen.library.utils.DeviceUtils", 
    "members/com.elvifen.library.utils.DownloadAndParseArticlesJsonOperation", 
    "members/com.elvifen.library.glide.DpsContentElementFetcher", 
    "members/com.elvifen.library.webview.DpsCordovaWebViewFactory", 
    "members/com.elvifen.library.downloadmanager.DpsDownloadManager", 
    "members/com.elvifen.library.downloadmanager.DpsDownloadRunnable", 
    "members/com.elvifen.library.downloadmanager.DpsDownloadRunnableFactory", 
    "members/com.elvifen.library.push.DpsFcmListenerService", 
    "members/com.elvifen.library.collectionview.gesture.DpsGestureDetector", 
    "members/com.elvifen.library.collectionview.gesture.DpsGestureListener", 
    "members/com.elvifen.library.glide.DpsOkHttpFetcher", 
    "members/com.elvifen.library.webview.DpsPluginJSInterceptor", 
    "members/com.elvifen.library.glide.DpsSafeKeyGenerator", 
    "members/com.elvifen.library.webview.DpsSystemWebView", 
    "members/com.elvifen.library.webview.DpsSystemWebViewClient", 
    "members/com.elvifen.library.webview.DpsWebViewGestureListener", 
    "members/com.elvifen.library.webview.DpsWebViewJavascriptInterface", 
    "members/com.elvifen.library.collectionview.drawer.DrawerItemHolder", 
    "members/com.elvifen.library.collectionview.drawer.DrawerView", 
    "members/com.elvifen.library.model.DynamicBanner", 
    "members/com.elvifen.library.model.joins.DynamicBannerSharedResource", 
    "members/com.elvifen.library.model.DynamicContent", 
    "members/com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperation", 
    "members/com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperationBucket", 
    "members/com.elvifen.library.operation.download.DynamicContentDownloadAndParseOperationList", 
    "members/com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader", 
    "members/com.elvifen.library.operation.purge.DynamicContentPurgeOperation", 
    "members/com.elvifen.library.model.joins.DynamicContentSharedResource", 
    "members/com.elvifen.library.operation.download.DynamicContentUpdateAndDownloadOperationList", 
    "members/com.elvifen.library.operation.download.DynamicContentUpdateOperationList", 
    "members/com.elvifen.library.entitlement.Entitlement", 
    "members/com.elvifen.library.entitlement.EntitlementHelper", 
    "members/com.elvifen.library.entitlement.EntitlementParser", 
    "members/com.elvifen.library.entitlement.EntitlementService", 
    "members/com.elvifen.library.model.Entity", 
    "members/com.elvifen.library.utils.EntityDeliveryServiceParser", 
    "members/com.elvifen.library.model.factory.EntityFactory", 
    "members/com.elvifen.library.operation.refresh.EntityRefreshOperation", 
    "members/com.elvifen.library.operation.update.EntityUpdateCheckOperation", 
    "members/com.elvifen.library.utils.ExtensibilityUtils", 
    "members/com.elvifen.library.utils.ExternalIntentHandler", 
    "members/com.elvifen.library.utils.FileUtils", 
    "members/com.elvifen.library.model.FilteredCollection", 
    "members/com.elvifen.library.collectionview.controller.FixedLayoutArticleContentViewController", 
    "members/com.elvifen.library.utils.ExceptionUtils", 
    "members/com.elvifen.library.model.FilteredCollectionData", 
    "members/com.elvifen.library.articlemodel.parser.FolioXmlReader", 
    "members/com.elvifen.library.utils.FontUtils", 
    "members/com.elvifen.library.content.overlays.FullscreenCustomVideoControls", 
    "members/com.elvifen.library.content.overlays.FullscreenVideoActivity", 
    "members/com.elvifen.library.purchasing.GooglePurchasingService", 
    "members/com.elvifen.library.collectionview.controller.HtmlArticleContentViewController", 
    "members/com.elvifen.library.content.HtmlAssetView", 
    "members/com.elvifen.library.browseview.view.HtmlCardView", 
    "members/com.elvifen.library.browseview.view.HtmlCardWebView", 
    "members/com.elvifen.library.utils.HttpUtils", 
    "members/com.elvifen.library.browseview.view.ImageCardView", 
    "members/com.elvifen.library.content.overlays.ImageOverlayView", 
    "members/com.elvifen.library.content.overlays.ImagePanOverlayView", 
    "members/com.elvifen.library.content.overlays.ImageSequenceOverlayView", 
    "members/com.elvifen.library.InAppBrowserActivity", 
    "members/com.elvifen.library.webview.InAppBrowserClient", 
    "members/com.elvifen.library.webview.InAppBrowserFragment", 
    "members/com.elvifen.library.collectionview.view.InvalidateLifecycleButton", 
    "members/com.elvifen.library.webview.JavascriptEventToViewerGesture", 
    "members/com.elvifen.library.webview.JupiterHtmlContract", 
    "members/com.elvifen.library.model.Layout", 
    "members/com.elvifen.library.model.joins.LayoutCardTemplate", 
    "members/com.elvifen.library.operation.refresh.LayoutRefreshOperation", 
    "members/com.elvifen.library.logging.LoggingService", 
    "members/com.elvifen.library.operation.download.ManifestJsonDownloadOperation", 
    "members/com.elvifen.library.articlemodel.parser.ManifestJsonReader", 
    "members/com.elvifen.library.articlemodel.parser.ManifestJsonParser", 
    "members/com.elvifen.library.operation.download.ManifestJsonParseOperation", 
    "members/com.elvifen.library.operation.download.ManifestXmlDownloadOperation", 
    "members/com.elvifen.library.operation.download.ManifestXmlParseOperation", 
    "members/com.elvifen.library.model.preflight.MasterAccount", 
    "members/com.elvifen.library.content.MediaPlaybackManager", 
    "members/com.elvifen.library.utils.MediaUtils", 
    "members/com.elvifen.library.content.MemoryManager", 
    "members/com.elvifen.library.collectionview.paywall.MeteringDwellManager", 
    "members/com.elvifen.library.persistence.ModelObjectCache", 
    "members/com.elvifen.library.content.overlays.MultiStateOverlayView", 
    "members/com.elvifen.library.auth.NativeAuthenticationFragment", 
    "members/com.elvifen.library.collectionview.controller.NavigationController", 
    "members/com.elvifen.library.utils.concurrent.NetworkExecutor", 
    "members/com.elvifen.library.utils.NetworkUtils", 
    "members/com.elvifen.library.utils.NotificationHelper", 
    "members/com.elvifen.library.operation.OperationFactory", 
    "members/com.elvifen.library.operation.OperationManager", 
    "members/com.elvifen.library.collectionview.view.OperationProgressBar", 
    "members/com.elvifen.library.collectionview.view.OperationProgressWheel", 
    "members/com.elvifen.library.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", 
    "members/com.elvifen.library.content.overlays.binding.OverlayActionTasks$ParallelActionTask", 
    "members/com.elvifen.library.content.overlays.binding.OverlayBindingActionService", 
    "members/com.elvifen.library.analytics.OverlayTracker", 
    "members/com.elvifen.library.model.PagedChunk", 
    "members/com.elvifen.library.collectionview.paywall.PaywallDialogFragment", 
    "members/com.elvifen.library.content.PdfAssetView", 
    "members/com.elvifen.library.collectionview.controller.PdfFitWidthArticleContentViewController", 
    "members/com.elvifen.library.pdf.PdfManager", 
    "members/com.elvifen.library.placeholder.peekaboo.PeekabooManager", 
    "members/com.elvifen.library.persistence.PersistenceManager", 
    "members/com.elvifen.library.operation.PersistenceUtils", 
    "members/com.elvifen.library.operation.pinning.PinCollectionArticlesOperation", 
    "members/com.elvifen.library.operation.pinning.PinCollectionBrowsePageOperation", 
    "members/com.elvifen.library.operation.pinning.PinCollectionPagedChunksOperation", 
    "members/com.elvifen.library.collectionview.pinning.PinCollectionDialogFragment", 
    "members/com.elvifen.library.operation.pinning.PinCollectionDynamicBannersOperationList", 
    "members/com.elvifen.library.operation.pinning.PinCollectionOperationList", 
    "members/com.elvifen.library.collectionview.pinning.PinManager", 
    "members/com.elvifen.library.collectionview.pinning.PinNotificationService", 
    "members/com.elvifen.library.collectionview.pinning.PinUtils", 
    "members/com.elvifen.library.utils.PreferencesService", 
    "members/com.elvifen.library.operation.prefetch.PrefetchCardOperationList", 
    "members/com.elvifen.library.preflightview.PreflightLoginActivity", 
    "members/com.elvifen.library.preflightview.PreflightDrawerActivity", 
    "members/com.elvifen.library.preflightview.PreflightModel", 
    "members/com.elvifen.library.preflightview.PreflightProfileActivity", 
    "members/com.elvifen.library.preflightview.PreflightProjectsAdapter", 
    "members/com.elvifen.library.preflightview.PreflightProjectsFragment", 
    "members/com.elvifen.library.model.preflight.PreflightPublication", 
    "members/com.elvifen.library.proofing.ProofingService", 
    "members/com.elvifen.library.proofing.ProofingUtils", 
    "members/com.elvifen.library.model.Publication", 
    "members/com.elvifen.library.operation.update.PublicationUpdateCheckOperation", 
    "members/com.elvifen.library.operation.PurchaseOperation", 
    "members/com.elvifen.library.purchasing.PurchasingService", 
    "members/com.elvifen.library.operation.purge.PurgeManager", 
    "members/com.elvifen.library.push.PushService", 
    "members/com.elvifen.library.operation.RefreshEntitlementsOperation", 
    "members/com.elvifen.library.operation.RefreshOffersOperation", 
    "members/com.elvifen.library.operation.download.RefreshProductIdsOperation", 
    "members/com.elvifen.library.push.RegistrationIntentService", 
    "members/com.elvifen.library.content.RendererFactory", 
    "members/com.elvifen.library.content.overlays.ScrollableFrameOverlayView", 
    "members/com.elvifen.library.utils.factories.ScrollerFactory", 
    "members/com.elvifen.library.content.ScrollView2D", 
    "members/com.elvifen.library.placeholder.SdcardBrowserFragment", 
    "members/com.elvifen.library.analytics.SearchEvents", 
    "members/com.elvifen.library.operation.refresh.SearchRefreshOperation", 
    "members/com.elvifen.library.operation.pinning.SetPinInProgressOperation", 
    "members/com.elvifen.library.operation.pinning.SetPinnedOperation", 
    "members/com.elvifen.library.operation.pinning.SetPinnedWithErrorOperation", 
    "members/com.elvifen.library.operation.download.SetSharedResourcesOperation", 
    "members/com.elvifen.library.library.settings.SettingsActivity", 
    "members/com.elvifen.library.library.settings.SettingsFragment", 
    "members/com.elvifen.library.configuration.SettingsService", 
    "members/com.elvifen.library.utils.SharedPreferencesFactory", 
    "members/com.elvifen.library.model.SharedResource", 
    "members/com.elvifen.library.operation.download.SharedResourceJsonDownloadOperation", 
    "members/com.elvifen.library.operation.download.SharedResourceJsonParseOperation", 
    "members/com.elvifen.library.operation.download.SharedResourceDownloadOperation", 
    "members/com.elvifen.library.operation.download.SharedResourceDownloadOperationList", 
    "members/com.elvifen.library.operation.download.SharedResourcesDownloadOperationBucket", 
    "members/com.elvifen.library.operation.download.SharedResourcesDownloadOperationList", 
    "members/com.elvifen.library.operation.purge.SharedResourcePurgeOperation", 
    "members/com.elvifen.library.operation.update.SharedResourceUpdateCheckOperation", 
    "members/com.elvifen.library.utils.SharedResourceUtils", 
    "members/com.elvifen.library.signal.SignalFactory", 
    "members/com.elvifen.library.operation.SignInOperation", 
    "members/com.elvifen.library.operation.SignOutOperation", 
    "members/com.elvifen.library.socialshare.SocialShareService", 
    "members/com.elvifen.library.collectionview.view.SplashScreenView", 
    "members/com.elvifen.library.utils.StorageLocation", 
    "members/com.elvifen.library.utils.StorageLocationFactory", 
    "members/com.elvifen.library.library.settings.StorageSelectorFragment", 
    "members/com.elvifen.library.utils.StorageUtils", 
    "members/com.elvifen.library.content.overlays.SlideshowAnimator", 
    "members/com.elvifen.library.utils.factories.StreamFactory", 
    "members/com.elvifen.library.placeholder.TestDpsDownloadTaskFragment", 
    "members/com.elvifen.library.placeholder.TestService", 
    "members/com.elvifen.library.placeholder.TestSettingsFragment", 
    "members/com.elvifen.library.utils.concurrent.ThreadUtils", 
    "members/com.elvifen.library.utils.TimeUtils", 
    "members/com.elvifen.library.operation.pinning.UnpinCollectionOperation", 
    "members/com.elvifen.library.operation.pinning.UnpinCollectionOperationList", 
    "members/com.elvifen.library.model.joins.UnversionedReference", 
    "members/com.elvifen.library.operation.purge.UpdateAccessedTimeOperation", 
    "members/com.elvifen.library.browseview.view.UpdatePill", 
    "members/com.elvifen.library.persistence.UpgradeHelper", 
    "members/com.elvifen.library.operation.VersionedEntityMimeTypes", 
    "members/com.elvifen.library.analytics.VideoOverlayTracker", 
    "members/com.elvifen.library.content.overlays.VideoOverlayView", 
    "members/com.elvifen.library.collectionview.model.VideoOverlayViewModel", 
    "members/com.elvifen.library.collectionview.controller.ViewControllerFactory", 
    "members/com.elvifen.library.utils.factories.ViewFactory", 
    "members/com.elvifen.library.utils.ViewUtils", 
    "members/com.elvifen.library.auth.WebViewAuthenticationFragment", 
    "members/com.elvifen.library.content.overlays.web.WebOverlayView", 
    "members/com.elvifen.library.web.WebViewUtils", 
  };

  private static final Class<?>[] STATIC_INJECTIONS = {
    SignalingHashMap.class, 
    SignalingArrayList.class, 
    ARApp.class, 
    Article.class, 
    ArticleSharedResource.class, 
    Banner.class, 
    CardMatrix.class, 
    CardTemplate.class, 
    Collection.class, 
    CollectionChunks.class, 
    CollectionElement.class, 
    CollectionViewUtils.class, 
    ContentElement.class, 
    DistilledCardTemplate.class, 
    DpsActivity.class, 
    DynamicBanner.class, 
    DynamicBannerSharedResource.class, 
    Entitlement.class, 
    EntitlementService.class, 
    FilteredCollectionData.class, 
    Layout.class, 
    LayoutCardTemplate.class, 
    MasterAccount.class, 
    MuPdfLibrary.class, 
    PagedChunk.class, 
    PdfUtils.class, 
    PinNotificationService.class, 
    PreflightPublication.class, 
    PreflightModel.class, 
    ProofingService.class, 
    Publication.class, 
    SharedResource.class, 
    UnversionedReference.class, 
    UriUtils.class, 
  };

  /**
   * No modules are included, so bindings requested here but not provided by this module, such as
   * SettingsService and EntitlementService, have to be resolvable by the graph from other sources.
   */
  private static final Class<?>[] INCLUDES = { };

  public ApplicationModule$$ModuleAdapter() {
    // After the two lists come the flags: overrides is false, so these bindings may not replace
    // bindings with the same key from other modules; complete is true, declaring that every
    // dependency can be satisfied; library is true, so provider bindings nobody injects are not
    // reported as unused.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Used when the graph is created from the module class instead of an instance. The no-argument
   * constructor leaves the module's application field null, so provideApplication,
   * provideMainApplication and provideContext would return null, and the providers that call into
   * the application would throw NullPointerException. A graph built from a module constructed with
   * the application does not take this path.
   */
  @Override
  public ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * One registration per provider method, keyed by the fully qualified name of the returned type;
   * an injection site asking for that type is resolved through this exact string, so changing a
   * provider's return type means changing its key too. For example, a constructor parameter of
   * type OkHttpClient is looked up as "okhttp3.OkHttpClient" and reaches provideHttpClient. Every
   * adapter receives the same module instance and therefore the same stored application.
   */
  @Override
  public void getBindings(BindingsGroup map, ApplicationModule module) {
    // The first three keys all end in the one application object the module stores, so a field
    // typed Application, MainApplication or Context receives the same instance; their adapters
    // pass singleton false, yet the result is still shared because the module returns its stored
    // field each time.
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("com.elvifen.library.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Lets injected classes receive the object graph itself, read from the application on every
    // request.
    map.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // The database helper depends on the Context registered two lines above, and both keys come
    // from this same module.
    map.contributeProvidesBinding("com.elvifen.library.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.elvifen.library.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.elvifen.library.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    map.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
    map.contributeProvidesBinding("okhttp3.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    // AuthenticationProvider and the EntitlementService it is built from are separate keys; the
    // module returns the service object itself under the provider key.
    map.contributeProvidesBinding("com.elvifen.library.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    // Fourteen registrations, one for each provider method in the module; a new provider method
    // needs a matching line here and a nested adapter below, or the graph cannot supply its type.
    map.contributeProvidesBinding("com.elvifen.library.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * Supplies PurchasingService by calling providePurchasingService with the current
   * SettingsService; as a singleton, the graph keeps the result of the first call.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService>
      implements Provider<PurchasingService> {
    /**
     * Binding for the one parameter, set in attach; it stays null until the linker has run attach,
     * so get() relies on linking having happened first.
     */
    private Binding<SettingsService> settingsService;
    /**
     * Module whose provider method this binding calls; it is the same instance given to every
     * other adapter in getBindings.
     */
    private final ApplicationModule module;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // Key, then singleton true to match @Singleton on the module method, then the module class
      // and method names that the graph uses when it describes this binding in error messages.
      super("com.elvifen.library.purchasing.PurchasingService", true, "com.elvifen.library.ApplicationModule", "providePurchasingService");
      this.module = module;
      // Marks the binding as library so the graph does not report it when no class injects
      // PurchasingService.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the SettingsService binding with ApplicationModule named as the requester, so a
      // failed lookup is reported against this module; the cast is unchecked because
      // requestBinding returns a wildcard binding.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.elvifen.library.configuration.SettingsService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reports the parameter so graph validation and cycle detection account for it;
      // injectMembersBindings gets nothing because this provider has no injected fields of its
      // own.
      getBindings.add(settingsService);
    }

    @Override
    public PurchasingService get() {
      // Reads the SettingsService value at call time and passes it to the module, which returns
      // null unless the marketplace check succeeds.
      return module.providePurchasingService(settingsService.get());
    }
  }

  /**
   * JsonFactory binding with no parameters, so it keeps the base class's attach and
   * getDependencies and only forwards get(); as a singleton, one factory serves the whole graph.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory>
      implements Provider<JsonFactory> {
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton true matches @Singleton on provideJsonFactory; with false, every request would
      // construct a new factory.
      super("com.fasterxml.jackson.core.JsonFactory", true, "com.elvifen.library.ApplicationModule", "provideJsonFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public JsonFactory get() {
      return module.provideJsonFactory();
    }
  }

  /**
   * Binding for AuthenticationProvider whose only input is EntitlementService; the module hands
   * that service back unchanged, so the result is the resolved entitlement service object.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider>
      implements Provider<AuthenticationProvider> {
    /**
     * Set in attach and null before linking.
     */
    private Binding<EntitlementService> entitlementService;
    private final ApplicationModule module;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.elvifen.library.auth.AuthenticationProvider", true, "com.elvifen.library.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Looks up EntitlementService by its fully qualified name; the string must match the key
      // under which that class is bound, or the linker reports a missing binding.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elvifen.library.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares the dependency so the graph checks that EntitlementService is resolvable when it
      // validates this binding.
      getBindings.add(entitlementService);
    }

    @Override
    public AuthenticationProvider get() {
      // Resolves EntitlementService and returns the module's result, which is that same instance.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * OkHttpClient binding without parameters; as a singleton it gives every injection site the one
   * client, together with its timeouts and connection pool.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient>
      implements Provider<OkHttpClient> {
    private final ApplicationModule module;

    public ProvideHttpClientProvidesAdapter(ApplicationModule module) {
      super("okhttp3.OkHttpClient", true, "com.elvifen.library.ApplicationModule", "provideHttpClient");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public OkHttpClient get() {
      // Runs provideHttpClient once per graph because of the singleton flag; later requests
      // receive the cached client.
      return module.provideHttpClient();
    }
  }

  /**
   * ScheduledExecutorService binding; as a singleton, all callers share the one pool the module
   * creates instead of each starting a pool of its own.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends ProvidesBinding<ScheduledExecutorService>
      implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      super("java.util.concurrent.ScheduledExecutorService", true, "com.elvifen.library.ApplicationModule", "provideScheduledExecutor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // The module builds a new pool on every call, so only the singleton flag keeps this to one
      // pool per graph.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * ReferralMetrics binding with no parameters; as a singleton, all injection sites share one
   * instance.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics>
      implements Provider<ReferralMetrics> {
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      super("com.elvifen.library.analytics.metrics.ReferralMetrics", true, "com.elvifen.library.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ReferralMetrics get() {
      return module.provideReferralMetrics();
    }
  }

  /**
   * ConnectivityManager binding; singleton, and the module fetches the service from a static
   * application context rather than from its stored application field.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager>
      implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      super("android.net.ConnectivityManager", true, "com.elvifen.library.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * AnimatorSetFactory binding; singleton with no parameters, so a single factory is shared.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory>
      implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      super("com.elvifen.library.content.overlays.AnimatorSetFactory", true, "com.elvifen.library.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Binding for the database helper; it needs Context and is a singleton, so the helper is
   * obtained and injected once per graph.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper>
      implements Provider<ApplicationOpenHelper> {
    /**
     * Context binding resolved in attach; it comes from this same module through the
     * provideContext adapter registered in getBindings.
     */
    private Binding<Context> appContext;
    private final ApplicationModule module;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      super("com.elvifen.library.persistence.ApplicationOpenHelper", true, "com.elvifen.library.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests "android.content.Context", the key that getBindings registers for provideContext,
      // so the helper is opened with the stored application.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Passes the current Context to the module; the module also calls back into the
      // application's graph to inject the helper, so this get() must not run before that graph
      // exists.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources>
      implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // False means no caching; setting true would fix the first Resources object for the graph's
      // whole life.
      super("android.content.res.Resources", false, "com.elvifen.library.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * ObjectGraph binding, not cached; each get() re-reads the graph stored in the application.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph>
      implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", false, "com.elvifen.library.ApplicationModule", "provideGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * Context binding, not cached, though every call returns the same stored application object.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", false, "com.elvifen.library.ApplicationModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Returns the module's stored application, or null when the module was built with the
      // no-argument constructor.
      return module.provideContext();
    }
  }

  /**
   * MainApplication binding for callers that need the concrete application type; not cached.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication>
      implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      super("com.elvifen.library.MainApplication", false, "com.elvifen.library.ApplicationModule", "provideMainApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * Application binding; not cached, and it yields the same object as the Context and
   * MainApplication bindings.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application>
      implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      super("android.app.Application", false, "com.elvifen.library.ApplicationModule", "provideApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Application get() {
      // Forwards to provideApplication, which returns the stored field without calling into it, so
      // it does not throw even when that field is null.
      return module.provideApplication();
    }
  }
}
