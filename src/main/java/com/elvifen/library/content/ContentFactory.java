/*
 * Builds the CrossfadeView that shows a collection tile, and the HtmlAssetView for HTML content.
 * contentForTile checks the tile's content type: a raster asset gets a foreground image over an
 * optional thumbnail background. A PDF asset gets a background, a foreground and a viewport layer,
 * each scaled by a factor taken from the article and tile sizes. Renderers come from the injected
 * RendererFactory, and the SignalFactory is passed to every view it creates.
 */
package com.elvifen.library.content;

import android.graphics.Rect;
import android.net.Uri;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.PdfAsset;
import com.elvifen.library.articlemodel.RasterAsset;
import com.elvifen.library.collectionview.CollectionContext;
import com.elvifen.library.collectionview.DynamicContentContext;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Tile;
import com.elvifen.library.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {
  @Inject
  RendererFactory _rendererFactory;
  @Inject SignalFactory _signalFactory;

  @Inject
  public ContentFactory() {
  }

  /**
   * Uses sub-page index 0 and a null region, so a PDF tile renders its whole page.
   */
  public CrossfadeView contentForTile(CollectionContext context, Article article, Tile tile, float anchorScale) {
    return contentForTile(context, article, tile, 0, null, anchorScale);
  }

  public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile,
                            int subPageIndex, Rect subPageRegion, float anchorScale) {
    CrossfadeView contentView = null;

    // Returns null when the tile is null or when its content is neither a RasterAsset nor a
    // PdfAsset.
    if (tile != null) {

      RasterAsset browseThumbnailAsset = null;
      // A browse thumbnail of any other asset type is ignored and leaves the tile without a
      // thumbnail background.
      if (tile.browseThumbnail instanceof RasterAsset) {
        browseThumbnailAsset = (RasterAsset) tile.browseThumbnail;
      }

      if (tile.content instanceof RasterAsset) {
        RasterAsset contentAsset = (RasterAsset) tile.content;
        contentView = contentForRasterAsset(collectionContext, contentAsset, browseThumbnailAsset, anchorScale);
      } else if (tile.content instanceof PdfAsset) {
        contentView = contentForPdfAsset(collectionContext, article, tile, browseThumbnailAsset, subPageRegion, anchorScale);
      }
    }

    return contentView;
  }

  /**
   * The raster layers render at a scale adjuster of 1.0. The CrossfadeView gets a null third
   * layer, so raster tiles have no viewport layer.
   */
  private CrossfadeView contentForRasterAsset(CollectionContext collectionContext, RasterAsset asset, RasterAsset browseThumbnail, float anchorScale) {
    AssetView backgroundImage = null;
    if (browseThumbnail != null) {
      backgroundImage = new AssetView(collectionContext, browseThumbnail, _rendererFactory.rendererForAsset(browseThumbnail),
          LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, 1.0f, _signalFactory);
    }

    AssetView foregroundImage = new AssetView(collectionContext, asset, _rendererFactory.rendererForAsset(asset),
        LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, 1.0f, _signalFactory);

    CrossfadeView tileView = new CrossfadeView(collectionContext.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, backgroundImage, foregroundImage, null, _signalFactory,
        -1);

    return tileView;
  }

  private CrossfadeView contentForPdfAsset(CollectionContext collectionContext, Article article, Tile tile, RasterAsset browseThumbnail, Rect subPageRegion, float anchorScale) {
    PdfAsset asset = (PdfAsset) tile.content;

    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s",
        asset.uri, browseThumbnail == null ? null : browseThumbnail.uri, subPageRegion);

    Dimension articleDimensions = article.getDimensions();
    float scalingFactorAdjuster;

    // Fit-to-screen articles scale by the tile's on-screen width over its native width. For
    // example, bounds 512 wide and dimensions 1024 wide give 0.5. Otherwise the article width is
    // used instead, so an article 768 wide gives 0.75. The float cast keeps the division from
    // truncating to 0.
    if (article.isFitToScreen()) {
      scalingFactorAdjuster = (float) tile.bounds.width() / tile.dimensions.width;
    } else {
      scalingFactorAdjuster = (float) articleDimensions.width / tile.dimensions.width;
    }

    // A zero bounds width or zero article width gives 0, which would collapse every layer, so it
    // falls back to 1.0 and logs a warning.
    if (scalingFactorAdjuster == 0) {
      scalingFactorAdjuster = 1.0f;
      DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s",
          asset.uri);
    }

    AssetView backgroundImage;
    // The background is chosen in this order: with a sub-page region, the PDF region itself (for
    // example, adjuster 0.75 becomes 0.09375); else the browse thumbnail at the full adjuster;
    // else no background.
    if (subPageRegion != null) {
      // Sub-page backgrounds render at a lower resolution (dividing by 8).
      backgroundImage = new AssetView(collectionContext, asset, _rendererFactory.rendererForPdfAsset(asset, false, subPageRegion),
          LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, scalingFactorAdjuster / 8, _signalFactory);
    } else if (browseThumbnail != null) {
      backgroundImage = new AssetView(collectionContext, browseThumbnail, _rendererFactory.rendererForAsset(browseThumbnail),
          LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, scalingFactorAdjuster, _signalFactory);
    } else {
      backgroundImage = null;
    }

    AssetView foregroundImage;

    // The non-fit case casts the renderer to PdfAssetRenderer. rendererForPdfAsset must return
    // that type for these arguments, or a ClassCastException is thrown.
    if (article.isFitToScreen()) {
      foregroundImage = new AssetView(collectionContext, asset, _rendererFactory.rendererForPdfAsset(asset, false, subPageRegion),
          LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, scalingFactorAdjuster, _signalFactory);
    } else {
      foregroundImage = new PdfAssetView(collectionContext, asset, (PdfAssetRenderer) _rendererFactory.rendererForPdfAsset(asset, false, subPageRegion),
          LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, scalingFactorAdjuster, _signalFactory);
    }

    // This renderer is requested with true, unlike the other two PDF renderers, and loads at
    // TILE_VIEWPORT priority. It is passed to CrossfadeView as the third layer.
    AssetView scaledForegroundImage =
        new AssetView(collectionContext, asset, _rendererFactory.rendererForPdfAsset(asset, true, subPageRegion),
            LoadPriority.ContentType.TILE_VIEWPORT, anchorScale, scalingFactorAdjuster, _signalFactory);

    CrossfadeView tileView = new CrossfadeView(collectionContext.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, backgroundImage, foregroundImage, scaledForegroundImage,
        _signalFactory, -1);

    return tileView;
  }

  /**
   * getAndResetNamedAnchor consumes the pending anchor, so only the first view built after an
   * anchor is set receives it.
   */
  public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext,
                                            DynamicContentContext contentContext,
                                            Uri uri,
                                            boolean isMigrated) {
    DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
    return new HtmlAssetView(collectionContext, contentContext, uri,
        LoadPriority.ContentType.TILE_FOREGROUND,
        contentContext.getDynamicContent().getAndResetNamedAnchor(),
        _signalFactory, isMigrated);
  }
}
