/*
 * Provides the application-wide objects for the Dagger 1 graph and, through its annotation, lists
 * the classes the graph may members-inject and the classes whose static fields it fills. The
 * MainApplication passed to the constructor backs the Application, MainApplication, Context,
 * Resources and ObjectGraph providers, none of which are cached. Each @Singleton provider creates
 * one shared instance per graph, among them the database helper, HTTP client, scheduled executor
 * and JSON factory. Some providers take parameters the graph resolves first: Context for the
 * database helper, EntitlementService for the authentication provider and SettingsService for the
 * purchasing service. The database helper and ObjectGraph providers read the graph back from the
 * application, so the application must have stored its graph before either is requested.
 */
package com.elvifen.library;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elvifen.library.analytics.AnalyticsAppEvents;
import com.elvifen.library.analytics.AnalyticsTracker;
import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.BannerEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.OverlayTracker;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.analytics.VideoOverlayTracker;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.articlemodel.parser.ArticleXmlReader;
import com.elvifen.library.articlemodel.parser.DynamicContentManifestXmlReader;
import com.elvifen.library.articlemodel.parser.FolioXmlReader;
import com.elvifen.library.articlemodel.parser.ManifestJsonParser;
import com.elvifen.library.articlemodel.parser.ManifestJsonReader;
import com.elvifen.library.auth.AuthProgressDialogFactory;
import com.elvifen.library.auth.AuthenticationHandler;
import com.elvifen.library.auth.AuthenticationHandlerFactory;
import com.elvifen.library.auth.AuthenticationProvider;
import com.elvifen.library.auth.NativeAuthenticationFragment;
import com.elvifen.library.auth.WebViewAuthenticationFragment;
import com.elvifen.library.browseview.view.BrowseView;
import com.elvifen.library.browseview.view.HtmlCardView;
import com.elvifen.library.browseview.view.HtmlCardWebView;
import com.elvifen.library.browseview.view.ImageCardView;
import com.elvifen.library.browseview.view.UpdatePill;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.collectionview.controller.ArticleViewController;
import com.elvifen.library.collectionview.controller.ArticleViewUtils;
import com.elvifen.library.collectionview.controller.BrowseViewController;
import com.elvifen.library.collectionview.controller.CollectionViewController;
import com.elvifen.library.collectionview.controller.CollectionViewUtils;
import com.elvifen.library.collectionview.controller.FixedLayoutArticleContentViewController;
import com.elvifen.library.collectionview.controller.HtmlArticleContentViewController;
import com.elvifen.library.collectionview.controller.NavigationController;
import com.elvifen.library.collectionview.controller.PdfFitWidthArticleContentViewController;
import com.elvifen.library.collectionview.controller.ViewControllerFactory;
import com.elvifen.library.collectionview.drawer.DrawerItemHolder;
import com.elvifen.library.collectionview.drawer.DrawerView;
import com.elvifen.library.collectionview.gesture.DpsGestureDetector;
import com.elvifen.library.collectionview.gesture.DpsGestureListener;
import com.elvifen.library.collectionview.model.VideoOverlayViewModel;
import com.elvifen.library.collectionview.paywall.MeteringDwellManager;
import com.elvifen.library.collectionview.paywall.PaywallDialogFragment;
import com.elvifen.library.collectionview.pinning.PinCollectionDialogFragment;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.pinning.PinNotificationService;
import com.elvifen.library.collectionview.pinning.PinUtils;
import com.elvifen.library.collectionview.view.CollectionDrawerLayout;
import com.elvifen.library.collectionview.view.InvalidateLifecycleButton;
import com.elvifen.library.collectionview.view.OperationProgressBar;
import com.elvifen.library.collectionview.view.OperationProgressWheel;
import com.elvifen.library.collectionview.view.SplashScreenView;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.AssetView;
import com.elvifen.library.content.ContentFactory;
import com.elvifen.library.content.CrossfadeView;
import com.elvifen.library.content.HtmlAssetView;
import com.elvifen.library.content.MediaPlaybackManager;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.content.PdfAssetView;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.content.ScrollView2D;
import com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory;
import com.elvifen.library.content.overlays.AnimatorSetFactory;
import com.elvifen.library.content.overlays.BackgroundAudioService;
import com.elvifen.library.content.overlays.ButtonOverlayView;
import com.elvifen.library.content.overlays.CrossfadeOverlayView;
import com.elvifen.library.content.overlays.CustomVideoControls;
import com.elvifen.library.content.overlays.CustomVideoView;
import com.elvifen.library.content.overlays.FullscreenCustomVideoControls;
import com.elvifen.library.content.overlays.FullscreenVideoActivity;
import com.elvifen.library.content.overlays.ImageOverlayView;
import com.elvifen.library.content.overlays.ImagePanOverlayView;
import com.elvifen.library.content.overlays.ImageSequenceOverlayView;
import com.elvifen.library.content.overlays.MultiStateOverlayView;
import com.elvifen.library.content.overlays.ScrollableFrameOverlayView;
import com.elvifen.library.content.overlays.SlideshowAnimator;
import com.elvifen.library.content.overlays.VideoOverlayView;
import com.elvifen.library.content.overlays.binding.BindingsFactory;
import com.elvifen.library.content.overlays.binding.OverlayActionTasks;
import com.elvifen.library.content.overlays.binding.OverlayBindingActionService;
import com.elvifen.library.content.overlays.web.WebOverlayView;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadRunnable;
import com.elvifen.library.downloadmanager.DpsDownloadRunnableFactory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.entitlement.EntitlementParser;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.extensibility.application.CQMApplication;
import com.elvifen.library.extensibility.context.CQMContext;
import com.elvifen.library.extensibility.entitlement.CQMEntitlement;
import com.elvifen.library.extensibility.user.CQMUser;
import com.elvifen.library.glide.DpsContentElementFetcher;
import com.elvifen.library.glide.DpsOkHttpFetcher;
import com.elvifen.library.glide.DpsSafeKeyGenerator;
import com.elvifen.library.image.BitmapFactory;
import com.elvifen.library.image.BitmapPool;
import com.elvifen.library.library.settings.AcknowledgementActivity;
import com.elvifen.library.library.settings.SettingsActivity;
import com.elvifen.library.library.settings.SettingsFragment;
import com.elvifen.library.library.settings.StorageSelectorFragment;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.CardMatrix;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionChunks;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DistilledCardTemplate;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollectionData;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.PagedChunk;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.enums.Marketplace;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.ArticleSharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicBannerSharedResource;
import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.model.preflight.PreflightPublication;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationManager;
import com.elvifen.library.operation.PersistenceUtils;
import com.elvifen.library.operation.PurchaseOperation;
import com.elvifen.library.operation.RefreshEntitlementsOperation;
import com.elvifen.library.operation.RefreshOffersOperation;
import com.elvifen.library.operation.SignInOperation;
import com.elvifen.library.operation.SignOutOperation;
import com.elvifen.library.operation.VersionedEntityMimeTypes;
import com.elvifen.library.operation.collection.CollectionElementsDownloadOperationBucket;
import com.elvifen.library.operation.collection.CollectionLoadElementsOperation;
import com.elvifen.library.operation.collection.CollectionLoadMoreElementsOperation;
import com.elvifen.library.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.elvifen.library.operation.download.ApplicationDownloadManager;
import com.elvifen.library.operation.download.CollectionDownloadManager;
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
import com.elvifen.library.operation.helpers.CollectionDependencyHelper;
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
import com.elvifen.library.operation.purge.CollectionPurgeOperation;
import com.elvifen.library.operation.purge.DynamicContentPurgeOperation;
import com.elvifen.library.operation.purge.PurgeManager;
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
import com.elvifen.library.pdf.MuPdfLibrary;
import com.elvifen.library.pdf.PdfManager;
import com.elvifen.library.persistence.ApplicationOpenHelper;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.persistence.PersistenceManager;
import com.elvifen.library.persistence.UpgradeHelper;
import com.elvifen.library.placeholder.SdcardBrowserFragment;
import com.elvifen.library.placeholder.TestDpsDownloadTaskFragment;
import com.elvifen.library.placeholder.TestService;
import com.elvifen.library.placeholder.TestSettingsFragment;
import com.elvifen.library.placeholder.peekaboo.PeekabooManager;
import com.elvifen.library.preflightview.PreflightDrawerActivity;
import com.elvifen.library.preflightview.PreflightLoginActivity;
import com.elvifen.library.preflightview.PreflightModel;
import com.elvifen.library.preflightview.PreflightProfileActivity;
import com.elvifen.library.preflightview.PreflightProjectsAdapter;
import com.elvifen.library.preflightview.PreflightProjectsFragment;
import com.elvifen.library.proofing.ProofingService;
import com.elvifen.library.proofing.ProofingUtils;
import com.elvifen.library.purchasing.GooglePurchasingService;
import com.elvifen.library.purchasing.PurchasingService;
import com.elvifen.library.push.DpsFcmListenerService;
import com.elvifen.library.push.PushService;
import com.elvifen.library.push.RegistrationIntentService;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.signal.collection.SignalingArrayList;
import com.elvifen.library.signal.collection.SignalingHashMap;
import com.elvifen.library.socialshare.SocialShareService;
import com.elvifen.library.utils.ActivityLifecycleService;
import com.elvifen.library.utils.AlertUtils;
import com.elvifen.library.utils.AmasParser;
import com.elvifen.library.utils.ArticlesJsonParser;
import com.elvifen.library.utils.BackdoorUtils;
import com.elvifen.library.utils.BitmapUtils;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.DownloadAndParseArticlesJsonOperation;
import com.elvifen.library.utils.DpsActivity;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.ExceptionUtils;
import com.elvifen.library.utils.ExtensibilityUtils;
import com.elvifen.library.utils.ExternalIntentHandler;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.LoggingInterceptor;
import com.elvifen.library.utils.MediaUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.NotificationHelper;
import com.elvifen.library.utils.PdfUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.SharedPreferencesFactory;
import com.elvifen.library.utils.SharedResourceUtils;
import com.elvifen.library.utils.StorageLocation;
import com.elvifen.library.utils.StorageLocationFactory;
import com.elvifen.library.utils.StorageUtils;
import com.elvifen.library.utils.TimeUtils;
import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.ViewUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.NetworkExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ScrollerFactory;
import com.elvifen.library.utils.factories.StreamFactory;
import com.elvifen.library.utils.factories.ViewFactory;
import com.elvifen.library.web.WebViewUtils;
import com.elvifen.library.webview.DpsCordovaWebViewFactory;
import com.elvifen.library.webview.DpsPluginJSInterceptor;
import com.elvifen.library.webview.DpsSystemWebView;
import com.elvifen.library.webview.DpsSystemWebViewClient;
import com.elvifen.library.webview.DpsWebViewGestureListener;
import com.elvifen.library.webview.DpsWebViewJavascriptInterface;
import com.elvifen.library.webview.InAppBrowserClient;
import com.elvifen.library.webview.InAppBrowserFragment;
import com.elvifen.library.webview.JavascriptEventToViewerGesture;
import com.elvifen.library.webview.JupiterHtmlContract;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

/**
 * Provides application-wide dependencies.
 */
@dagger.Module(
        injects = {AcknowledgementActivity.class,
                ActivityLifecycleService.class,
                AlertUtils.class,
                AmasParser.class,
                AnalyticsAppEvents.class,
                AnalyticsTracker.class,
                ApplicationDownloadManager.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleSharedResource.class,
                ArticleEvents.class,
                ArticlesJsonParser.class,
                ArticleViewController.class,
                ArticleViewUtils.class,
                ArticleXmlReader.class,
                AssetView.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackdoorUtils.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,
                Banner.class,
                BannerEvents.class,
                BindingsFactory.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                BrowseView.class,
                BrowseViewController.class,
                ButtonOverlayView.class,
                CardTemplate.class,
                ChromeCustomization.class,
                ClearPinFlagsOperation.class,
                Collection.class,
                CollectionActivity.class,
                CollectionChunks.class,
                CollectionDependencyHelper.class,
                CollectionDownloadManager.class,
                CollectionDrawerLayout.class,
                CollectionElement.class,
                CollectionElementsDownloadOperationBucket.class,
                CollectionEvents.class,
                CollectionFragment.class,
                CollectionLoadElementsOperation.class,
                CollectionLoadMoreElementsOperation.class,
                CollectionUpdateCheckOperation.class,
                CollectionVisibilityCheckOperation.class,
                CollectionPurgeOperation.class,
                CollectionRefreshOperation.class,
                CollectionSharedResourceUpdateCheckOperation.class,
                CollectionSharedResourceUpdateCheckOperationBucket.class,
                CollectionShellInPlaceUpdateOperation.class,
                CollectionViewController.class,
                CollectionViewUtils.class,
                ContentElement.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                CQMApplication.class,
                CQMContext.class,
                CQMEntitlement.class,
                CQMUser.class,
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,
                DatabaseUtils.class,
                DeviceUtils.class,
                DownloadAndParseArticlesJsonOperation.class,
                DpsContentElementFetcher.class,
                DpsCordovaWebViewFactory.class,
                DpsDownloadManager.class,
                DpsDownloadRunnable.class,
                DpsDownloadRunnableFactory.class,
                DpsFcmListenerService.class,
                DpsGestureDetector.class,
                DpsGestureListener.class,
                DpsOkHttpFetcher.class,
                DpsPluginJSInterceptor.class,
                DpsSafeKeyGenerator.class,
                DpsSystemWebView.class,
                DpsSystemWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                DrawerItemHolder.class,
                DrawerView.class,
                DynamicBanner.class,
                DynamicBannerSharedResource.class,
                DynamicContent.class,
                DynamicContentDownloadAndParseOperation.class,
                DynamicContentDownloadAndParseOperationBucket.class,
                DynamicContentDownloadAndParseOperationList.class,
                DynamicContentManifestXmlReader.class,
                DynamicContentPurgeOperation.class,
                DynamicContentSharedResource.class,
                DynamicContentUpdateAndDownloadOperationList.class,
                DynamicContentUpdateOperationList.class,
                Entitlement.class,
                EntitlementHelper.class,
                EntitlementParser.class,
                EntitlementService.class,
                Entity.class,
                EntityDeliveryServiceParser.class,
                EntityFactory.class,
                EntityRefreshOperation.class,
                EntityUpdateCheckOperation.class,
                ExtensibilityUtils.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                FilteredCollection.class,
                FixedLayoutArticleContentViewController.class,
                ExceptionUtils.class,
                FilteredCollectionData.class,
                FolioXmlReader.class,
                FontUtils.class,
                FullscreenCustomVideoControls.class,
                FullscreenVideoActivity.class,
                GooglePurchasingService.class,
                HtmlArticleContentViewController.class,
                HtmlAssetView.class,
                HtmlCardView.class,
                HtmlCardWebView.class,
                HttpUtils.class,
                ImageCardView.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                InAppBrowserActivity.class,
                InAppBrowserClient.class,
                InAppBrowserFragment.class,
                InvalidateLifecycleButton.class,
                JavascriptEventToViewerGesture.class,
                JupiterHtmlContract.class,
                Layout.class,
                LayoutCardTemplate.class,
                LayoutRefreshOperation.class,
                LoggingService.class,
                ManifestJsonDownloadOperation.class,
                ManifestJsonReader.class,
                ManifestJsonParser.class,
                ManifestJsonParseOperation.class,
                ManifestXmlDownloadOperation.class,
                ManifestXmlParseOperation.class,
                MasterAccount.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                MeteringDwellManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeAuthenticationFragment.class,
                NavigationController.class,
                NetworkExecutor.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OperationFactory.class,
                OperationManager.class,
                OperationProgressBar.class,
                OperationProgressWheel.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayTracker.class,
                PagedChunk.class,
                PaywallDialogFragment.class,
                PdfAssetView.class,
                PdfFitWidthArticleContentViewController.class,
                PdfManager.class,
                PeekabooManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PinCollectionArticlesOperation.class,
                PinCollectionBrowsePageOperation.class,
                PinCollectionPagedChunksOperation.class,
                PinCollectionDialogFragment.class,
                PinCollectionDynamicBannersOperationList.class,
                PinCollectionOperationList.class,
                PinManager.class,
                PinNotificationService.class,
                PinUtils.class,
                PreferencesService.class,
                PrefetchCardOperationList.class,
                PreflightLoginActivity.class,
                PreflightDrawerActivity.class,
                PreflightModel.class,
                PreflightProfileActivity.class,
                PreflightProjectsAdapter.class,
                PreflightProjectsFragment.class,
                PreflightPublication.class,
                ProofingService.class,
                ProofingUtils.class,
                Publication.class,
                PublicationUpdateCheckOperation.class,
                PurchaseOperation.class,
                PurchasingService.class,
                PurgeManager.class,
                PushService.class,
                RefreshEntitlementsOperation.class,
                RefreshOffersOperation.class,
                RefreshProductIdsOperation.class,
                RegistrationIntentService.class,
                RendererFactory.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,
                SdcardBrowserFragment.class,
                SearchEvents.class,
                SearchRefreshOperation.class,
                SetPinInProgressOperation.class,
                SetPinnedOperation.class,
                SetPinnedWithErrorOperation.class,
                SetSharedResourcesOperation.class,
                SettingsActivity.class,
                SettingsFragment.class,
                SettingsService.class,
                SharedPreferencesFactory.class,
                SharedResource.class,
                SharedResourceJsonDownloadOperation.class,
                SharedResourceJsonParseOperation.class,
                SharedResourceDownloadOperation.class,
                SharedResourceDownloadOperationList.class,
                SharedResourcesDownloadOperationBucket.class,
                SharedResourcesDownloadOperationList.class,
                SharedResourcePurgeOperation.class,
                SharedResourceUpdateCheckOperation.class,
                SharedResourceUtils.class,
                SignalFactory.class,
                SignInOperation.class,
                SignOutOperation.class,
                SocialShareService.class,
                SplashScreenView.class,
                StorageLocation.class,
                StorageLocationFactory.class,
                StorageSelectorFragment.class,
                StorageUtils.class,
                SlideshowAnimator.class,
                StreamFactory.class,
                TestDpsDownloadTaskFragment.class,
                TestService.class,
                TestSettingsFragment.class,
                ThreadUtils.class,
                TimeUtils.class,
                UnpinCollectionOperation.class,
                UnpinCollectionOperationList.class,
                UnversionedReference.class,
                UpdateAccessedTimeOperation.class,
                UpdatePill.class,
                UpgradeHelper.class,
                VersionedEntityMimeTypes.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewFactory.class,
                ViewUtils.class,
                WebViewAuthenticationFragment.class,
                WebOverlayView.class,
                WebViewUtils.class
        },
        library = true,
        staticInjections = {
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
                UriUtils.class
        }
)
public class ApplicationModule {


    /**
     * MainApplication instance used by the provider methods
     */
    private MainApplication _app;


    /**
     * Constructor  - saves off application instance for use in provider methods
     * @param app instance
     */
    public ApplicationModule (MainApplication app) {
        // Every provider that reads _app depends on this constructor; for example provideContext
        // and provideApplication both return exactly this object, so an injected Context is the
        // application instance and never an Activity.
        this._app = app;
    }


    /**
     * Secondary constructor
     */
    public ApplicationModule() { }


    // Not @Singleton, yet each call returns the same stored object; with the no-argument
    // constructor _app is null and so is the result.
    @Provides
    /**
     * Returns the {@link android.app.Application} for the ApplicationModule
     */
    Application provideApplication() {
        return _app;
    }


    // Bound under the concrete subclass key so callers can use members such as
    // getApplicationGraph, which the plain Application type lacks.
    @Provides
    /**
     * Returns the {@link MainApplication} for the ApplicationModule
     */
    MainApplication provideMainApplication() {
        // Same field as provideApplication, only typed as the subclass, so both keys yield one
        // object.
        return _app;
    }


    // Same object as the two providers above, exposed under the Context key; the database helper
    // provider receives this value as its parameter.
    @Provides
    /**
     * Returns the {@link Context} for the ApplicationModule
     */
    Context provideContext() {
        return _app;
    }


    // The graph is read from the application on every request, so this returns whatever
    // getApplicationGraph holds at that moment, including a graph stored after this module was
    // built.
    @Provides
    /**
     * Returns the {@link ObjectGraph} for the ApplicationModule
     */
    ObjectGraph provideGraph() {
        // Dereferences _app, so with the no-argument constructor this line throws
        // NullPointerException.
        return _app.getApplicationGraph();
    }


    // Not cached: every request calls getResources on the application again.
    @Provides
    /**
     * Returns the {@link Resources} for the ApplicationModule
     */
    Resources provideResources() {
        return _app.getResources();
    }


    // @Singleton means the graph runs this once and reuses the helper; the Context parameter is
    // resolved through provideContext, that is, the stored application.
    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // Allows OpenHelperManager to know what class to instantiate
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);

        // OpenHelperManager keeps one shared helper and counts getHelper calls; because the helper
        // class was registered just above, it can create an ApplicationOpenHelper for this context
        // when none exists yet.
        ApplicationOpenHelper helper = OpenHelperManager
                .getHelper(appContext, ApplicationOpenHelper.class);

        // The helper is built by OpenHelperManager rather than by the graph, so its @Inject fields
        // are filled here. This works because ApplicationOpenHelper is in the injects list, and it
        // needs _app and its graph to exist already, otherwise the line throws
        // NullPointerException.
        _app.getApplicationGraph().inject(helper);
        // Returned only after injection, so no consumer receives the helper with its injected
        // fields still unset.
        return helper;
    }


    // Plain construction with no dependencies; @Singleton makes it one factory per graph.
    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        return new AnimatorSetFactory();
    }


    // @Singleton, so the system service lookup happens once and the same manager is handed to
    // every caller.
    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Uses the static MainApplication.getAppContext() instead of _app, so the result does not
        // depend on which constructor built the module; the cast is needed because
        // getSystemService returns Object.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    // One ReferralMetrics per graph, built with its no-argument constructor.
    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() {
        return new ReferralMetrics();
    }

    /**
     * Returns the app-wide ScheduledExecutorService.
     */
    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // A scheduled pool never grows beyond its core size, so at most six tasks run at once and
        // any further tasks that are due wait in the queue until a thread frees up. The factory
        // from ThreadUtils is given the label "ScheduledExecutor" for the threads it creates.
        // Without @Singleton every request would start a separate pool of threads.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }


    // @Singleton, so all network code shares one client and therefore one connection pool, one
    // dispatcher and one set of timeouts.
    @Provides
    @Singleton
    OkHttpClient provideHttpClient() {
        // Each timeout is 30 seconds: establishing the connection, the gap between bytes while
        // reading, and the gap between bytes while writing. For example, a server that accepts the
        // connection but sends nothing for 30 seconds makes the call fail with a timeout.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS);
        // The logging interceptor is attached only when MainApplication.isPerformance() is true at
        // the moment the client is first built; because the client is a singleton, a later change
        // to that flag does not affect it.
        if(MainApplication.isPerformance()) {
            // As a network interceptor it runs for each real network exchange, including redirects
            // and retries, but not for responses served from the cache.
            builder.addNetworkInterceptor(new LoggingInterceptor());
        }

        // Built once with the settings above; code that needs different timeouts cannot change
        // this shared client and has to derive its own.
        return builder.build();
    }


    // Binds AuthenticationProvider to the entitlement service instance, which compiles only
    // because EntitlementService is an AuthenticationProvider; @Singleton keeps whichever instance
    // was resolved on the first request.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        return entitlementService;
    }


    // A Jackson JsonFactory can be shared across threads once configured, so a single instance can
    // serve every parser that needs one.
    @Provides
    @Singleton
    JsonFactory provideJsonFactory() {
        return new JsonFactory();
    }


    // @Singleton: the marketplace is read from the settings on the first request, and a later
    // settings change does not replace a purchasing service that has already been created.
    @Provides
    @Singleton
    PurchasingService providePurchasingService(SettingsService settingsService) {
        // Only the Google marketplace has a purchasing service; otherwise null
        PurchasingService purchasingService = null;
        // Enum constants compare by identity; any other marketplace value leaves purchasingService
        // null.
        if (settingsService.getMarketplace() == Marketplace.GOOGLE) {
            // Created with new, so the graph does not populate this object as part of this call.
            purchasingService = new GooglePurchasingService();
        }

        // Null for every marketplace except the one tested, so classes injected with
        // PurchasingService must handle null.
        return purchasingService;
    }
}
