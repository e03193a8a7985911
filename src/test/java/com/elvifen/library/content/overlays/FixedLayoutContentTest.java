package com.elvifen.library.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.PlaySlideshowOverlayAction;
import com.elvifen.library.articlemodel.ScrollableFrameOverlay;
import com.elvifen.library.articlemodel.parser.ArticleXmlReader;
import com.elvifen.library.collectionview.CollectionActivity;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.CollectionFragment;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.content.AbstractRenderer;
import com.elvifen.library.content.RendererFactory;
import com.elvifen.library.content.ScrollView2D;
import com.elvifen.library.content.overlays.binding.IOverlayActionTarget;
import com.elvifen.library.image.RefCountedBitmap;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.factories.ViewFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import dagger.ObjectGraph;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A fixed-layout article read from its XML the way a download reads it, then its content built by
 * the app's factories: overlays laid out in the article's scroll view at the article's scale, a
 * multi-state overlay stepped by a slideshow, an image sequence stepped frame by frame, and a PDF
 * page rendered with its links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContentTestApplication.class)
public class FixedLayoutContentTest
{
	private static final String ARTICLE = "<article version='2.0' layout='vertical' width='768' height='1024'><content>"
			+ "<page><rendition type='raster' href='page1.jpg'/></page></content></article>";

	private static final String OVERLAYS = "<overlays>"
			+ "<overlay type='image' id='photo' x='100' y='200' width='200' height='100'><asset href='photo.png' width='200' height='100'/></overlay>"
			+ "<overlay type='container' id='show' x='0' y='400' width='300' height='200' defaultState='one'>"
			+ "<state id='one'/><state id='two'/><state id='three'/></overlay>"
			+ "<overlay type='scrollable frame' id='frame' x='0' y='700' width='200' height='100'>"
			+ "<overlay type='image' id='left' x='0' y='0' width='100' height='100'><asset href='l.png'/></overlay>"
			+ "<overlay type='image' id='right' x='250' y='0' width='100' height='100'><asset href='r.png'/></overlay></overlay>"
			+ "<overlay type='360' id='spin' x='400' y='400' width='100' height='100' framesPerSecond='10' circularViewEnabled='false'>"
			+ "<asset href='s1.png'/><asset href='s2.png'/><asset href='s3.png'/></overlay>"
			+ "</overlays>";

	@Rule public TemporaryFolder _folder = new TemporaryFolder();

	private CollectionContext _collectionContext;
	private DynamicContentContext _contentContext;
	private ArticleDescriptor _article;
	private OverlayFactory _overlayFactory;
	private RendererFactory _rendererFactory;
	private ViewFactory _viewFactory;
	private final Map<Overlay, Object> _store = new HashMap<>();
	private final IOverlayDataStore _dataStore = new IOverlayDataStore()
	{
		@Override
		public void storeDataForOverlay(Overlay overlay, Object data)
		{
			_store.put(overlay, data);
		}

		@Override
		public Object retrieveDataForOverlay(Overlay overlay)
		{
			return _store.get(overlay);
		}
	};

	@Before
	public void readArticle() throws Exception
	{
		_article = new ArticleXmlReader().readArticleXml(null, stream(ARTICLE), stream(OVERLAYS), _folder.getRoot(), false);
		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		_rendererFactory = graph.get(RendererFactory.class);
		_viewFactory = graph.get(ViewFactory.class);
		_collectionContext = collectionContext();
		_contentContext = new DynamicContentContext(null, new Article(_article), new ArrayList<SharedResource>());
		// The overlay factory is not a root of the graph; a scrollable frame gets it injected.
		_overlayFactory = new ScrollableFrameOverlayView(_collectionContext, _contentContext,
				(ScrollableFrameOverlay) overlay("frame"), 1f, graph.get(SignalFactory.class))._overlayFactory;
	}

	@Test
	public void laysOutImageMultiStateAndScrollableFrameOverlaysAtTheArticleScale()
	{
		ScrollView2D scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
		scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.VERTICAL_ONLY, 768, 1, 1024, 1, true);
		Map<String, IOverlayView> views = new HashMap<>();
		for (Overlay overlay : _article.tiles.get(0).overlays)
		{
			IOverlayView view = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, 0.5f, _dataStore);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
			params.leftMargin = overlay.bounds.left;
			params.topMargin = overlay.bounds.top;
			scrollView.addView(view.getView(), params);
			view.getLifecycleDelegate().onInView();
			views.put(overlay.id, view);
		}
		scrollView.setScalingFactor(0.5f, 0.5f, new Rect(0, 0, 384, 512), true);
		scrollView.measure(View.MeasureSpec.makeMeasureSpec(384, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(512, View.MeasureSpec.EXACTLY));
		scrollView.layout(0, 0, 384, 512);

		assertEquals(new Rect(50, 100, 150, 150), frameOf(views.get("photo").getView()));
		assertEquals(new Rect(0, 200, 150, 300), frameOf(views.get("show").getView()));
		assertEquals(new Rect(0, 350, 100, 400), frameOf(views.get("frame").getView()));
		assertEquals("one", ((MultiStateOverlayView) views.get("show")).getCurrentStateId());

		// The frame's own scroll view holds its cells, 350 wide in frame-wide chunks: scrolled to its
		// end, the viewport reaches into the second chunk.
		ScrollView2D frame = (ScrollView2D) views.get("frame").getView();
		assertEquals(2, frame.getContentView().getChildCount());
		assertEquals(0, frame.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
		frame.scrollToScaledPosition(350, 0, false, true);
		assertEquals(1, frame.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
		assertEquals(0, frame.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
	}

	@Test
	public void slideshowStepsThroughTheStatesAndStopsAtTheEnd()
	{
		MultiStateOverlayView show = (MultiStateOverlayView) _overlayFactory.contentForOverlay(_collectionContext, _contentContext,
				overlay("show"), 1f, _dataStore);
		show.getLifecycleDelegate().onInView();
		PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
		play.delayInMs = 1000;
		play.stopAtEnd = true;
		final boolean[] done = { false };
		show.executeAction(play, new IOverlayActionTarget.ExecutionDelegate()
		{
			@Override
			public void done()
			{
				done[0] = true;
			}

			@Override
			public void cancel()
			{
			}
		}, null);

		ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
		assertEquals("one", show.getCurrentStateId());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals("two", show.getCurrentStateId());
		assertEquals("two", _store.get(overlay("show")));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("three", show.getCurrentStateId());
		assertTrue(done[0]);
		assertFalse(show.isSlideshowPlaying());
	}

	@Test
	public void imageSequenceStepsFramesAndPlaysOnePass()
	{
		ImageSequenceOverlayView spin = (ImageSequenceOverlayView) _overlayFactory.contentForOverlay(_collectionContext, _contentContext,
				overlay("spin"), 1f, _dataStore);
		assertEquals(3, spin.getFrameCount());
		assertTrue(spin.stepFrame(true));
		assertTrue(spin.stepFrame(true));
		// Not circular: no step past the last frame.
		assertFalse(spin.stepFrame(true));
		assertEquals(2, spin.getCurrentFrame());

		// Playing from the last frame starts over and runs one pass at ten frames a second.
		spin.play();
		assertEquals(0, spin.getCurrentFrame());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(1, spin.getCurrentFrame());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(2, spin.getCurrentFrame());
		assertFalse(spin.isPlaying());
	}

	@Test
	public void rendersAPdfPageAtTheAnchorScaleAndReadsItsLinks() throws Exception
	{
		File pdf = _folder.newFile("pages.pdf");
		FileOutputStream out = new FileOutputStream(pdf);
		out.write(twoPagePdf().getBytes(StandardCharsets.ISO_8859_1));
		out.close();
		final PdfAsset asset = new PdfAsset(Uri.fromFile(pdf), "pages.pdf#1", 1, new Dimension(200, 100));
		final AbstractRenderer renderer = _rendererFactory.rendererForPdfAsset(asset, false, null);
		renderer.setScalingFactor(2f, 2f);

		RefCountedBitmap bitmap = Executors.newSingleThreadExecutor().submit(new Callable<RefCountedBitmap>()
		{
			@Override
			public RefCountedBitmap call() throws Exception
			{
				return renderer.render();
			}
		}).get(30, TimeUnit.SECONDS);

		assertNotNull(bitmap);
		assertEquals(400, bitmap.getBitmap().getWidth());
		assertEquals(200, bitmap.getBitmap().getHeight());
		assertEquals(2, asset.hyperLinks.length);
		LinkInfo web = asset.hyperLinks[0];
		assertEquals("https://example.org/", ((LinkInfoExternal) web).url);
		// PDF space runs up from the bottom left; link rects run down from the top left.
		assertEquals(10f, web.rect.top, 0f);
		assertEquals(40f, web.rect.bottom, 0f);
		assertEquals(1, ((LinkInfoInternal) asset.hyperLinks[1]).pageNumber);
	}

	private Overlay overlay(String id)
	{
		for (Overlay overlay : _article.overlays)
		{
			if (overlay.id.equals(id))
			{
				return overlay;
			}
		}
		throw new AssertionError("no overlay " + id);
	}

	private static Rect frameOf(View view)
	{
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/**
	 * A collection context holding only what overlay content asks of it: the activity and the
	 * fragment. It is made without its constructor, which would open a whole collection (chunks,
	 * scroll positions, downloads); overlays get no binding service from it.
	 */
	private static CollectionContext collectionContext() throws Exception
	{
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		CollectionContext context = (CollectionContext) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(CollectionContext.class);
		set(context, "_activity", Robolectric.buildActivity(CollectionActivity.class).get());
		set(context, "_fragment", new CollectionFragment());
		return context;
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		Field field = CollectionContext.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static String twoPagePdf()
	{
		return "%PDF-1.4\n"
				+ "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
				+ "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 100] >> endobj\n"
				+ "3 0 obj << /Type /Page /Parent 2 0 R /Annots [5 0 R 6 0 R] >> endobj\n"
				+ "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
				+ "5 0 obj << /Type /Annot /Subtype /Link /Rect [10 60 50 90] /A << /S /URI /URI (https://example.org/) >> >> endobj\n"
				+ "6 0 obj << /Type /Annot /Subtype /Link /Rect [100 10 150 30] /Dest [4 0 R /Fit] >> endobj\n"
				+ "trailer << /Root 1 0 R /Size 7 >>\n%%EOF\n";
	}

	private static ByteArrayInputStream stream(String xml)
	{
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}
}
