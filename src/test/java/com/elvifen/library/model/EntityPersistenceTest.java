/*
 * Starts a local content server on stub data, builds the app's Dagger object graph around a
 * MainApplication attached to the Robolectric application, and resets static database state so the
 * test opens a fresh database. The test then fetches publication, collection and article
 * documents, parses them with the graph's EntityDeliveryServiceParser, turns them into entities
 * with its EntityFactory and persists them. It clears the model cache so the following reads come
 * from SQLite, and compares what is loaded with what was stored. tearDown waits for the background
 * executor to go idle before releasing the ORMLite helper and stopping the server, so setUp and
 * tearDown must bracket every graph use.
 */
package com.elvifen.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.elvifen.library.ApplicationModule;
import com.elvifen.library.MainApplication;
import com.elvifen.library.model.enums.AccessState;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.persistence.ApplicationOpenHelper;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.utils.DatabaseUtils;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.ModificationKey;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import contentserver.ContentServer;
import dagger.ObjectGraph;

/**
 * A publication, a collection and an article as the app gets them: delivery documents from the
 * content server, parsed by the app's parser, made into entities by its EntityFactory in the app's
 * object graph, stored by its PersistenceManager in SQLite and loaded back; then the stored versions
 * as DatabaseUtils finds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityPersistenceTest
{
	private ContentServer _server;
	private ObjectGraph _graph;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system choose a free port; get reads it back through getPort for every
		// request.
		_server = ContentServer.start("127.0.0.1", 0, new File("stubs/contentserver/data"));
		// The application the graph is built for, as MainApplication.onCreate sets it up, without
		// the network and analytics start-up that follows there.
		Application app = RuntimeEnvironment.getApplication();
		MainApplication main = new MainApplication();
		// attachBaseContext is protected on ContextWrapper, so reflection gives the new
		// MainApplication the Robolectric application as its base context before anything uses it
		// as a Context.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(main, app);
		// Both static fields are filled before the graph is created, since the module is built
		// from this same MainApplication.
		setField(MainApplication.class, null, "_context", app);
		setField(MainApplication.class, null, "_application", main);
		// One open helper per process is the app's rule; each test gets a new database and daos.
		((AtomicInteger) getStatic(ApplicationOpenHelper.class, "_instanceCount")).set(0);
		// Each listed entity class gets its static _dao set to null before the new graph and
		// database exist; a stored class left out of this list keeps whatever value it already
		// held.
		for (Class<?> stored : Arrays.asList(Publication.class, Collection.class, Article.class, Layout.class, FilteredCollectionData.class,
				PagedChunk.class, CollectionElement.class, UnversionedReference.class))
		{
			setField(stored, null, "_dao", null);
		}
		// The graph is stored on main before injectStatics runs, so the statics are filled from
		// this test's graph.
		_graph = ObjectGraph.create(new ApplicationModule(main));
		setField(MainApplication.class, main, "_graph", _graph);
		_graph.injectStatics();
	}

	@After
	public void tearDown() throws Exception
	{
		// Let the entities' background writes finish before the database closes.
		Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
		pool.setAccessible(true);
		// The executor behind BackgroundExecutor is read from its _instance field by reflection,
		// because getActiveCount is on ThreadPoolExecutor.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(_graph.get(BackgroundExecutor.class));
		// Polls every 100 ms, at most 100 times (about 10 s), and stops early after 10 idle checks
		// in a row; any busy check resets idle to 0. For example, busy for the first 3 polls then
		// idle ends after 13 polls, about 1.3 s.
		for (int i = 0, idle = 0; i < 100 && idle < 10; i++)
		{
			Thread.sleep(100);
			idle = executor.getActiveCount() == 0 ? idle + 1 : 0;
		}
		// Released only after the wait above, so writes still in flight do not meet a closed
		// helper.
		OpenHelperManager.releaseHelper();
		_server.stop();
	}

	private static void setField(Class<?> clazz, Object target, String name, Object value) throws Exception
	{
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static Object getStatic(Class<?> clazz, String name) throws Exception
	{
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private InputStream get(String path) throws Exception
	{
		// The path is appended straight after the publication's base path, so a caller passing
		// only a query string starts it with "?".
		return new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
				.url("http://127.0.0.1:" + _server.getPort() + "/edge/publication/library-demo" + path).build()).execute().body().byteStream();
	}

	@Test
	public void storesEntitiesFromDeliveryDocumentsAndLoadsThemBack() throws Exception
	{
		EntityDeliveryServiceParser parser = _graph.get(EntityDeliveryServiceParser.class);
		EntityFactory factory = _graph.get(EntityFactory.class);

		// The publication links its top-level view, which it creates as a shell collection.
		Publication publication = factory.getOrCreatePublication(parser.parsePublication(get("?deviceSegment=phone_android")));
		publication.persist();

		// The top-level document updates that shell in place, as a refresh does for the same version.
		CollectionDescriptor homeDesc = parser.parseCollection(get("/view/library;version=1?deviceSegment=phone_android"));
		FilteredCollection home = factory.getOrCreateFilteredCollection(homeDesc);
		assertTrue(home.isShell());
		assertTrue(home.isSame(homeDesc));
		// The first full document for a shell is expected to report changes, so the returned
		// collection must not be empty.
		assertFalse(home.updateWith(new ModificationKey(), this, homeDesc, false).isEmpty());
		home.persist();

		Article article = factory.getOrCreateArticle(parser.parseArticle(get("/article/welcome?deviceSegment=phone_android")));
		article.persist();

		// The reader's place in the top-level view is kept with the publication's top-level element.
		CollectionElement topLevel = publication.getTopLevelContent();
		// The scroll position is stored on the publication's top-level element, not on the
		// collection it points at.
		topLevel.setScrollPosition(new CollectionScrollPosition("home"), null, false);
		topLevel.persist();

		// With the cache cleared, queryForId has to build new objects from the database, which is
		// why the loaded entities are asserted not to be the same instances.
		_graph.get(ModelObjectCache.class).clearAll();

		Publication storedPublication = (Publication) Entity.queryForId(publication.getId(), "Publication");
		assertNotSame(publication, storedPublication);
		assertEquals("library-demo", storedPublication.getName());
		assertEquals("4", storedPublication.getVersion());
		assertTrue(storedPublication.isSearchEnabled());
		assertEquals("/publication/library-demo/logo", storedPublication.getLogoHref());
		assertEquals(publication.getPublished(), storedPublication.getPublished());

		assertEquals(new CollectionScrollPosition("home"), CollectionElement.getDao().queryForId(topLevel.getId()).getScrollPosition());

		// The stored Collection is looked up by the id of the collection the FilteredCollection
		// wraps.
		Collection storedHome = (Collection) Entity.queryForId(home.getEdsCollection().getId(), "Collection");
		assertFalse(storedHome.isShell());
		assertEquals("Library Demo", storedHome.getTitle());
		assertEquals(Collection.OpenTo.CONTENT_VIEW, storedHome.getOpenTo());
		assertEquals("urn:library-demo", storedHome.getPublicationId());
		assertEquals("/publication/library-demo/view/library?deviceSegment=phone_android", storedHome.getLatestVersionHref());

		Article storedArticle = (Article) Entity.queryForId(article.getId(), "Article");
		assertNotSame(article, storedArticle);
		// The stored id is "Article::::" followed by the article's selfHref, version and query
		// included.
		assertEquals("Article::::/publication/library-demo/article/welcome;version=5?deviceSegment=phone_android", storedArticle.getId());
		assertEquals("Welcome to the Library", storedArticle.getTitle());
		assertEquals(AccessState.FREE, storedArticle.getAccessState());
		assertEquals(Arrays.asList("welcome", "hours", "borrowing"), storedArticle.getKeywords());
		assertEquals("/publication/library-demo/article/welcome;version=5/contents/manifest.xml", storedArticle.getManifestHref());
		assertEquals("/publication/library-demo/article/welcome;version=5/images/thumbnail", storedArticle.getDynamicThumbnailHref().getDefaultHref());
		assertEquals(article.getPublished(), storedArticle.getPublished());
		assertFalse(storedArticle.isShell());

		// Two more stored versions: an older one and the shell of a newer one a page announced.
		ArticleDescriptor older = new ArticleDescriptor();
		older.selfHref = "/publication/library-demo/article/welcome;version=4?deviceSegment=phone_android";
		older.published = new Date(0);
		ArticleDescriptor newerShell = new ArticleDescriptor();
		newerShell.selfHref = "/publication/library-demo/article/welcome;version=6?deviceSegment=phone_android";
		newerShell.published = new Date();
		newerShell.isShell = true;
		// Both versions share the stored article's name and entityId, so they count as versions of
		// the same article.
		for (ArticleDescriptor version : Arrays.asList(older, newerShell))
		{
			version.name = "welcome";
			version.entityId = article.getEntityId();
			factory.getOrCreateArticle(version).persist();
		}
		DatabaseUtils databaseUtils = _graph.get(DatabaseUtils.class);
		// With false the shell is excluded and version 5 is the latest; the one-argument call
		// below returns the newer shell, version 6.
		assertEquals(article.getId(), databaseUtils.getLatestArticleByName("welcome", false).getId());
		assertEquals("Article::::" + newerShell.selfHref, databaseUtils.getLatestArticleByName("welcome").getId());
		// The other versions of version 5 are the older version 4 and the shell of version 6.
		assertEquals(2, databaseUtils.getOtherVersionDynamicContent(storedArticle).size());
	}
}
