/*
 * Builds the controllers, contexts and helper managers for the collection view, handing most of
 * them a subset of the singleton services. Dependency injection fills the twenty service fields
 * after construction, and the create methods read those fields when called.
 * createEntityViewController and createArticleContentViewController pick a concrete controller
 * from the runtime type or properties of the content, while the other methods forward their
 * arguments with services added. createCollectionContext passes the factory itself into the
 * context, so code holding that context can reach the same services and methods later.
 */
package com.elvifen.library.collectionview.controller;

import com.elvifen.library.analytics.ArticleEvents;
import com.elvifen.library.analytics.BannerEvents;
import com.elvifen.library.analytics.CollectionEvents;
import com.elvifen.library.analytics.SearchEvents;
import com.elvifen.library.analytics.metrics.ReferralMetrics;
import com.elvifen.library.auth.AuthenticationModel;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.collectionview.paywall.MeteringDwellManager;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.view.CollectionView;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.content.overlays.binding.OverlayBindingActionService;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.operation.download.ApplicationDownloadManager;
import com.elvifen.library.operation.download.CollectionDownloadManager;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.FontUtils;
import com.elvifen.library.utils.NetworkUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory
{
    /**
     * The fields are package-private rather than private so the injection adapter in the same
     * package can assign them directly. They stay null until injection finishes.
     */
    @Inject SignalFactory _signalFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject DeviceUtils _deviceUtils;
    @Inject ViewFactory _viewFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject ReferralMetrics _referralMetrics;
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject PreferencesService _preferencesService;
    @Inject PurgeManager _purgeManager;
    @Inject SearchEvents _searchEvents;
    @Inject PinManager _pinManager;
    @Inject FontUtils _fontUtils;
    @Inject ChromeCustomization _chromeCustomization;

    /**
     * No service may be used here, because injection sets the fields only after this constructor
     * returns. A factory built with new outside the graph keeps every field null.
     */
    @Inject public ViewControllerFactory()
    {
        // intentionally empty
    }

    /**
     * Creates the controller for one element of a collection, choosing by the runtime class of its
     * content element. inView is forwarded only to the article controller. The browse controller
     * gets the other position and foreground arguments and fifteen services.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext collectionContext,
                                                                   CollectionElement collectionElement,
                                                                   int distanceFromInView,
                                                                   int loadOffsetFromInView,
                                                                   boolean inView,
                                                                   boolean containerInForeground)
    {
        AbstractEntityViewController entityViewController;
        
        ContentElement<?> contentElement = collectionElement.getContentElement();
        // A null content element fails both instanceof tests and then throws NullPointerException
        // at getClass in the else branch, not IllegalArgumentException.
        if (contentElement instanceof Collection)
        {
            entityViewController = new BrowseViewController(
                collectionContext,
                collectionElement,
                distanceFromInView,
                loadOffsetFromInView,
                containerInForeground,
                _threadUtils,
                _executor,
                _settingsService,
                _deviceUtils,
                _viewFactory,
                _networkUtils,
                _collectionEvents,
                _articleEvents,
                _bannerEvents,
                _signalFactory,
                _purgeManager,
                _authenticationModel,
                _searchEvents,
                _pinManager,
                _chromeCustomization);
        }
        else if (contentElement instanceof Article)
        {
            // The article is handed over twice: once inside collectionElement, and once here as
            // the typed Article.
            Article article = (Article) contentElement;
            entityViewController = new ArticleViewController(
                collectionContext,
                collectionElement,
                article,
                distanceFromInView,
                loadOffsetFromInView,
                inView,
                containerInForeground,
                _viewFactory,
                _executor,
                _threadUtils,
                _deviceUtils,
                _signalFactory,
                _articleViewUtils);
        }
        else
        {
            // Any content element that is neither a Collection nor an Article ends up here. The
            // message carries only the simple class name.
            throw new IllegalArgumentException("Unhandled collection element type: " + contentElement.getClass().getSimpleName());
        }

        return entityViewController;
    }

    /**
     * Picks the content controller for one article page through three checks in order: the HTML
     * test, then a fit-to-screen Article, then a PDF fit-width fallback. The order matters,
     * because content that passes the HTML test and is also a fit-to-screen Article gets the HTML
     * controller. inView reaches only the fixed-layout controller.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext collectionContext,
                                                                                   DynamicContentContext dynamicContentContext,
                                                                                   int distanceFromInView,
                                                                                   boolean inView)
    {
        AbstractArticleContentViewController articleContentViewController;

        DynamicContent dynamicContent = dynamicContentContext.getDynamicContent();
        // The HTML decision is delegated to the injected ArticleViewUtils, so the test itself
        // lives in that class.
        if (_articleViewUtils.isHtmlArticle(dynamicContent))
        {
            articleContentViewController = new HtmlArticleContentViewController(
                    collectionContext,
                    dynamicContentContext,
                    distanceFromInView,
                    _signalFactory,
                    _collectionEvents,
                    _articleEvents);
        }
        else if (dynamicContent instanceof Article && ((Article) dynamicContent).isFitToScreen())
        {
            articleContentViewController = new FixedLayoutArticleContentViewController(
                collectionContext,
                dynamicContentContext,
                distanceFromInView,
                inView,
                _signalFactory,
                _collectionEvents,
                _articleEvents);
        }
        else
        {
            // This is the fallback for everything left over. Any non-HTML content that is not a
            // fit-to-screen Article, including DynamicContent types other than Article, gets the
            // PDF fit-width controller. Unlike the entity method, this method never throws for an
            // unknown type.
            articleContentViewController = new PdfFitWidthArticleContentViewController(
                    collectionContext,
                    dynamicContentContext,
                    distanceFromInView,
                    _signalFactory,
                    _collectionEvents,
                    _articleEvents);
        }

        return articleContentViewController;
    }
    
    /**
     * Passes its arguments straight through and adds no injected services. The HUD controller must
     * already exist, for example from createHudViewController.
     */
    public CollectionViewController createCollectionViewController(CollectionActivity collectionActivity,
                                                                  HudViewController hudViewController,
                                                                  CollectionFragment collectionFragment,
                                                                  CollectionView collectionView,
                                                                  LoadAt loadAt)
    {
        return new CollectionViewController(
            collectionActivity,
            hudViewController,
            collectionFragment,
            collectionView,
            loadAt);
    }

    /**
     * The HUD controller receives twelve services. It is the only product of this factory that
     * uses referral metrics, entitlement, preferences and font utilities.
     */
    public HudViewController createHudViewController(CollectionActivity collectionActivity)
    {
        return new HudViewController(
            collectionActivity,
            _threadUtils,
            _referralMetrics,
            _executor,
            _networkUtils,
            _entitlementService,
            _authenticationModel,
            _viewFactory,
            _preferencesService,
            _deviceUtils,
            _searchEvents,
            _fontUtils,
            _chromeCustomization);
    }

    /**
     * Passing this lets the context carry the factory, so controllers built from that context can
     * create further controllers with the same services. The other arguments are forwarded
     * unchanged and in the same order.
     */
    public CollectionContext createCollectionContext(CollectionActivity collectionActivity,
                                                     HudViewController hudViewController,
                                                     CollectionElement collectionElement,
                                                     UnversionedReference<Publication> publicationReference,
                                                     CollectionElement drawerCollectionElement,
                                                     CollectionFragment collectionFragment,
                                                     ApplicationDownloadManager applicationDownloadManager,
                                                     boolean directOpenTo)
    {
        return new CollectionContext(
            collectionActivity,
            hudViewController,
            collectionElement,
            publicationReference,
            drawerCollectionElement,
            collectionFragment,
            applicationDownloadManager,
            this,
            directOpenTo);
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment)
    {
        // The overlay service shares only the background executor with the rest of the factory;
        // the fragment ties it to one collection view.
        return new OverlayBindingActionService(_executor, collectionFragment);
    }

    /**
     * The scroll position manager must be created first, by createCollectionScrollPositionManager,
     * because both this method and createMeteringDwellManager take it as an argument. The second
     * constructor argument is fixed to true for every download manager made here.
     */
    public CollectionDownloadManager createCollectionDownloadManager(Collection collection,
                                                                     CollectionScrollPositionManager scrollPositionManager)
    {
        return new CollectionDownloadManager(collection, true, scrollPositionManager, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext,
                                                           CollectionScrollPositionManager scrollPositionManager)
    {
        // Takes no services; everything the metering manager gets comes from the context and the
        // scroll position manager.
        return new MeteringDwellManager(collectionContext, scrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement collectionElement,
                                                                                Collection collection,
                                                                                CollectionScrollPositionManager.ScrollPositionManagerMode scrollPositionManagerMode,
                                                                                boolean usePreviousEntryHint)
    {
        // The signal factory is the only service added. The mode and usePreviousEntryHint are
        // passed through untouched.
        return new CollectionScrollPositionManager(
            collectionElement,
            collection,
            scrollPositionManagerMode,
            _signalFactory,
            usePreviousEntryHint);
    }
}
