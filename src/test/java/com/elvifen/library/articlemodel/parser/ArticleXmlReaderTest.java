/*
 * Builds article and overlays XML in strings, feeds them as UTF-8 streams to ArticleXmlReader and
 * FolioXmlReader, and checks the tiles and overlays they return: tile bounds, PDF page indices,
 * thumbnails, multi-state children, click bindings and a scrollable frame's chunk grid. An unknown
 * overlay type and an article of version 1.6 must be refused with ArticleReaderException. The
 * manifest parser runs on its own daemon thread under a 10-second limit, so a parser that never
 * returns fails the test instead of hanging it.
 */
package com.elvifen.library.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.elvifen.library.articlemodel.ButtonOverlay;
import com.elvifen.library.articlemodel.ChangeStateOverlayAction;
import com.elvifen.library.articlemodel.ImageOverlay;
import com.elvifen.library.articlemodel.MultiStateOverlay;
import com.elvifen.library.articlemodel.OnEventOverlayBinding;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.ScalingBehavior;
import com.elvifen.library.articlemodel.ScrollableFrameOverlay;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A downloaded article's XML and overlays XML read into tiles and overlays, as the download operation reads them; an empty manifest.json is refused. */
@RunWith(RobolectricTestRunner.class)
public class ArticleXmlReaderTest
{
	/**
	 * Asset hrefs are resolved against this root; only paths are compared, so the directory need
	 * not exist.
	 */
	private static final File ROOT = new File("/data/article");

	/**
	 * Two vertical 768 by 1024 pages: the first has a content PDF rendition and a thumbnail, the
	 * second a PDF rendition only.
	 */
	private static final String ARTICLE = "<article version='2.0' layout='vertical' width='768' height='1024'><content>"
			+ "<page><rendition type='pdf' href='pages.pdf#1' role='content'/><rendition type='raster' href='t1.jpg' role='thumbnail'/></page>"
			+ "<page><rendition type='pdf' href='pages.pdf#2'/></page>"
			+ "</content></article>";

	/**
	 * Four top-level overlays, whose order the tests rely on when indexing article.overlays:
	 * image, container with two states and an unknown element, button, scrollable frame.
	 */
	private static final String OVERLAYS = "<overlays>"
			// Crosses the page break, so it belongs to both tiles.
			+ "<overlay type='image' id='photo' x='10' y='1000' width='100' height='100' scalingBehavior='isomorphic'>"
			+ "<asset href='img/photo.png' width='200' height='200'/></overlay>"
			+ "<overlay type='container' id='tabs' x='0' y='1200' width='300' height='200' defaultState='two'>"
			+ "<overlay type='image' id='first' x='0' y='0' width='300' height='200'><asset href='1.png'/></overlay>"
			+ "<overlay type='image' id='second' x='0' y='0' width='300' height='200'><asset href='2.png'/></overlay>"
			+ "<state id='one'><child id='first'/></state><state id='two'><child id='second'/></state>"
			+ "<unknownElement><overlay type='image' id='ignored'/></unknownElement>"
			+ "</overlay>"
			+ "<overlay type='button' id='next' x='0' y='1500' width='50' height='50'>"
			+ "<asset href='btn.png'/><asset href='btn-down.png' role='down'/>"
			+ "<onclick target='next'><sequence><changeState target='tabs' state='one'/></sequence></onclick></overlay>"
			+ "<overlay type='scrollable frame' id='frame' x='0' y='100' width='100' height='100'>"
			+ "<overlay type='image' id='wide' x='150' y='0' width='100' height='100'><asset href='w.png'/></overlay></overlay>"
			+ "</overlays>";

	@Test
	public void readsPagesIntoTilesAndAttachesOverlaysWhereTheyFall() throws Exception
	{
		ArticleDescriptor article = new ArticleXmlReader().readArticleXml(null, stream(ARTICLE), stream(OVERLAYS), ROOT, false);

		assertEquals(2, article.tiles.size());
		Tile first = article.tiles.get(0);
		Tile second = article.tiles.get(1);
		// Vertical layout stacks tiles: the second begins at the first's height, 1024, and ends at
		// 2048.
		assertEquals(new Rect(0, 1024, 768, 2048), second.bounds);
		// The href's fragment becomes the page index and the part before it the source:
		// pages.pdf#2 gives pages.pdf and 2.
		assertEquals(2, ((PdfAsset) second.content).pageIndex);
		assertEquals("pages.pdf", second.content.source);
		assertEquals("t1.jpg", first.browseThumbnail.source);
		// The second page has no thumbnail rendition, so its browse thumbnail stays null.
		assertNull(second.browseThumbnail);

		ImageOverlay photo = (ImageOverlay) article.overlays.get(0);
		assertEquals(ScalingBehavior.ISOMORPHIC, photo.scalingBehavior);
		assertEquals(new File(ROOT, "img/photo.png").getPath(), photo.asset.uri.getPath());
		// The photo spans y 1000 to 1100, across the boundary at 1024, so both tiles list it and
		// it lists both tiles.
		assertTrue(first.overlays.contains(photo) && second.overlays.contains(photo));
		assertEquals(2, photo.tiles.size());

		MultiStateOverlay tabs = (MultiStateOverlay) article.overlays.get(1);
		assertEquals(2, tabs.states.size());
		// defaultState='two' must resolve to the very State object held in the states map.
		assertSame(tabs.states.get("two"), tabs.defaultState);
		assertEquals("first", tabs.states.get("one").children.get(0).id);
		assertEquals(1, tabs.states.get("one").children.size());

		ButtonOverlay next = (ButtonOverlay) article.overlays.get(2);
		// The asset with role='down' becomes the button's down asset.
		assertEquals("btn-down.png", next.downAsset.source);
		OnEventOverlayBinding click = (OnEventOverlayBinding) next.bindings.get(0);
		assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
		// The onclick's sequence becomes an OverlayActionGroup whose first action is the
		// changeState.
		ChangeStateOverlayAction change = (ChangeStateOverlayAction) ((com.elvifen.library.articlemodel.OverlayActionGroup) click.action).actions.get(0);
		assertEquals("tabs", change.target);
		assertEquals("one", change.state);

		// The frame scrolls sideways over two frame-sized chunks; the wide child lies in the second.
		ScrollableFrameOverlay frame = (ScrollableFrameOverlay) article.overlays.get(3);
		assertTrue(frame.allowHorizontalScroll);
		// The wide child ends at x 150 + 100 = 250, so the scrollable content is 250 by 100.
		assertEquals(new Rect(0, 0, 250, 100), frame.scrollableBounds);
		// With 100-wide chunks, 250 of content needs three columns; the first, x 0 to 100, holds
		// no child, and the child starting at x 150 falls in the second.
		assertEquals(3, frame.overlayChunkGrid.length);
		assertEquals(0, frame.overlayChunkGrid[0][0].length);
		assertEquals("wide", frame.overlayChunkGrid[1][0][0].id);
	}

	@Test
	public void rejectsUnknownOverlaysAndTooOldArticles() throws Exception
	{
		expectReaderError("<overlays><overlay type='hologram' id='h'/></overlays>", ARTICLE);
		// The same overlays that read above are refused here only because of the older version.
		expectReaderError(OVERLAYS, ARTICLE.replace("version='2.0'", "version='1.6'"));
	}

	@Test
	public void readsALegacyFolioWithItsOverlays() throws Exception
	{
		// A horizontal legacy folio of 1024 by 768 pages with the overlays inside it; the photo
		// moved to x 1000, y 0 spans x 1000 to 1100, across the page boundary at 1024.
		String folio = "<folio version='1.0' width='1024' height='768' layout='horizontal'><content>"
				+ "<page><rendition type='raster' href='p1.jpg'/></page><page><rendition type='raster' href='p2.jpg'/></page></content>"
				+ OVERLAYS.replace("y='1000'", "y='0'").replace("x='10'", "x='1000'") + "</folio>";

		ArticleDescriptor article = new FolioXmlReader().readArticleFolioXml(stream(folio), ROOT, false);

		// Horizontal layout places the second tile to the right of the first.
		assertEquals(new Rect(1024, 0, 2048, 768), article.tiles.get(1).bounds);
		assertEquals(4, article.overlays.size());
		assertEquals(2, article.overlays.get(0).tiles.size());
	}

	@Test
	public void refusesAnEmptyManifestJsonInsteadOfReadingOnForever() throws Exception
	{
		final ManifestJsonParser parser = new ManifestJsonParser();
		parser._jsonFactory = new JsonFactory();
		// Wrapping parse in a FutureTask turns its exception into the cause of an
		// ExecutionException from get.
		FutureTask<ManifestJsonDescriptor> parse = new FutureTask<>(() -> parser.parse(stream("")));
		Thread reader = new Thread(parse);
		// A daemon thread left stuck in parse does not keep the JVM alive after the test ends.
		reader.setDaemon(true);
		reader.start();
		try
		{
			// A TimeoutException after 10 s leaves the method and fails the test; a normal return
			// reaches fail.
			parse.get(10, TimeUnit.SECONDS);
			fail("read an empty manifest.json");
		}
		catch (ExecutionException expected)
		{
			// Empty input must end in an IOException.
			assertTrue(expected.getCause() instanceof IOException);
		}
	}

	private static void expectReaderError(String overlays, String articleXml)
	{
		try
		{
			new ArticleXmlReader().readArticleXml(null, stream(articleXml), stream(overlays), ROOT, false);
			// fail throws an AssertionError, which the catch below does not take, so a document
			// that reads without error fails the test.
			fail("read a document it should refuse");
		}
		catch (ArticleReaderException expected)
		{
		}
	}

	private static InputStream stream(String xml)
	{
		// Bytes are encoded as UTF-8 to match what the readers are given on a device; a
		// ByteArrayInputStream holds nothing that needs closing.
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}
}
