/*
 * Decides how the collection view opens and builds the model element it starts from.
 * getLoadAtFromIntent turns intent extras into a LoadAt, and getCollectionElementFromLoadAt turns
 * a LoadAt into a CollectionElement. It does so either by a database lookup or by building
 * in-memory sideloaded collections through EntityFactory. For sideloading, directory paths become
 * SideloadedArticle entries sorted by URI, then article descriptors, articles and elements in a
 * filtered collection, which is wrapped in one outer element. The sideload and PhoneGap paths also
 * replace the application-wide publication in MainApplication, and the top-level fallback later
 * reads it. getNavToFromIntent separately turns a "dps." intent into a navto link.
 */
package com.elvifen.library.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.elvifen.library.MainApplication;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.CollectionScrollPosition;
import com.elvifen.library.model.Publication;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.model.vo.LinkDescriptor;
import com.elvifen.library.model.vo.PublicationDescriptor;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.utils.DownloadAndParseArticlesJsonOperation;
import com.elvifen.library.utils.HttpUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A utility class for supporting the collections view controller with data.
 */
@Singleton
public class CollectionViewUtils {

    /**
     * Pairs an article folder's file URI with whether it uses the legacy folio format, so
     * getCollectionElementFromLoadAt can copy the flag into the article descriptor.
     */
    private final class SideloadedArticle implements Comparable<SideloadedArticle> {
        public SideloadedArticle(final Uri uri, final boolean isLegacyFolioFormat) {
            this.uri = uri;
            this.isLegacyFolioFormat = isLegacyFolioFormat;
        }

        public final Uri uri;

        public final boolean isLegacyFolioFormat;

        @Override
        public int compareTo(final SideloadedArticle another) {
            // Ordering follows Uri.compareTo, so Collections.sort puts articles in file-URI order;
            // for example, a folder ending in /a comes before one ending in /b.
            return this.uri.compareTo(another.uri);
        }
    }

    @Inject
    EntityFactory _entityFactory;

    /**
     * Static, so it is shared by all instances. It is null until the static injection runs, and
     * getSideloadedArticlesFromFile depends on it.
     */
    @Inject
    static ArticleViewUtils _articleViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    HttpUtils _httpUtils;

    /**
     * Constructor.
     */
    @Inject
    public CollectionViewUtils() {
    }

    /**
     * Chooses the load mode by precedence: phonegapServer, then sideload_dir, then a serialized
     * load_at, then query. If none match, or there are no extras, it falls back to top-level
     * content with element id -1. The intent must not be null, since getExtras is called on it
     * directly.
     */
    public LoadAt getLoadAtFromIntent(final Intent intent) {
        LoadAt loadAt = null;
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Both values are cast to String further down, so an extra of another type throws
            // ClassCastException.
            final Object sideloadObject = extras.get("sideload_dir");
            final Object phonegapServer = extras.get("phonegapServer");
            if (phonegapServer != null) {
                // The operation's execute returns the parsed descriptors directly. They travel
                // inside the LoadAt and are read again in the PhoneGap branch of
                // getCollectionElementFromLoadAt.
                DownloadAndParseArticlesJsonOperation downloadAndParseArticlesJsonOperation = _operationFactory
                        .createDownloadAndParseArticlesJsonOperation();
                ArrayList<ArticleDescriptor> articleDescriptors = downloadAndParseArticlesJsonOperation
                        .execute((String) phonegapServer);
                loadAt = new LoadAt(
                        LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER,
                        (String) phonegapServer,
                        articleDescriptors);
            } else if (sideloadObject != null) {
                // The single directory is wrapped in a list because the sideloading LoadAt carries
                // a list of directories.
                final ArrayList<String> directories = new ArrayList<String>();
                directories.add((String) sideloadObject);
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, directories);
            } else if (extras.containsKey("load_at")) {
                loadAt = (LoadAt) extras.getSerializable("load_at");
            } else if (extras.containsKey("query")) {
                String query = intent.getStringExtra("query");
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, query, (LoadAt.Target) null);
            }
        }
        // Here -1 means no stored element. getCollectionElementFromLoadAt then skips the database
        // and uses the current publication's top-level content.
        if (loadAt == null) {
            loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
        }
        return loadAt;
    }

    /**
     * Builds a navto link from the entity and view references of a "dps." intent.
     * @param intent The intent
     * @return The navto link as a string, or null if there is none
     */
    public String getNavToFromIntent(final Intent intent) {
        if (intent == null) {
            return null;
        }

        // Only URIs whose scheme starts with "dps." are handled. A missing URI or scheme returns
        // null instead of throwing.
        final Uri dataUri = intent.getData();
        if (dataUri == null || dataUri.getScheme() == null || !dataUri.getScheme().startsWith("dps.")) {
            return null;
        }

        String viewId = null;
        String articleId = null;

        String entityId = intent.getData().getQueryParameter("entityRef");
        String viewRef = intent.getData().getQueryParameter("viewRef");

        if (entityId != null) {
            // Empty pieces are dropped, so leading or doubled slashes do not count. A reference
            // must have exactly four segments and name this project's id to be used.
            List<String> segments = Splitter.on('/').omitEmptyStrings().splitToList(entityId);
            if (segments.size() == 4
                    && segments.get(0).equals("publication")
                    && segments.get(1).equals(_settingsService.getProjectId())
                    && segments.get(2).equals("article")) {

                // Only the text before the first ';' is kept. For example,
                // "/publication/P/article/a1;v2" with project id P gives articleId "a1".
                articleId = Splitter.on(';').splitToList(segments.get(3)).get(0);
            }
        }
        if (viewRef != null) {
            List<String> segments = Splitter.on('/').omitEmptyStrings().splitToList(viewRef);
            if (segments.size() == 4
                    && segments.get(0).equals("publication")
                    && segments.get(1).equals(_settingsService.getProjectId())
                    && segments.get(2).equals("view")) {

                viewId = Splitter.on(';').splitToList(segments.get(3)).get(0);
            }
        }

        // If neither reference yields an id, there is no link to build.
        if (Strings.isNullOrEmpty(articleId) && Strings.isNullOrEmpty(viewId)) {
            return null;
        }

        String navto = "navto:/";
        if (!Strings.isNullOrEmpty(viewId)) {
            navto += "/collection/" + viewId;
        }
        if (!Strings.isNullOrEmpty(articleId)) {
            navto += "/article/" + articleId;
        }

        return navto;
    }

    /**
     * Get collection element from load at parameter.
     * @param loadAt
     *            the load at.
     * @return collection element.
     */
    public CollectionElement getCollectionElementFromLoadAt(final LoadAt loadAt) {
        // Returns null whenever the chosen branch cannot produce an element; every branch except
        // the top-level one leaves element unset in that case. The sideload and PhoneGap branches
        // also replace MainApplication's publication as a side effect.
        CollectionElement element = null;

        final LoadAt.Type type = loadAt.getType();

        if (type != LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
            final int id = loadAt.getCollectionElementId();
            final ArrayList<String> sideloadDirectories = loadAt.getSideloadDirs();
            final String phoneGapServer = loadAt.getPhonegapServer();

            // These types need a real id. If one of them arrives with id -1, none of the later
            // branches match and the final else logs invalid parameters.
            if (((type == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT)
                    || (type == LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT)
                    || (type == LoadAt.Type.LOAD_VIA_FIND_ELEMENT))
                    && (id != -1)) {
                try {
                    // The query holds the same lock as the other CollectionElement database reads
                    // in this class.
                    synchronized (CollectionElement.DATABASE_LOCK) {
                        element = CollectionElement.getDao().queryForId(id);
                    }
                    // A missing row is only logged, and null is returned.
                    if (element == null) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
                                "Failed to get collectionElement %d", id);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e,
                            "Invalid CollectionElementId requested: %s", id);
                }
            } else if ((type == LoadAt.Type.LOAD_VIA_GET_ENTITY)
                    || (type == LoadAt.Type.LOAD_VIA_LOCAL_CACHE)) {
                // Builds an empty, non-search container with no elements, wrapped in a parentless
                // element at position 0, 0.
                Collection filteredCollection = createDummyCollection(false);
                ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                filteredCollection.setSideloadedCollectionElements(collectionElements);
                element = _entityFactory.createCollectionElementForSideloading(null,
                        filteredCollection, 0, 0);
            } else if (type == LoadAt.Type.LOAD_VIA_SEARCH) {
                // Builds two levels: a fresh search collection sits as the only element inside a
                // search dummy collection, and the returned element wraps that dummy.
                final Collection dummyCollection = createDummyCollection(true);
                final Collection search = createSearchCollection(loadAt.getSearchString());

                final ArrayList<CollectionElement> collectionElements =
                        new ArrayList<CollectionElement>();
                final CollectionElement searchCollectionElement =
                        _entityFactory.createCollectionElementForSideloading(dummyCollection,
                                search,
                                0,
                                0);

                collectionElements.add(searchCollectionElement);
                dummyCollection.setSideloadedCollectionElements(collectionElements);

                element = _entityFactory.createCollectionElementForSideloading(null,
                        dummyCollection,
                        0,
                        0);
            } else if (type == LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {

                // Unlike LOAD_VIA_SEARCH, the search collection comes from getSearchCollection.
                // The returned element points at it directly, with the dummy as its parent.
                final Collection dummyCollection = createDummyCollection(true);
                final Collection search = getSearchCollection(loadAt.getSearchString());

                element = _entityFactory.createCollectionElementForSideloading(dummyCollection,
                        search, 0, 0);

                // If a child target is given, the element's scroll position is set to the target's
                // name.
                if (loadAt.getChildTarget() != null) {
                    final CollectionScrollPosition scrollPosition =
                            new CollectionScrollPosition(loadAt.getChildTarget().name);
                    element.setScrollPosition(scrollPosition,
                            new NavigationController.ScrollDescriptor(this, false),
                            false);
                }
            } else if ((type == LoadAt.Type.LOAD_VIA_SIDELOADING) && (sideloadDirectories != null)) {
                final ArrayList<String> directories = loadAt.getSideloadDirs();
                List<SideloadedArticle> articles = getSideloadingArticlesFromExtras(directories);
                // A null list (no directories) or an empty one (no article folders found) is
                // logged, and element stays null.
                if ((articles == null) || articles.isEmpty()) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
                            "Failed to get article list from the activity extras"
                                    + " or from the model.");
                } else {
                    // The same random UUID is used as id, self link and name, so each sideload
                    // builds a collection distinct from earlier ones.
                    final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();

                    collectionDescriptor.openTo =
                            Collection.OpenTo.CONTENT_VIEW.parseValue;
                    collectionDescriptor.entityId = UUID.randomUUID().toString();
                    collectionDescriptor.selfHref = collectionDescriptor.entityId;
                    collectionDescriptor.name = collectionDescriptor.entityId;
                    collectionDescriptor.isSideloaded = true;


                    // Builds a publication around the new collection under the "topLevelContent"
                    // key. Its self and latestVersion links both use the configured publication
                    // href, and its entity id is "urn:" plus the project id, for example "urn:abc"
                    // for project abc.
                    final PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();

                    shellPublicationDescriptor.links = new HashMap<>();

                    LinkDescriptor link = new LinkDescriptor();
                    link.name = "self";
                    link.href = _settingsService.getPublicationHref();

                    shellPublicationDescriptor.links.put(link.name, link);

                    link = new LinkDescriptor();
                    link.name = "latestVersion";
                    link.href = _settingsService.getPublicationHref();
                    shellPublicationDescriptor.links.put(link.name, link);

                    shellPublicationDescriptor.isShell = false;
                    shellPublicationDescriptor.topLevelContent = new HashMap<String,
                            CollectionDescriptor>();

                    shellPublicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
                    shellPublicationDescriptor.name = _settingsService.getProjectId();
                    shellPublicationDescriptor.publicationId = _settingsService.getProjectId();
                    shellPublicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    shellPublicationDescriptor.selfHref = _settingsService.getPublicationHref();

                    final Publication collectionPublication = _entityFactory.getOrCreatePublication(shellPublicationDescriptor);
                    // Replaces the application-wide publication. The top-level branch of this
                    // method later reads it through MainApplication.getPublication.
                    MainApplication.setPublication(_entityFactory.getOrCreateUnversionedReference(shellPublicationDescriptor.entityId, collectionPublication));

                    final Collection filteredCollection =
                            _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
                    final ArrayList<CollectionElement> collectionElements =
                            new ArrayList<CollectionElement>();
                    // The loop index is passed as the last argument, so element order follows the
                    // sorted article list.
                    for (int i = 0; i < articles.size(); i++) {
                        final SideloadedArticle sideloadedArticle = articles.get(i);

                        final ArticleDescriptor articleDescriptor = new ArticleDescriptor();

                        // The article's root is the folder path, and both name and title are the
                        // folder's last path segment.
                        articleDescriptor.root = new File(sideloadedArticle.uri.getPath());
                        articleDescriptor.entityId = UUID.randomUUID().toString();
                        articleDescriptor.selfHref = articleDescriptor.entityId;

                        articleDescriptor.isLegacyFolioFormat =
                                        sideloadedArticle.isLegacyFolioFormat;

                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.name = articleDescriptor.root.getName();
                        articleDescriptor.title = articleDescriptor.name;

                        articleDescriptor.links = new HashMap<>();

                        LinkDescriptor linkDescriptor = new LinkDescriptor();
                        // Each sideloaded article gets the fixed relative file names
                        // "manifest.xml" and "Article.xml" under the articleFolio and contentUrl
                        // link keys.
                        linkDescriptor.href = "manifest.xml";
                        articleDescriptor.links.put("articleFolio", linkDescriptor);

                        linkDescriptor = new LinkDescriptor();
                        linkDescriptor.href = "Article.xml";
                        articleDescriptor.links.put("contentUrl", linkDescriptor);

                        final Article article = _entityFactory
                                .getOrCreateArticle(articleDescriptor);

                        final CollectionElement dpsCollectionElement = _entityFactory
                                .createCollectionElementForSideloading(filteredCollection,
                                        article, 0, i);
                        collectionElements.add(dpsCollectionElement);
                    }

                    // Elements are attached only after the loop, and then the filled collection is
                    // wrapped in a parentless element.
                    filteredCollection.setSideloadedCollectionElements(collectionElements);

                    element = _entityFactory
                            .createCollectionElementForSideloading(null,
                                    filteredCollection, 0, 0);
                }
            } else if (type == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
                // These descriptors were downloaded in getLoadAtFromIntent. A null or empty list
                // leaves element null without logging, unlike the sideload branch.
                final ArrayList<ArticleDescriptor> articleDescriptors = loadAt.getArticleDescriptors();
                if ((articleDescriptors != null) && !articleDescriptors.isEmpty()) {
                    final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();

                    collectionDescriptor.openTo =
                            Collection.OpenTo.CONTENT_VIEW.parseValue;
                    collectionDescriptor.entityId =  UUID.randomUUID().toString();
                    collectionDescriptor.selfHref = collectionDescriptor.entityId;
                    collectionDescriptor.name = collectionDescriptor.entityId;
                    collectionDescriptor.isSideloaded = true;

                    final PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();

                    shellPublicationDescriptor.links = new HashMap<>();

                    LinkDescriptor link = new LinkDescriptor();
                    link.name = "self";
                    link.href = _settingsService.getPublicationHref();

                    shellPublicationDescriptor.links.put(link.name, link);

                    link = new LinkDescriptor();
                    link.name = "latestVersion";
                    link.href = _settingsService.getPublicationHref();
                    shellPublicationDescriptor.links.put(link.name, link);

                    shellPublicationDescriptor.isShell = false;
                    shellPublicationDescriptor.topLevelContent = new HashMap<String,
                            CollectionDescriptor>();

                    shellPublicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
                    shellPublicationDescriptor.name = _settingsService.getProjectId();
                    shellPublicationDescriptor.publicationId = _settingsService.getProjectId();
                    shellPublicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    shellPublicationDescriptor.selfHref = _settingsService.getPublicationHref();

                    final Publication collectionPublication = _entityFactory.getOrCreatePublication(shellPublicationDescriptor);
                    MainApplication.setPublication(_entityFactory.getOrCreateUnversionedReference(shellPublicationDescriptor.entityId, collectionPublication));

                    final Collection filteredCollection =
                            _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
                    final ArrayList<CollectionElement> collectionElements =
                            new ArrayList<CollectionElement>();
                    // The descriptors held by the LoadAt are changed in place, and any links they
                    // had are replaced by the single contentUrl link below.
                    for (int i = 0; i < articleDescriptors.size(); i++) {
                        ArticleDescriptor articleDescriptor = articleDescriptors.get(i);
                        articleDescriptor.isLegacyFolioFormat =
                                false;
                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.isParsed = true;
                        articleDescriptor.isTrustedContent = true;
                        articleDescriptor.isServedFromPhoneGap = true;

                        articleDescriptor.links = new HashMap<>();

                        LinkDescriptor linkDescriptor = new LinkDescriptor();
                        linkDescriptor.href = "http://" + phoneGapServer + "/"
                        + articleDescriptor.name + "/";
                        articleDescriptor.links.put("contentUrl", linkDescriptor);

                        final Article article = _entityFactory
                                .getOrCreateArticle(articleDescriptor);

                        final CollectionElement dpsCollectionElement = _entityFactory
                                .createCollectionElementForSideloading(filteredCollection,
                                        article, 0, i);
                        collectionElements.add(dpsCollectionElement);
                    }

                    filteredCollection.setSideloadedCollectionElements(collectionElements);

                    element = _entityFactory
                            .createCollectionElementForSideloading(null,
                                    filteredCollection, 0, 0);
                }
            } else {
                // Reached for any type without a matching branch, or a matching type whose
                // required data is missing. element stays null.
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
                        "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
            }
        } else {
            element = null;
            // The database is consulted only for a stored id; -1 goes straight to the fallback
            // below.
            if (loadAt.getCollectionElementId() != -1) {
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        element = CollectionElement.getDao().queryForId(loadAt
                                .getCollectionElementId());
                        // Logs the requested id next to the id found, or null when no row exists.
                        DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() "
                                + "== (%s) id(%s) "
                                , loadAt.getCollectionElementId(),
                                element == null ? null : Integer.valueOf(element.getId()));
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE,
                                e,
                                "Invalid CollectionElementId requested: %s",
                                loadAt.getCollectionElementId());
                    }
                }
            }

            if (element == null) {
                // The fallback takes the current publication's top-level content, which the
                // sideload or PhoneGap branches may have replaced. Its id is written back into
                // loadAt, so a later call with the same LoadAt resolves through the database.
                element = MainApplication.getPublication().getCurrent().getTopLevelContent();

                if (element != null) {
                    loadAt.setCollectionElementId(element.getId());
                }
            }
        }

        return element;
    }

    /**
     * Get the publication model entity from the load at parameter.
     * @param loadAt the load at parameter.
     * @return Publication model entity
     */
    public UnversionedReference<Publication> getPublicationFromLoadAt(final LoadAt loadAt) {
        // Returns null in three cases: no publication id, a failed query (logged), or no matching
        // row.
        final String id = loadAt.getPublicationId();
        UnversionedReference<Publication> versionedReference = null;
        if (id != null) {
            Publication publication;
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao().queryForId(id);
                } catch (final SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Invalid PublicationId requested: %s", id);
                    return versionedReference;
                }
            }

            if (publication != null) {
                versionedReference = _entityFactory
                        .getOrCreateUnversionedReference(publication.getEntityId(), publication);
            }
        }
        return versionedReference;
    }

    /**
     * Get the top level collection element from the load at parameter.
     * @param loadAt the load at parameter.
     * @return the collection element, or null if none could be loaded.
     */
    public CollectionElement getTopLevelCollectionElementFromLoadAt(final LoadAt loadAt) {
        // Returns null when no id is stored or no row exists. A SQLException is swallowed without
        // logging.
        final Integer id = loadAt.getTopLevelCollectionElementId();
        CollectionElement element = null;
        if (id != null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    element = CollectionElement.getDao().queryForId(id);
                } catch (final SQLException e) {
                    element = null;
                }
            }
        }

        return element;
    }

    /**
     * Creates an empty sideloaded collection model entity, used as a container.
     * @return empty model entity.
     */
    private Collection createDummyCollection(final boolean searchCollection) {
        // Every call gets a new random id used as id, self link and name. The flag decides whether
        // the container is marked as a search.
        CollectionDescriptor descriptor = new CollectionDescriptor();

        descriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        descriptor.entityId = UUID.randomUUID().toString();
        descriptor.selfHref = descriptor.entityId;
        descriptor.name = descriptor.entityId;
        descriptor.isSideloaded = true;
        descriptor.isSearch = searchCollection;

        final Collection collection = _entityFactory.getOrCreateFilteredCollection(descriptor);

        return collection;
    }

    /**
     * Creates a collection model entity that represent a search query, used when
     * doing a remote search.
     * @param query
     *            the search query.
     * @return empty model entity.
     */
    private Collection createSearchCollection(final String query) {
        // A shell search collection with a random id whose self link is the search URL built by
        // HttpUtils for the query. It is made with createSearch, not
        // getOrCreateFilteredCollection.
        CollectionDescriptor descriptor = new CollectionDescriptor();

        descriptor.isShell = true;
        descriptor.entityId = UUID.randomUUID().toString();
        descriptor.selfHref = _httpUtils.createSearchHref(query);
        descriptor.name = descriptor.entityId;
        descriptor.isSearch = true;
        descriptor.searchKeyword = query;

        final Collection collection = _entityFactory.createSearch(descriptor);

        return collection;
    }

    /**
     * Gets a collection model entity that represent a search query, used when
     * browsing a remote search.
     * @param query
     *            the search query.
     * @return empty model entity.
     */
    private Collection getSearchCollection(final String query) {
        // Only the search URL, the search flag and the keyword are set; no entity id or name is
        // set, unlike the other two builders.
        CollectionDescriptor descriptor = new CollectionDescriptor();

        descriptor.selfHref = _httpUtils.createSearchHref(query);
        descriptor.isSearch = true;
        descriptor.searchKeyword = query;

        final Collection collection = _entityFactory.getOrCreateFilteredCollection(descriptor);

        return collection;
    }

    /**
     * the list of articles coming from the side loading mechanism bu the
     * activity extras.
     * @param sideloadedObj
     *            the object with the sideloading extras.
     * @return the list of articles.
     */
    private List<SideloadedArticle> getSideloadingArticlesFromExtras(
            final Object sideloadedObj) {
        // Accepts either an ArrayList, each item turned into a path through toString, or a single
        // object used the same way. Null is logged and returns null; otherwise the result may be
        // empty.
        List<SideloadedArticle> articles;
        if (sideloadedObj == null) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
            articles = null;
        } else {
            articles = new ArrayList<SideloadedArticle>();
            if (sideloadedObj instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                final ArrayList<Object> directories =
                        (ArrayList<Object>) sideloadedObj;
                for (Object directory : directories) {
                    File dir = new File(directory.toString());
                    articles.addAll(getSideloadedArticlesFromFile(dir));
                }
            } else {
                File dir = new File(sideloadedObj.toString());
                articles.addAll(getSideloadedArticlesFromFile(dir));
            }
            // Sorting after merging makes the order independent of input order. For example,
            // directories "/x/b" and "/x/a", each an article, come out as a then b.
            Collections.sort(articles);
        }
        return articles;
    }

    /**
     * If this file is a sideload article, then a single-element list is
     * returned with this file. If this file is a sideload article collection,
     * then a list of all the contained sideload articles is returned. Otherwise
     * an empty list is returned.
     * @param file
     *            the file.
     * @return the list of articles.
     */
    private List<SideloadedArticle> getSideloadedArticlesFromFile(final File file) {
        // Looks only one level into a collection folder, so nested collections and other entries
        // are skipped. listFiles returning null, for a non-directory or a read error, gives an
        // empty list. Child order from listFiles is not relied on, since the caller sorts. Uses
        // the static _articleViewUtils, which must already be injected.
        final ArrayList<SideloadedArticle> articles = new ArrayList<SideloadedArticle>();
        final ArticleViewUtils.DirectoryType type = _articleViewUtils.getSideloadedDirectoryType(file);

        switch (type) {
            case FOLIO_ARTICLE:
                // fall through
            case JUPITER_ARTICLE:
                // The legacy flag is true only for FOLIO_ARTICLE; JUPITER_ARTICLE gets false.
                articles.add(new SideloadedArticle(Uri.fromFile(file),
                        (type == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE)));
                break;
            case ARTICLE_COLLECTION:
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        switch (_articleViewUtils.getSideloadedDirectoryType(child)) {
                            case FOLIO_ARTICLE:
                                articles.add(new SideloadedArticle(Uri.fromFile(child), true));
                                break;
                            case JUPITER_ARTICLE:
                                articles.add(new SideloadedArticle(Uri.fromFile(child), false));
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                // Not a sideload directory; ignore it
                break;
        }

        return articles;
    }
}
