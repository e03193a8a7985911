/*
 * Parses a legacy Folio.xml in one SAX pass. FolioHandler reads the folio attributes and the page
 * renditions into an ArticleDescriptor, and forwards the overlays subtree, element by element, to
 * an OverlaysHandler. readArticleFolioXml then passes both results to ArticleXmlReader.buildTiles,
 * which lays out the tiles and attaches each overlay to the tiles it reaches into. parse is the
 * SAX entry point shared with ArticleXmlReader's overlays stream.
 */
package com.elvifen.library.articlemodel.parser;

import android.net.Uri;

import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.utils.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a legacy article's Folio.xml, which holds the pages and the overlays in one document:
 * <pre>
 * &lt;folio version="" width="" height="" layout="vertical|horizontal" smoothScrolling=""&gt;
 *   &lt;content&gt;&lt;page&gt;&lt;rendition type href width height role/&gt;&lt;/page&gt;&lt;/content&gt;
 *   &lt;overlays&gt;...as in an overlays XML...&lt;/overlays&gt;
 * &lt;/folio&gt;
 * </pre>
 * Legacy documents predate the format version check of the newer article XML, so any version is
 * read.
 */
@Singleton
public class FolioXmlReader {

    @Inject
    public FolioXmlReader() {
    }

    /**
     * The stream is closed. Asset URIs resolve against root.
     *
     * @param skipOverlays true to read the pages only
     */
    public ArticleDescriptor readArticleFolioXml(final InputStream folioXml, final File root, final boolean skipOverlays)
            throws ArticleReaderException {
        try {
            final FolioHandler handler = new FolioHandler(Uri.fromFile(root), skipOverlays);
            parse(folioXml, handler);
            // buildTiles runs only after the whole document is read, because overlays are matched
            // to tiles by intersecting their bounds. With skipOverlays the overlays handler never
            // receives an event, so it passes an empty list and no tile gets overlays.
            ArticleXmlReader.buildTiles(handler._descriptor, handler._overlaysHandler.overlays);
            return handler._descriptor;
        }
        catch (Exception e) {
            // Every failure is logged and rethrown as ArticleReaderException, so callers handle a
            // single exception type whether the cause is malformed XML, a missing attribute or an
            // I/O error.
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read Folio.xml");
            throw new ArticleReaderException(e);
        }
        finally {
            // Runs on success and on failure alike, so the caller never has to close the stream.
            AbstractXmlSaxParser.close(folioXml);
        }
    }

    /**
     * Parses with namespaces on (the handlers match local names) and external entities off.
     */
    static void parse(final InputStream in, final DefaultHandler handler)
            throws ParserConfigurationException, SAXException, IOException {
        // A new factory and parser are made on every call, so the singleton readers hold no parser
        // state between parses.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e) {
            // Feature not supported by this parser
        }
        final SAXParser parser = factory.newSAXParser();
        parser.parse(in, handler);
    }

    /**
     * Holds the state of one Folio.xml parse. Page and rendition elements build ContentStackAssets
     * here, while the overlays subtree is routed past the base handler straight to
     * _overlaysHandler.
     */
    private static final class FolioHandler extends AbstractXmlSaxParser.BaseHandler {

        private final Uri _rootUri;
        private final boolean _skipOverlays;
        private final ArticleDescriptor _descriptor = new ArticleDescriptor();
        /**
         * Built even when overlays are skipped, so readArticleFolioXml can always read its
         * overlays list. isRootRequired is false because this handler feeds it the <overlays>
         * start itself, which sets its root flag.
         */
        private final OverlaysXmlSaxParser.OverlaysHandler _overlaysHandler;
        /** Depth inside the overlays element, whose element events go to _overlaysHandler. */
        private int _overlaysDepth = 0;
        private boolean _isInsideFolio = false;
        private boolean _isInsideContent = false;
        private ContentStackAsset _page = null;

        FolioHandler(final Uri rootUri, final boolean skipOverlays) {
            _rootUri = rootUri;
            _skipOverlays = skipOverlays;
            _overlaysHandler = new OverlaysXmlSaxParser.OverlaysHandler(rootUri, false);
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
            // Once inside <overlays>, each start raises the depth and goes to the overlays
            // handler. For <overlays><overlay/></overlays>, the depth goes 1, then 2 on <overlay>,
            // back to 1 at its end, and to 0 at </overlays>; only after that do events reach super
            // again.
            if (_overlaysDepth > 0) {
                _overlaysDepth++;
                _overlaysHandler.startElement(uri, localName, qName, attributes);
            }
            else {
                super.startElement(uri, localName, qName, attributes);
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            // The decrement comes before the forward, so the closing </overlays> (depth 1 to 0)
            // still reaches the overlays handler and the next element goes back to this handler.
            if (_overlaysDepth > 0) {
                _overlaysDepth--;
                _overlaysHandler.endElement(uri, localName, qName);
            }
            else {
                super.endElement(uri, localName, qName);
            }
        }

        @Override
        protected void onBeginElement(final String localName, final Attributes attributes) throws SAXException {
            // The first element must be <folio>; any other root fails the whole read.
            if (!_isInsideFolio) {
                if (!localName.equals("folio")) {
                    throw new SAXException("Expected folio tag");
                }
                _isInsideFolio = true;
                // A missing or unreadable version yields null, since legacy documents are read
                // whatever their version.
                _descriptor.formatVersion = safeParseVersion(attributes.getValue("version"), null);
                _descriptor.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));
                final String layout = attributes.getValue("layout");
                // A folio without a layout attribute is treated as vertical, which buildTiles
                // stacks downward.
                _descriptor.layoutPolicy = layout == null ? LayoutType.VERTICAL : LayoutType.fromString(layout);
                _descriptor.dimensions = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
            }
            else if (localName.equals("overlays") && !_isInsideContent && !_skipOverlays) {
                // From here the overlays subtree, this element's end included, goes to the overlays
                // handler.
                _overlaysDepth = 1;
                // This element arrived through onBeginElement before the depth counter took over,
                // so startDocument and its start event are forwarded by hand here.
                _overlaysHandler.startDocument();
                _overlaysHandler.startElement("", localName, localName, attributes);
            }
            else if (localName.equals("content") && !_isInsideContent) {
                _isInsideContent = true;
            }
            else if (localName.equals("page") && _isInsideContent && _page == null) {
                _page = new ContentStackAsset();
            }
            else if (localName.equals("rendition") && _page != null) {
                // Renditions are only read inside an open page; one outside a page is skipped.
                addRendition(attributes);
                skipTag(localName);
            }
            else {
                skipTag(localName);
            }
        }

        @Override
        protected void onEndElement(final String localName, final CharSequence chars) throws SAXException {
            // A page is kept only once it has a content rendition, so every entry in assets has
            // non-null content, which buildTiles reads.
            if (localName.equals("page") && _page != null) {
                if (_page.content == null) {
                    throw new SAXException("Missing content asset rendition in asset");
                }
                // The list is made lazily, so a folio without pages leaves assets null; buildTiles
                // then makes no tiles.
                if (_descriptor.assets == null) {
                    _descriptor.assets = new ArrayList<ContentStackAsset>();
                }
                _descriptor.assets.add(_page);
                _page = null;
            }
            else if (localName.equals("content")) {
                _isInsideContent = false;
            }
        }

        /**
         * Builds one rendition from the attributes and stores it in the open page. The role picks
         * the slot: a missing role or "content" is the content, and "scrubber" and "thumbnail"
         * name their slots. Any other role is dropped, and a later rendition with the same role
         * replaces the earlier one.
         */
        private void addRendition(final Attributes attributes) throws SAXException {
            final AssetRendition rendition = new AssetRendition();
            rendition.type = AssetType.fromString(attributes.getValue("type"));
            rendition.source = attributes.getValue("href");
            // href is required because it is both the stored source and the path resolved against
            // the root URI.
            if (rendition.source == null) {
                throw new SAXException("Missing href attribute for asset rendition");
            }
            rendition.uri = resolveAssetUri(_rootUri, rendition.source);
            rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));
            rendition.size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));

            final String role = attributes.getValue("role");
            if (role == null || role.equals("content")) {
                _page.content = rendition;
            }
            else if (role.equals("scrubber")) {
                _page.scrubber = rendition;
            }
            else if (role.equals("thumbnail")) {
                _page.thumbnail = rendition;
            }
        }
    }
}
