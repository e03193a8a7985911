package com.elvifen.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;

import com.elvifen.library.ApplicationModule;
import com.elvifen.library.MainApplication;
import com.elvifen.library.analytics.metrics.BannerMetrics;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.browseview.CardAdapter;
import com.elvifen.library.browseview.LayoutAlgorithm;
import com.elvifen.library.browseview.utils.ReplacementTokenParser;
import com.elvifen.library.model.factory.EntityFactory;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.model.joins.LayoutCardTemplate;
import com.elvifen.library.model.joins.UnversionedReference;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.elvifen.library.model.vo.CollectionDescriptor;
import com.elvifen.library.persistence.ApplicationOpenHelper;
import com.elvifen.library.persistence.ModelObjectCache;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.EntityDeliveryServiceParser;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import contentserver.ContentServer;
import dagger.ObjectGraph;

/**
 * The content server's home view and its layout, parsed by the app's delivery parser and made into
 * entities in the app's object graph, laid out by the collection into its CardMatrix; the rules
 * LayoutAlgorithm places cards by; a card template and a banner stored and read back, the template
 * distilled, the banner's fields as its card and its click metrics show them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardsTest
{
	private ContentServer _server;
	private ObjectGraph _graph;
	private EntityDeliveryServiceParser _parser;
	private EntityFactory _factory;

	@Before
	public void setUp() throws Exception
	{
		_server = ContentServer.start("127.0.0.1", 0, new File("stubs/contentserver/data"));
		// The app's object graph, as MainApplication.onCreate builds it (see EntityPersistenceTest).
		Application app = RuntimeEnvironment.getApplication();
		MainApplication main = new MainApplication();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(main, app);
		setField(MainApplication.class, null, "_context", app);
		setField(MainApplication.class, null, "_application", main);
		((AtomicInteger) getStatic(ApplicationOpenHelper.class, "_instanceCount")).set(0);
		for (Class<?> stored : Arrays.asList(Collection.class, Article.class, Banner.class, DynamicBanner.class, Layout.class, CardTemplate.class,
				FilteredCollectionData.class, PagedChunk.class, CollectionElement.class, LayoutCardTemplate.class, UnversionedReference.class))
		{
			setField(stored, null, "_dao", null);
		}
		_graph = ObjectGraph.create(new ApplicationModule(main));
		setField(MainApplication.class, main, "_graph", _graph);
		_graph.injectStatics();
		_parser = _graph.get(EntityDeliveryServiceParser.class);
		_factory = _graph.get(EntityFactory.class);
	}

	@After
	public void tearDown()
	{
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

	private static final String P = "/publication/library-demo";
	private static final String SEGMENT = "?deviceSegment=phone_android";

	/** A delivery document; paths as the documents' links give them. */
	private InputStream get(String path) throws Exception
	{
		return new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
				.url("http://127.0.0.1:" + _server.getPort() + "/edge" + path).build()).execute().body().byteStream();
	}

	private static Card card(CardTemplate template, int index)
	{
		ArticleDescriptor desc = new ArticleDescriptor();
		desc.selfHref = "/publication/p/article/a" + index;
		CollectionDescriptor parent = new CollectionDescriptor();
		parent.selfHref = "/publication/p/view/v";
		return new Card(new CollectionElement(new Collection(parent), new Article(desc), 0, index, null, template, false));
	}

	private static CardTemplate template(int width, int height)
	{
		CardTemplateDescriptor desc = new CardTemplateDescriptor();
		desc.selfHref = "/publication/p/cardTemplate/" + width + "x" + height;
		desc.width = width;
		desc.height = height;
		return new CardTemplate(desc);
	}

	private static String at(Card card)
	{
		return card.getLocation() == null ? null : card.getLocation().row + "," + card.getLocation().column;
	}

	@Test
	public void laysTheCardsOfTheParsedHomeViewIntoItsLayoutsMatrix() throws Exception
	{
		CollectionDescriptor homeDesc = _parser.parseCollection(get(P + "/view/home" + SEGMENT));
		// All elements on one page, as a collection document that embeds its elements carries them.
		homeDesc.elements = _parser.parseElements(get(homeDesc.links.get("elements").href + "&offset=0&limit=10"));
		// The layout document embeds its card templates; the layout joins them as it is made.
		Layout layout = _factory.getOrCreateLayout(_parser.parseLayout(get(homeDesc.links.get("layout").href)));
		Collection home = _factory.getOrCreateCollection(homeDesc);
		assertSame(layout, home.getLayout());

		// The collection joins each element with the layout's template of its name, makes the
		// matrix cellsPerRow wide and lays the cards out in it.
		CardMatrix matrix = home.getMatrix();
		assertEquals(2, matrix.getWidth());
		// feature 2x2, tile, tile, feature 2x2, tile, tile, tile: a small card fills a gap a large
		// one left only when it comes after the large one.
		List<String> locations = new ArrayList<>();
		for (int i = 0; i < matrix.getCount(); i++)
		{
			locations.add(at(matrix.get(i)));
		}
		assertEquals("[0,0, 2,0, 2,1, 3,0, 5,0, 5,1, 6,0]", locations.toString());
		assertEquals(7, matrix.getHeight());
		assertEquals("Welcome to the Library", matrix.get(0).getContentElement().getTitle());
		assertTrue(matrix.get(1).getContentElement() instanceof Banner);
		assertEquals("feature", matrix.get(3).getTemplate().getName());

		// The matrix is stored with its collection as a serialized blob.
		home.persist();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(matrix);
		CardMatrix stored = (CardMatrix) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("7 3,0", stored.getCount() + " " + at(stored.get(3)));
		// A card read back finds its collection element again by the element's stored id.
		assertEquals("Welcome to the Library", stored.get(0).getContentElement().getTitle());
	}

	@Test
	public void fillsEarlierGapsSkipsTooWideAndShellCardsAndRequiresIslandLocations()
	{
		CardMatrix matrix = new CardMatrix(3);
		CardAdapter adapter = new CardAdapter(matrix, null, null, null, new ThreadUtils(), null);
		CardTemplateDescriptor shellDesc = new CardTemplateDescriptor();
		shellDesc.selfHref = "/publication/p/cardTemplate/shell";
		shellDesc.isShell = true;
		CardTemplate shell = new CardTemplate(shellDesc);
		List<Card> cards = new ArrayList<>();
		cards.add(card(template(2, 1), 0));   // row 0, columns 0-1
		cards.add(card(template(3, 2), 1));   // does not fit row 0: rows 1-2
		cards.add(card(template(1, 1), 2));   // back into row 0's gap
		cards.add(card(template(4, 1), 3));   // wider than the matrix: left out
		cards.add(card(shell, 4));            // shell template: left out
		cards.add(card(null, 5));             // no template: left out
		cards.add(card(template(-1, 1), 6));  // spans all three columns
		LayoutAlgorithm.apply(matrix, cards, null);

		assertEquals(4, matrix.getCount());
		assertEquals("the adapter hears of the placed cards, plus its loading card", 5, adapter.getItemCount());
		assertEquals("0,0 1,0 0,2 3,0", at(matrix.get(0)) + " " + at(matrix.get(1)) + " " + at(matrix.get(2)) + " " + at(matrix.get(3)));
		assertNull(at(cards.get(3)));
		assertEquals(4, matrix.getHeight());

		try
		{
			LayoutAlgorithm.apply(matrix, Collections.<Card>emptyList(), Collections.singletonList(card(template(1, 1), 7)));
			fail("an island without a location is refused");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void distillsAParsedTemplateAndShowsAParsedBanner() throws Exception
	{
		CardTemplate parsed = _factory.getOrCreateCardTemplate(_parser.parseCardTemplate(get(P + "/cardTemplate/feature" + SEGMENT)));
		Banner parsedBanner = _factory.getOrCreateBanner(_parser.parseBanner(get(P + "/banner/subscribe" + SEGMENT)));
		parsed.persist();
		parsedBanner.persist();
		_graph.get(ModelObjectCache.class).clearAll();
		// Both as they are read back from the database.
		CardTemplate feature = (CardTemplate) Entity.queryForId(parsed.getId(), "CardTemplate");
		Banner banner = (Banner) Entity.queryForId(parsedBanner.getId(), "Banner");
		assertNotSame(parsed, feature);
		assertEquals(parsed, feature);
		CardMatrix matrix = new CardMatrix(2);
		Dimension screen = new Dimension(1080, 1920);
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.xdpi = 160;
		metrics.density = 1;
		metrics.scaledDensity = 1;
		DistilledCardTemplate distilled = new DistilledCardTemplate();
		final boolean[] completed = { false };
		distilled.distillationComplete.add(new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch(Void data)
			{
				completed[0] = true;
			}
		});
		feature.distill(distilled, 300, 240, 10, 10, 2, metrics, matrix, screen);

		assertTrue(completed[0] && feature.hasDistilled(matrix, screen) && !feature.hasDistilled(new CardMatrix(3), screen));
		// 2x2 cells with the gutters between them; the 1.5 image on top, the fields below it.
		assertEquals("610x490", distilled.width + "x" + distilled.height);
		assertEquals("0,0 610x407", distilled.image.left + "," + distilled.image.top + " " + distilled.image.width + "x" + distilled.image.height);
		assertEquals("407 83", distilled.metadataGroup.top + " " + distilled.metadataGroup.height);
		assertEquals(CardTemplate.GroupAlignment.BOTTOM, distilled.metadataGroup.align);
		assertEquals(20, distilled.metadataGroup.field1.fontSize);
		assertNull(distilled.metadataGroup.field3);

		assertEquals(Banner.TapAction.WEB_LINK, banner.getTapAction());
		assertEquals(Banner.TapAction.NONE, Banner.TapAction.parse("none"));
		assertEquals("Become a member: Members read the rare books vault ()",
				ReplacementTokenParser.parseTokenString("{{title}}: {{ shortAbstract }} ({{nothing}})", banner, RuntimeEnvironment.getApplication()));

		BannerMetrics metricsOfClick = new BannerMetrics();
		metricsOfClick.setMetrics(new CollectionElement(null, banner, 0, 0, null, feature, false));
		assertEquals("navto://article/members-only", metricsOfClick.getData("webLinkUrl"));
		assertEquals(Banner.TapAction.WEB_LINK, metricsOfClick.getData("tapAction"));
	}
}
