/*
 * Reads an article XML stream with SAX into an ArticleDescriptor. parseArticleXmlToInternalModel
 * builds a namespace-aware parser, feeds the stream to ArticleXmlHandler and then closes the
 * stream. The handler follows the article, content, page and rendition tags with a state machine,
 * and uses BaseHandler's skip depth for other tags under article or content. Each page becomes a
 * ContentStackAsset whose renditions go into content, scrubber or thumbnail slots. Finished pages
 * are appended to the descriptor's asset list in document order.
 */
package com.elvifen.library.articlemodel.parser;

import android.net.Uri;

import com.elvifen.library.MainApplication;
import com.elvifen.library.articlemodel.Dimension;
import com.elvifen.library.articlemodel.LayoutType;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class ArticleXmlSaxParser extends AbstractXmlSaxParser {

  /**
   * Namespace support makes SAX fill localName, which the handler compares against tag names. If
   * the factory rejects any of these features, the parser is still built without that feature.
   */
  private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/namespaces", true);
    }
    catch (SAXException e) {
      // Provision for minimum tolerance
    }

    // Do not resolve external entities
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException e) {
      // Feature not supported by this parser
    }
    catch (ParserConfigurationException e) {
      // Feature not supported by this parser
    }

    return factory.newSAXParser();
  }

  /**
   * Fills the given descriptor, or a new one when it is null, and returns it. Checked parser
   * failures are wrapped in ArticleReaderException, but runtime exceptions from the handler, such
   * as an unknown rendition type, pass through unwrapped. The stream is closed in every case.
   */
  static ArticleDescriptor parseArticleXmlToInternalModel(final InputStream inArticleXml,
      final Uri articleUri, final ArticleDescriptor articleDescriptor) throws ArticleReaderException {
    try {
      final SAXParser parser = instantiateParser();

      final ArticleXmlHandler articleXmlhandler = new ArticleXmlHandler(articleUri, articleDescriptor);
      parser.parse(inArticleXml, articleXmlhandler);
      return articleXmlhandler._articleDescriptor;
    }
    catch (ParserConfigurationException e) {
      throw new ArticleReaderException(e);
    }
    catch (SAXException e) {
      throw new ArticleReaderException(e);
    }
    catch (IOException e) {
      throw new ArticleReaderException(e);
    }
    finally {
      close(inArticleXml);
    }
  }

  private static final class ArticleXmlHandler extends BaseHandler {

    /**
     * Tracks how deep the parse is in recognised tags: article, content, page and rendition move
     * it from WANT_ARTICLE_TAG one step down to INSIDE_RENDITION_TAG, and each matching end tag
     * moves it back one step.
     */
    private enum State {
      WANT_ARTICLE_TAG, INSIDE_ARTICLE_TAG, INSIDE_CONTENT_TAG, INSIDE_PAGE_TAG, INSIDE_RENDITION_TAG
    }

    // Parser input
    private Uri _rootUri = null;
    private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();

    // Internal state
    private State _state = State.WANT_ARTICLE_TAG;
    /**
     * Holds the page being built. It is set when a page tag opens and cleared once that page is
     * added to the descriptor.
     */
    private ContentStackAsset _asset;

    ArticleXmlHandler(final Uri uri, final ArticleDescriptor articleDescriptor) {
      _rootUri = uri;
      if (articleDescriptor == null) {
        _articleDescriptor = new ArticleDescriptor();
      }
      else {
        _articleDescriptor = articleDescriptor;
      }
    }

    private static void parseArticleAttributes(final Attributes attributes,
        final ArticleDescriptor desc) throws SAXException {
      // A version below MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION aborts the whole parse.
      desc.formatVersion = Version.fromString(attributes.getValue("version"));
      if (desc.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
        throw new SAXException("Manifest version is no longer supported.");
      }

      // Only the exact text "true" gives true, and a missing attribute gives false.
      desc.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));

      final String layout = attributes.getValue("layout");
      // Without a layout attribute, the descriptor keeps whatever layoutPolicy it already had.
      if (layout != null) {
        desc.layoutPolicy = LayoutType.fromString(layout);
      }

      // A missing width or height becomes 0.
      desc.dimensions = new Dimension(convertToInt(attributes.getValue("width")),
          convertToInt(attributes.getValue("height")));
    }

    private void parseRenditionAttributes(final Attributes attributes) throws SAXException {
      if (_asset == null) {
        throw new UnsupportedOperationException(
            "Cannot parse <assetRendition> attributes without current asset");
      }

      AssetRendition rendition = new AssetRendition();
      rendition.type = AssetType.fromString(attributes.getValue("type"));

      rendition.source = attributes.getValue("href");
      if (rendition.source == null) {
        throw new SAXException("Missing href attribute for asset rendition");
      }

      rendition.uri = resolveAssetUri(_rootUri, rendition.source);
      rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));
      rendition.size = new Dimension(convertToInt(attributes.getValue("width")),
          convertToInt(attributes.getValue("height")));

      // A rendition with no role or the role "content" fills the content slot, and each slot may
      // be filled once per page. A rendition with any other role is built and then dropped.
      final String role = attributes.getValue("role");
      if (role == null || role.equals("content")) {
        if (_asset.content != null) {
          throw new SAXException("Duplicate content rendition in asset tag");
        }
        _asset.content = rendition;
      }
      else if (role.equals("scrubber")) {
        if (_asset.scrubber != null) {
          throw new SAXException("Duplicate scrubber rendition in asset tag");
        }
        _asset.scrubber = rendition;
      }
      else if (role.equals("thumbnail")) {
        if (_asset.thumbnail != null) {
          throw new SAXException("Duplicate thumbnail rendition in asset tag");
        }
        _asset.thumbnail = rendition;
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elvifen.library.articlemodel.parser.AbstractXmlSaxParser.
     * BaseHandler#onBeginElement(java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    protected void onBeginElement(final String localName, final Attributes attributes)
        throws SAXException {
      switch (_state) {
      case WANT_ARTICLE_TAG:
        // The root must be article, and any other root fails the parse.
        if (!localName.equals("article")) {
          throw new SAXException("Expected article tag");
        }

        parseArticleAttributes(attributes, _articleDescriptor);
        _state = State.INSIDE_ARTICLE_TAG;
        break;
      case INSIDE_ARTICLE_TAG:
        if (localName.equals("content")) {
          _state = State.INSIDE_CONTENT_TAG;
        }
        else {
          // Raises the skip depth, so BaseHandler ignores this element's children and its end tag.
          // For example, with meta containing x inside article, the depth goes 1, 2, 1, 0, and
          // onEndElement sees neither end tag.
          skipTag(localName);
        }

        break;
      case INSIDE_CONTENT_TAG:
        if (localName.equals("page")) {
          _asset = new ContentStackAsset();
          _state = State.INSIDE_PAGE_TAG;
        }
        else {
          skipTag(localName);
        }

        break;
      case INSIDE_PAGE_TAG:
        // A page may contain only rendition elements; anything else fails the parse instead of
        // being skipped.
        if (!localName.equals("rendition")) {
          throw new SAXException("Expected rendition tag");
        }

        parseRenditionAttributes(attributes);
        _state = State.INSIDE_RENDITION_TAG;
        break;
      default:
        break;
      }
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.elvifen.library.articlemodel.parser.AbstractXmlSaxParser.
     * BaseHandler#onEndElement(java.lang.String, java.lang.CharSequence)
     */
    @Override
    protected void onEndElement(final String localName, final CharSequence chars)
        throws SAXException {

      switch (_state) {
      case INSIDE_ARTICLE_TAG:
        _state = State.WANT_ARTICLE_TAG;
        break;
      case INSIDE_CONTENT_TAG:
        _state = State.INSIDE_ARTICLE_TAG;
        break;
      case INSIDE_PAGE_TAG:
        // Rendition end tags arrive in INSIDE_RENDITION_TAG, so the only end tag expected in this
        // state is the page itself.
        if (localName.equals("page")) {
          // A page without a content rendition fails the parse, while scrubber and thumbnail are
          // optional.
          if (_asset == null || _asset.content == null) {
            throw new SAXException("Missing content asset rendition in asset");
          }

          // The list is created on the first finished page, so an article with no pages leaves
          // assets unchanged.
          if (_articleDescriptor.assets == null) {
            _articleDescriptor.assets = new ArrayList<ContentStackAsset>();
          }

          _articleDescriptor.assets.add(_asset);
          _asset = null;
          _state = State.INSIDE_CONTENT_TAG;
        }

        break;
      case INSIDE_RENDITION_TAG:
        _state = State.INSIDE_PAGE_TAG;
        break;
      default:
        break;
      }
    }
  }
}
