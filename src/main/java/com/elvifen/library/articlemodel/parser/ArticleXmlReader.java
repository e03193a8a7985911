package com.elvifen.library.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.elvifen.library.articlemodel.Asset;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.articlemodel.Overlay;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.Tile;
import com.elvifen.library.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xml.sax.SAXException;

/**
 * Reads a downloaded article's XML (its pages) and its overlays XML into an ArticleDescriptor:
 * one Tile per page, laid out one after the other, and the overlays, each attached to the tiles
 * its bounds reach into.
 */
@Singleton
public class ArticleXmlReader {

    @Inject
    public ArticleXmlReader() {
    }

    /**
     * Both streams are closed. Asset URIs resolve against root.
     *
     * @param overlaysXml may be null when the article has no overlays
     * @param skipOverlays true to read the pages only
     */
    public ArticleDescriptor readArticleXml(final Article article, final InputStream articleXml, final InputStream overlaysXml,
                                           final File root, final boolean skipOverlays) throws ArticleReaderException {
        final Uri rootUri = Uri.fromFile(root);
        try {
            final ArticleDescriptor descriptor = ArticleXmlSaxParser.parseArticleXmlToInternalModel(articleXml, rootUri, null);

            List<Overlay> overlays = new ArrayList<Overlay>();
            if (overlaysXml != null && !skipOverlays) {
                final OverlaysXmlSaxParser.OverlaysHandler handler = new OverlaysXmlSaxParser.OverlaysHandler(rootUri, true);
                FolioXmlReader.parse(overlaysXml, handler);
                overlays = handler.overlays;
            }
            buildTiles(descriptor, overlays);
            return descriptor;
        }
        catch (ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article xml of %s", article == null ? null : article.getId());
            throw e;
        }
        catch (Exception e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article xml of %s", article == null ? null : article.getId());
            throw new ArticleReaderException(e);
        }
        finally {
            AbstractXmlSaxParser.close(articleXml);
            AbstractXmlSaxParser.close(overlaysXml);
        }
    }

    /**
     * Makes the descriptor's tiles from its pages and attaches the overlays. Pages follow each
     * other down a vertical article and across a horizontal one; every page is as wide as the
     * article and as high as the article, except in a smooth-scrolling vertical article, where a
     * page keeps its own height.
     */
    static void buildTiles(final ArticleDescriptor descriptor, final List<Overlay> overlays) throws SAXException {
        final boolean isHorizontal = descriptor.layoutPolicy == LayoutType.HORIZONTAL;
        final boolean isSmoothScrolling = descriptor.isSmoothscrolling != null && descriptor.isSmoothscrolling;
        final Dimension articleSize = descriptor.dimensions == null ? Dimension.NULL : descriptor.dimensions;

        final List<Tile> tiles = new ArrayList<Tile>();
        int offset = 0;
        if (descriptor.assets != null) {
            for (final ContentStackAsset page : descriptor.assets) {
                final Dimension pageSize = page.content.size != null && page.content.size.isValid() ? page.content.size : articleSize;
                final int width = articleSize.width;
                final int height = !isHorizontal && isSmoothScrolling ? pageSize.height : articleSize.height;
                final Rect bounds = isHorizontal ? new Rect(offset, 0, offset + width, height) : new Rect(0, offset, width, offset + height);
                offset += isHorizontal ? width : height;

                tiles.add(new Tile(tiles.size(), toAsset(page.content), new Dimension(width, height), bounds,
                        toAsset(page.thumbnail), toAsset(page.scrubber)));
            }
        }

        for (final Overlay overlay : overlays) {
            if (overlay.bounds == null) {
                continue;
            }
            for (final Tile tile : tiles) {
                if (Rect.intersects(tile.bounds, overlay.bounds)) {
                    tile.overlays.add(overlay);
                    overlay.tiles.add(tile);
                }
            }
        }

        descriptor.tiles = tiles;
        descriptor.overlays = overlays;
    }

    private static Asset toAsset(final AssetRendition rendition) {
        return rendition == null ? null : OverlaysXmlSaxParser.createAsset(rendition.type, rendition.uri, rendition.source, rendition.size);
    }
}
