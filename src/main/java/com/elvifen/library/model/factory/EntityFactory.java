/*
 * Creates and looks up the library's model objects, returning a stored database row when one
 * exists under the descriptor's key and otherwise building a new object. Most new objects follow
 * one path: construct from a descriptor, inject dependencies through the application ObjectGraph,
 * then call postConstruct. Lookup keys are the type name, four colons and the selfHref. Hrefs and
 * entity ids built from an entity name use HttpUtils with the segment name and project id from
 * SettingsService. For most types the get-or-create runs under a per-type lock held by this
 * singleton, nested outside that type's class-wide DATABASE_LOCK, so concurrent requests for one
 * type are handled one at a time.
 */
package com.elvifen.library.model.factory;

import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.Entitlement;
import com.elvifen.library.entitlement.EntitlementDescriptor;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Banner;
import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionChunks;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.DynamicBanner;
import com.elvifen.library.model.Entity;
import com.elvifen.library.model.FilteredCollection;
import com.elvifen.library.model.FilteredCollectionChunks;
import com.elvifen.library.model.FilteredCollectionData;
import com.elvifen.library.model.Layout;
import com.elvifen.library.model.PagedChunk;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.enums.EntityType;
import com.elvifen.library.model.joins.ArticleSharedResource;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.DynamicBannerSharedResource;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.model.preflight.PreflightPublication;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.BannerDescriptor;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.DynamicBannerDescriptor;
import com.elvifen.library.model.vo.ElementsDescriptor;
import com.elvifen.library.model.vo.EntityDescriptor;
import com.elvifen.library.model.vo.LayoutDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.model.vo.PublicationDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.model.vo.SharedResourceDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.elvifen.library.operation.refresh.EntityRefreshOperation;
import com.elvifen.library.operation.update.EntityUpdateCheckOperation;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating Entities of all of the different types.
 */
@Singleton
public class EntityFactory {
    // Allows you to inject dependencies into entity objects upon creation.
    @Inject
    ObjectGraph _applicationGraph;

    // Creates operations, such as collection shell in-place updates.
    // If this doesn't compile, update the $$InjectAdapter in this package.
    @Inject
    OperationFactory _operationFactory;

    // Stores configuration settings.
    @Inject
    SettingsService _settingsService;

    /**
     * The name-based lookups rebuild the href from the name and the current segment name, so a
     * name finds its stored row only when that href matches the selfHref the row was saved under.
     */
    @Inject
    HttpUtils _httpUtils;

    // These objects are locks that are used to prevent multiple threads from trying to create the
    // same entity.
    private final Object _articleLock = new Object();
    /**
     * Each lock guards the lookup-then-create sequence for one type, and the code here always
     * takes it before that type's DATABASE_LOCK; keeping that order in new code keeps two threads
     * from waiting on each other.
     */
    private final Object _bannerLock = new Object();
    private final Object _dynamicBannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _filteredCollectionDataLock = new Object();
    private final Object _filteredCollectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object();
    private final Object _publicationLock = new Object();
    private final Object _preflightMasterAccountsLock = new Object();
    private final Object _sharedResourceLock = new Object();
    private final Object _articleSharedResourceLock = new Object();

    /**
     * Fields are assigned by injection after this constructor returns, so the methods below rely
     * on an instance obtained from the graph rather than one built with new.
     */
    @Inject
    public EntityFactory() {
    }

    /**
     * Dispatches on the runtime descriptor type; a CollectionDescriptor yields the
     * FilteredCollection rather than the underlying Collection, and a null or unmatched descriptor
     * returns null.
     */
    public Entity<?> getOrCreateEntity(EntityDescriptor desc) {
        Entity<?> result = null;
        if (desc instanceof PublicationDescriptor) {
            result = getOrCreatePublication((PublicationDescriptor) desc);
        } else if (desc instanceof ArticleDescriptor) {
            result = getOrCreateArticle((ArticleDescriptor) desc);
        } else if (desc instanceof BannerDescriptor) {
            result = getOrCreateBanner((BannerDescriptor) desc);
        } else if (desc instanceof DynamicBannerDescriptor) {
            result = getOrCreateDynamicBanner((DynamicBannerDescriptor) desc);
        } else if (desc instanceof CollectionDescriptor) {
            result = getOrCreateFilteredCollection((CollectionDescriptor) desc);
        } else if (desc instanceof LayoutDescriptor) {
            result = getOrCreateLayout((LayoutDescriptor) desc);
        } else if (desc instanceof CardTemplateDescriptor) {
            result = getOrCreateCardTemplate((CardTemplateDescriptor) desc);
        }
        return result;
    }

    /**
     * Only checks whether a row exists under the type-prefixed key, without loading or creating
     * anything; a SQL failure is logged and reported as false, as is any descriptor type not
     * listed.
     */
    public boolean hasEntity(EntityDescriptor desc) {
        boolean result = false;
        try {
            if (desc instanceof PublicationDescriptor) {
                synchronized (Publication.DATABASE_LOCK) {
                    result = Publication.getDao().idExists("Publication::::" + desc.selfHref);
                }
            } else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    result = Article.getDao().idExists("Article::::" + desc.selfHref);
                }
            } else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    result = Collection.getDao().idExists("Collection::::" + desc.selfHref);
                }
            } else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    result = Layout.getDao().idExists("Layout::::" + desc.selfHref);
                }
            } else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    result = CardTemplate.getDao().idExists("CardTemplate::::" + desc.selfHref);
                }
            } else if (desc instanceof BannerDescriptor) {
                synchronized (Banner.DATABASE_LOCK) {
                    result = Banner.getDao().idExists("Banner::::" + desc.selfHref);
                }
            } else if (desc instanceof DynamicBannerDescriptor) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    result = DynamicBanner.getDao().idExists("DynamicBanner::::" + desc.selfHref);
                }
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to request Entity for the database");
        }
        return result;
    }

    /**
     * Loads the unfiltered Collection and asks it about the filtered view for this descriptor: a
     * filterable descriptor passes its content visibility hash, others pass null. A missing
     * Collection or a SQL failure yields false.
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) {
        boolean result = false;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                Collection unfilteredCollection = Collection.getDao().queryForId("Collection::::"
                                + desc.selfHref);
                if (unfilteredCollection != null) {
                    result = unfilteredCollection.hasFilteredCollection(
                            desc.isFilterable() ? desc.contentVisibilityResponse.hash : null);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Collection for the database");
        }
        return result;
    }

    /**
     * Builds a shell descriptor carrying only a self link and ids derived from the project id,
     * then creates the Publication without any database lookup.
     */
    public Publication createPublication(String projectId, String selfHref) {
        PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
        shellPublicationDescriptor.links = new HashMap<>();
        LinkDescriptor ld = new LinkDescriptor();
        ld.name = "self";
        ld.href = selfHref;
        shellPublicationDescriptor.links.put(ld.name, ld);
        shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = projectId;
        // For project id p1 the entity id becomes urn:p1, while name and publicationId stay p1.
        shellPublicationDescriptor.entityId = "urn:" + projectId;
        shellPublicationDescriptor.publicationId = projectId;
        shellPublicationDescriptor.selfHref = selfHref;
        return createPublication(shellPublicationDescriptor);
    }

    /**
     * A SQL error is treated like a missing row, so the caller gets a freshly created Publication
     * in either case.
     */
    public Publication getOrCreatePublication(PublicationDescriptor desc) {
        Publication result = null;
        synchronized (Publication.DATABASE_LOCK) {
            try {
                result = Publication.getDao().queryForId("Publication::::" + desc.selfHref);
            } catch (SQLException e) {
                // DO NOTHING.
            }
        }
        if (result == null) {
            result = createPublication(desc);

        }
        return result;
    }

    private Publication createPublication(PublicationDescriptor publicationDescriptor) {
        Publication result;
        // Injection happens before postConstruct so that postConstruct sees the injected fields;
        // most create helpers in this class use the same order.
        synchronized (_publicationLock) {
            result = new Publication(publicationDescriptor);
            _applicationGraph.inject(result);
            result.postConstruct();
        }
        return result;
    }

    private Article createArticle(String entityName) {
        // When getOrCreateArticle(String) calls this, the lock is already held; Java monitors are
        // reentrant, so taking it again does not block.
        synchronized (_articleLock) {
            ArticleDescriptor descriptor = new ArticleDescriptor();
            descriptor.isShell = true;
            // The selfHref is built exactly like the lookup key in getOrCreateArticle(String), so
            // a later lookup with the same name and segment uses the key of this article.
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
            descriptor.name = entityName;
            return createArticle(descriptor);
        }
    }

    /**
     * Holds _articleLock across both the lookup and the shell creation, so concurrent name-based
     * article requests run one at a time.
     */
    public Article getOrCreateArticle(String entityName) {
        synchronized (_articleLock) {
            Article result = null;

            // A null name skips the database lookup and creates a shell whose entityId is null,
            // because generateEntityId returns null for a null name.
            if (entityName != null) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        result = Article.getDao().queryForId("Article::::" + _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException e) {
                        // DO NOTHING.
                    }
                }
            }

            if (result == null) {
                result = createArticle(entityName);
            }
            return result;
        }
    }

    /**
     * Unlike createArticle(String) this takes no lock itself; its caller holds _articleLock.
     */
    private Article createArticle(ArticleDescriptor articleDescriptor) {
        Article result = new Article(articleDescriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    public Article getOrCreateArticle(ArticleDescriptor articleDescriptor) {
        Article result = null;
        synchronized (_articleLock) {
            // Sideloaded descriptors are never looked up in the database.
            if (!articleDescriptor.isSideloaded) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        result = Article.getDao().queryForId("Article::::" + articleDescriptor.selfHref);
                    } catch (SQLException e) {
                        // DO NOTHING.
                    }
                }
            }

            // Reached for a sideloaded descriptor, a missing row or a swallowed SQL error; in all
            // three cases a new Article is built from the descriptor as given.
            if (result == null) {
                result = createArticle(articleDescriptor);
            }
        }
        return result;
    }

    /**
     * Builds a Collection with no lookup; each caller decides whether to look it up first, and
     * createSearch does not.
     */
    private Collection createCollection(CollectionDescriptor collectionDescriptor) {
        Collection result = new Collection(collectionDescriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Wraps an existing Collection and its FilteredCollectionData into a FilteredCollection, with
     * no lookup or locking.
     */
    public FilteredCollection createFilteredCollection(Collection unfilteredCollection, FilteredCollectionData data) {
        FilteredCollection result = new FilteredCollection(unfilteredCollection, data);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Same lookup-then-create as articles, with an extra step when a stored Collection is found.
     */
    public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor) {
        Collection result = null;
        synchronized (_collectionLock) {
            if (!collectionDescriptor.isSideloaded) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        result = Collection.getDao().queryForId("Collection::::" + collectionDescriptor.selfHref);
                    } catch (SQLException e) {
                        // DO NOTHING.
                    }
                }
            }

            if (result == null) {
                result = createCollection(collectionDescriptor);
            } else {
                // For a stored shell at version 1 and an incoming shell descriptor at version 2,
                // with no refresh or update check running, the in-place update below runs; equal
                // versions, including both null, skip it, as does a stored or incoming non-shell.
                Operation<?> currentStateChangingOperation = result.getCurrentStateChangingOperation();

                // Run a shell in-place update when the shell's version changed and no refresh or update check is running.
                if (result.isShell() && collectionDescriptor.isShell &&
                        !Objects.equals(collectionDescriptor.version, result.getVersion()) &&
                        !(currentStateChangingOperation instanceof EntityRefreshOperation) &&
                        !(currentStateChangingOperation instanceof EntityUpdateCheckOperation)) {
                    // The update is waited on while _collectionLock is still held, so other
                    // callers of getOrCreateCollection wait until it finishes; any failure is only
                    // logged and the stored Collection is still returned.
                    try {
                        CollectionShellInPlaceUpdateOperation op = _operationFactory.createCollectionShellInPlaceUpdateOperation(result, collectionDescriptor);
                        op.start();
                        op.waitForCompletion();
                    } catch (Exception ex) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, ex);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Holds _filteredCollectionLock around getOrCreateCollection, which then takes
     * _collectionLock, so these two locks are nested in that order.
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            return getOrCreateCollection(collectionDescriptor).getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    /**
     * Builds a shell VIEW descriptor from the name, with selfHref and entityId derived the same
     * way as for articles, then resolves it through the descriptor overload.
     */
    public FilteredCollection getOrCreateFilteredCollection(String entityName) {
        CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.isShell = true;
        collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName, _settingsService.getSegmentName());
        collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
        collectionDescriptor.name = entityName;
        return getOrCreateFilteredCollection(collectionDescriptor);
    }

    /**
     * Always creates a new Collection, skipping the database lookup, and returns its filtered view
     * for the descriptor.
     */
    public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            return createCollection(collectionDescriptor).getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        FilteredCollectionData result = new FilteredCollectionData(collectionDescriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Keyed by FilteredCollection.generateId(descriptor) rather than a type-prefixed selfHref, so
     * the key depends on how that method combines descriptor fields.
     */
    public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        FilteredCollectionData result = null;
        synchronized (_filteredCollectionDataLock) {
            // Sideloaded descriptors are never looked up in the database.
            if (!collectionDescriptor.isSideloaded) {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        result = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(collectionDescriptor));
                    } catch (SQLException e) {
                        // DO NOTHING.
                    }
                }
            }

            if (result == null) {
                result = createFilteredCollectionData(collectionDescriptor);
            }
        }
        return result;
    }

    private Banner createBanner(BannerDescriptor bannerDescriptor) {
        Banner result = new Banner(bannerDescriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Unlike the article, collection and dynamic banner variants, this looks banners up even when
     * the descriptor is sideloaded, since isSideloaded is not checked here.
     */
    public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor) {
        synchronized (_bannerLock) {
            Banner result = null;
            synchronized (Banner.DATABASE_LOCK){
                try {
                    result = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
                } catch (SQLException e) {
                    // DO NOTHING
                }
            }
            if(result == null) {
                result = createBanner(bannerDescriptor);
            }
            return result;
        }
    }

    /**
     * Called with _bannerLock already held by getOrCreateBanner(String); the reentrant monitor
     * lets it proceed, and the selfHref matches the key that method looked up.
     */
    private Banner createBanner(String entityName) {
        synchronized (_bannerLock) {
            BannerDescriptor descriptor = new BannerDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
            descriptor.name = entityName;
            return createBanner(descriptor);
        }
    }

    /**
     * A null name or a missing row creates a shell banner; SQL errors are treated as a missing
     * row.
     */
    public Banner getOrCreateBanner(String entityName) {
        synchronized (_bannerLock) {
            Banner result = null;

            if (entityName != null) {
                synchronized (Banner.DATABASE_LOCK) {
                    try {
                        result = Banner.getDao().queryForId("Banner::::" + _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException e) {
                        // DO NOTHING.
                    }
                }
            }

            if (result == null) {
                result = createBanner(entityName);
            }
            return result;
        }
    }

    /**
     * Mirrors createBanner(String) for dynamic banners, building the selfHref from the
     * DYNAMIC_BANNER type so it matches the key in getOrCreateDynamicBanner(String).
     */
    private DynamicBanner createDynamicBanner(String entityName) {
        synchronized (_dynamicBannerLock) {
            DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, entityName);
            descriptor.name = entityName;
            return createDynamicBanner(descriptor);
        }
    }

    /**
     * Same name-based lookup as banners, under the dynamic banner locks.
     */
    public DynamicBanner getOrCreateDynamicBanner(String entityName) {
        synchronized (_dynamicBannerLock) {
            DynamicBanner result = null;

            if (entityName != null) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        result = DynamicBanner.getDao().queryForId("DynamicBanner::::" + _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException e) {
                        // DO NOTHING.
                    }
                }
            }

            if (result == null) {
                result = createDynamicBanner(entityName);
            }
            return result;
        }
    }

    private DynamicBanner createDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
        DynamicBanner result = new DynamicBanner(dynamicBannerDescriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Each call with a sideloaded descriptor therefore returns a new DynamicBanner.
     */
    public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
        DynamicBanner result = null;
        synchronized (_dynamicBannerLock) {
            // Sideloaded descriptors are never looked up in the database.
            if (!dynamicBannerDescriptor.isSideloaded) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        result = DynamicBanner.getDao().queryForId("DynamicBanner::::" + dynamicBannerDescriptor.selfHref);
                    } catch (SQLException e) {
                        // DO NOTHING.
                    }
                }
            }

            if (result == null) {
                result = createDynamicBanner(dynamicBannerDescriptor);
            }
        }
        return result;
    }

    private Layout createLayout(LayoutDescriptor layoutDescriptor) {
        Layout result = new Layout(layoutDescriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Layouts are looked up whatever the descriptor's sideload state and created only when no row
     * is stored or the query fails.
     */
    public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor) {
        Layout result;
        synchronized (_layoutLock) {
            result = null;

            synchronized (Layout.DATABASE_LOCK) {
                try {
                    result = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
                } catch (SQLException e) {
                    // DO NOTHING.
                }
            }

            if (result == null) {
                result = createLayout(layoutDescriptor);
            }
        }
        return result;
    }

    /**
     * Same lookup-then-create as the other types, but a stored resource without an entityId is
     * repaired in place.
     */
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor descriptor) {
        SharedResource result = null;
        synchronized (_sharedResourceLock) {
            synchronized (SharedResource.DATABASE_LOCK) {
                try {
                    result = SharedResource.getDao().queryForId("SharedResource::::" + descriptor.selfHref);
                } catch (SQLException e) {
                    // DO NOTHING.
                }
            }

            if (result == null) {
                result = createSharedResource(descriptor);
            } else if (result.getEntityId() == null) {
                // Stored shared resources may lack an entityId; fill it in from the descriptor and persist.
                DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Updating entityId on shared resource that was missing an entityId. This should only happen after updating the database to version 31. %s", descriptor.entityId);
                // The returned object carries the descriptor's entityId at once; backgroundPersist
                // is the call that writes it to the database.
                result.setEntityId(descriptor.entityId);
                result.backgroundPersist();
            }
        }
        return result;
    }

    private SharedResource createSharedResource(SharedResourceDescriptor descriptor) {
        SharedResource result = new SharedResource(descriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Join objects between an article or dynamic banner and a shared resource are always created
     * fresh, with no lookup or lock.
     */
    public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> ref) {
        ArticleSharedResource result = new ArticleSharedResource(article, resource, ref);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Same as createArticleSharedResource, but for a dynamic banner.
     */
    public DynamicBannerSharedResource createDynamicBannerSharedResource(DynamicBanner  dynamicBanner, Resource resource, UnversionedReference<SharedResource> ref) {
        DynamicBannerSharedResource result = new DynamicBannerSharedResource(dynamicBanner, resource, ref);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Passes true as the last constructor argument, while the sideloading variant passes false
     * along with a null sort value and card template.
     */
    public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex, String sortValue, CardTemplate cardTemplate) {
        CollectionElement result = new CollectionElement(collection, contentElement, chunkId, chunkIndex, sortValue, cardTemplate, true);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Unlike createCollectionElement, this runs under _collectionElementLock, so concurrent
     * sideloading creations happen one at a time.
     */
    public CollectionElement createCollectionElementForSideloading(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex) {
        synchronized (_collectionElementLock) {
            CollectionElement result = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
            _applicationGraph.inject(result);
            result.postConstruct();
            return result;
        }
    }

    private CardTemplate createCardTemplate(CardTemplateDescriptor desc) {
        CardTemplate result = new CardTemplate(desc);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Card templates are looked up by selfHref regardless of sideloading; a SQL error is treated
     * as no row.
     */
    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc) {
        CardTemplate result = null;
        synchronized (_cardLock) {
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    result = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
                } catch (SQLException e) {
                    // DO NOTHING
                }
            }
            if (result == null) {
                result = createCardTemplate(desc);
            }
        }
            return result;
    }

    private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate template) {
        LayoutCardTemplate result = new LayoutCardTemplate(layout, template);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * The join is found by matching the layoutId and cardTemplateId columns against the given
     * objects and taking the first match, so for a duplicate pair whichever row the query yields
     * first is returned.
     */
    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate template) {
        LayoutCardTemplate result = null;
        synchronized (_layoutCardTemplateLock) {
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    result = LayoutCardTemplate.getDao().queryBuilder().where().eq("layoutId", layout).and().eq("cardTemplateId", template).queryForFirst();
                } catch (SQLException e) {
                    // DO NOTHING
                }
            }
            if (result == null) {
                result = createLayoutCardTemplate(layout, template);
            }
        }
        return result;
    }

    /**
     * Builds the filtered chunks directly, without graph injection or postConstruct, so the object
     * has only what its constructor receives.
     */
    public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks unfilteredCollectionChunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        return new FilteredCollectionChunks(unfilteredCollectionChunks, visibilityMap, signalFactory);
    }

    /**
     * Injected, but postConstruct is not called here.
     */
    public CollectionChunks createCollectionChunks(Collection collection) {
        CollectionChunks result = new CollectionChunks(collection);
        _applicationGraph.inject(result);
        return result;
    }

    /**
     * Creates a signaling chunk (second constructor argument true), injects it and writes it once
     * before any content is set; a failed write is logged and the chunk is still returned.
     */
    private PagedChunk createSignalingChunk(CollectionChunks chunks) {
        PagedChunk chunk = new PagedChunk(chunks, true);
        _applicationGraph.inject(chunk);
        chunk.postConstruct();
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }
        return chunk;
    }

    /**
     * Persisted again after init so that the stored row reflects the content taken from the
     * descriptor.
     */
    public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor desc) {
        PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(desc);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }
        return chunk;
    }

    /**
     * Same as the descriptor overload, but initialized from an existing list of elements.
     */
    public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> elements) {
        PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(elements);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }
        return chunk;
    }

    public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor) {
        Entitlement result = new Entitlement(entitlementDescriptor);
        _applicationGraph.inject(result);
        result.postConstruct();
        return result;
    }

    /**
     * Represents the absence of an entitlement by passing a null descriptor; it is injected but
     * postConstruct is not called.
     */
    public Entitlement createNonEntitlement() {
        Entitlement result = new Entitlement(null);
        _applicationGraph.inject(result);
        return result;
    }

    /**
     * Creates a reference with no database check; getOrCreateUnversionedReference is the path that
     * reuses a stored one.
     */
    public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T currentVersion) {
        UnversionedReference<T> ref = new UnversionedReference<T>(entityId, currentVersion);
        _applicationGraph.inject(ref);
        ref.postConstruct();
        return ref;
    }

    // Retrieves a UnversionedReference from the database or creates a new one using the passed values. The passed currentVersion will only be used on creation.
    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T currentVersion) {
        // Returns null when no reference is stored and currentVersion is null, or when the query
        // fails; a stored reference is returned as is and currentVersion is ignored.
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                UnversionedReference reference = UnversionedReference.getDao().queryForId(entityId);
                if (reference != null) {
                    return reference;
                } else if (currentVersion != null) {
                    reference = createUnversionedReference(entityId, currentVersion);
                    return reference;
                } else {
                    return null;
                }
            } catch (SQLException e) {
                return null;
            }
        }
    }

    /**
     * Looks the reference up by the entity's id and, when the stored latest version differs from
     * the entity's, points it at the entity and updates it; a missing reference or a SQL failure
     * returns null with nothing updated.
     */
    public <T extends Entity> UnversionedReference<T> getAndUpdateUnversionedReference(Entity entity) {
        UnversionedReference ref = null;

        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                ref = UnversionedReference.getDao().queryForId(entity.getEntityId());
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }

        // For an entity at version 5 whose reference still points at version 4, the reference
        // moves to the entity; at version 4 nothing is written. This update runs outside
        // DATABASE_LOCK.
        if (ref != null && !Objects.equals(entity.getVersion(), ref.getLatest().getVersion())) {
            ref.setLatest(entity);
            ref.update(true);
        }

        return ref;
    }

    public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
        MasterAccount masterAccount = new MasterAccount(id, title, permissions, publications);
        _applicationGraph.inject(masterAccount);
        masterAccount.postConstruct();
        return masterAccount;
    }

    /**
     * Built without injection or postConstruct, unlike createMasterAccount.
     */
    public PreflightPublication createPreflightPublication(String id, String title, String name, String publicationLink, ArrayList<String> permissions) {
        return new PreflightPublication(id, title, name, publicationLink, permissions);
    }

    /**
     * Returns the stored master accounts sorted by MasterAccount's natural ordering, or null if
     * the query fails; an empty result is returned without sorting.
     */
    public List<MasterAccount> getPreflightMasterAccounts() {
        List<MasterAccount> masterAccounts = null;
        synchronized (_preflightMasterAccountsLock) {
            synchronized (MasterAccount.DATABASE_LOCK) {
                try {
                    masterAccounts = MasterAccount.getDao().queryForAll();
                } catch (SQLException e) {
                    // DO NOTHING
                }
            }

            if (masterAccounts != null && !masterAccounts.isEmpty()) {
                Collections.sort(masterAccounts);
            }
        }

        return masterAccounts;
    }

    // Generates a fully qualified href for a versioned Entity by entity id and version.
    public String generateVersionedHref(String entityId, String version) {
        // Splitting urn:p1:article:intro on colons gives four tokens: p1 as the project id,
        // article as the type text for EntityType.parse, and intro as the name. Any other token
        // count, such as a name that itself contains a colon, returns null.
        String[] stringTokens = entityId.split(":");
        String result = null;
        if (stringTokens != null && stringTokens.length == 4) {
            String projectId = stringTokens[1];
            EntityType type = EntityType.parse(stringTokens[2]);
            String entityName = stringTokens[3];

            Map<String, String> vars = new HashMap<>();
            vars.put("publicationId", projectId);
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            // The device segment comes from the current settings, not from the entity id, so the
            // same id yields different hrefs under different segments.
            vars.put("deviceSegment", _settingsService.getSegmentName());
            vars.put("version", version);

            // With version 7 the template expands to
            // /publication/p1/{type}/intro;version=7?deviceSegment={segment}, where the type part
            // is the lowercased toEdsIdString of the parsed type.
            result = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", vars);

            // VIEW entities also get the parameter that includeEmbedAllParam adds.
            if(type == EntityType.VIEW) {
                result = _httpUtils.includeEmbedAllParam(result);
            }
        }

        return result;
    }

    // Generates an entity id of the form urn:{publicationId}:{entityType}:{entityName}.
    public String generateEntityId(EntityType type, String entityName) {
        // Returns null when either argument is null; otherwise the project id comes from
        // SettingsService, not from any descriptor.
        String result = null;
        if (type != null && entityName != null) {

            Map<String, String> vars = new HashMap<>();
            vars.put("publicationId", _settingsService.getProjectId());
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);

            // For project p1, type ARTICLE and name intro this gives urn:p1:{type}:intro, the type
            // part being the lowercased toEdsIdString of ARTICLE, which is the same four-part
            // shape that generateVersionedHref splits.
            result = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
        }

        return result;
    }
}
