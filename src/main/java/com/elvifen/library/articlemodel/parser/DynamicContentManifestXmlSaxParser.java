/*
 * Reads an XML manifest stream into a DynamicContentManifestDescriptor using SAX.
 * parseManifestToInternalModel builds a namespace-aware parser with external entity loading turned
 * off, feeds the stream to a ManifestHandler and returns the descriptor that handler filled. Any
 * configuration, SAX or I/O failure comes back as ArticleReaderException, and the stream is closed
 * either way. The handler is a small state machine: the root must be manifest, whose attributes
 * give the format version, target viewer version and modification date. Under the root, index and
 * overlays contribute hrefs and each resource inside resources becomes a Resource entry, while
 * other elements there go to skipTag.
 */
package com.elvifen.library.articlemodel.parser;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;
import com.elvifen.library.model.vo.Resource;
import com.elvifen.library.utils.BaseXmlParser;
import com.elvifen.library.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser
{
    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException
    {
        // The factory is built fresh on every parse, so the feature settings below apply to each
        // parser this class creates.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            // A SAXException from an unrecognised or unsupported feature is swallowed, so the
            // factory keeps its default and parser creation continues.
            factory.setFeature( "http://xml.org/sax/features/namespaces", true );
        }
        catch( SAXException e ) { }
        //	Do not resolve external entities.
        try
        {
            // Both entity features share one try, so if the general-entities call throws, the
            // parameter-entities call is never attempted and the factory keeps its default for it.
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch( SAXException e ) { }
        catch( ParserConfigurationException e ) { }
        return factory.newSAXParser();
    }

    /**
     * Parses the whole stream in one call and returns the handler's descriptor, filled as elements
     * arrived. The finally block closes the stream on success and on every failure path, so
     * callers must not reuse it. Each of the three checked failure kinds is wrapped unchanged in
     * ArticleReaderException, including the SAXException thrown for an unsupported manifest
     * version.
     */
    static DynamicContentManifestDescriptor parseManifestToInternalModel( InputStream inManifestXml ) throws ArticleReaderException
    {
        try
        {
            final SAXParser parser = instantiateParser();
            final ManifestHandler handler = new ManifestHandler();

            parser.parse( inManifestXml, handler );

            return handler._manifestDescriptor;
        }
        catch( ParserConfigurationException e )
        {
            throw new ArticleReaderException( e );
        }
        catch( SAXException e )
        {
            throw new ArticleReaderException( e );
        }
        catch( IOException e )
        {
            throw new ArticleReaderException( e );
        }
        finally
        {
            close( inManifestXml );
        }
    }

    /**
     * Keeps its position in _state, going one level deeper on a recognised start tag and one level
     * back on an end tag. Events that match no case leave both the state and the descriptor
     * unchanged.
     */
    private static final class ManifestHandler extends BaseHandler
    {
        private enum State
        {
            WANT_MANIFEST_TAG,
            INSIDE_MANIFEST_TAG,
            INSIDE_INDEX_TAG,
            INSIDE_OVERLAYS_TAG,
            INSIDE_RESOURCES_TAG,
            INSIDE_RESOURCE_TAG
        }

        /**
         * Created in the constructor and filled in place by the attribute parsers; the outer parse
         * method reads it directly once parsing ends.
         */
        private DynamicContentManifestDescriptor _manifestDescriptor;
        private State _state;

        private ManifestHandler()
        {
            _state = State.WANT_MANIFEST_TAG;
            _manifestDescriptor = new DynamicContentManifestDescriptor();
        }

        private static void parseManifestAttributes( Attributes attributes, DynamicContentManifestDescriptor amd ) throws SAXException
        {
            // The format version is read and checked before any other attribute, so an old
            // manifest is rejected before anything else is stored.
            amd.formatVersion = Version.fromString( attributes.getValue( "version" ) );

            //	We do not support old format manifests.
            if( amd.formatVersion.compareTo( MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION ) < 0 )
                throw new SAXException( "Manifest version is no longer supported." );

            // safeParseVersion receives DEFAULT_TARGET_VIEWER_VERSION as the fallback for this
            // attribute.
            amd.targetViewerVersion = safeParseVersion( 	attributes.getValue( "targetViewer" ),
                    ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION );

            // The date is optional: when it is absent nothing is set, and when it cannot be parsed
            // a warning is logged, dateModified stays unchanged and parsing goes on.
            String modified = attributes.getValue( "dateModified" );
            if( modified != null )
            {
                try
                {
                    amd.dateModified = BaseXmlParser.parseDateString( modified );
                }
                catch( ParseException e )
                {
                    DpsLog.w( DpsLogCategory.CONTENT_PROCESSING, e );
                }
            }
        }

        /**
         * Attributes that are absent come back from getValue as null and are stored as null.
         */
        private static void parseIndexAttributes( Attributes attributes, DynamicContentManifestDescriptor amd )
        {
            amd.indexType = attributes.getValue( "type" );
            amd.indexHRef = attributes.getValue( "href" );
        }

        private static void parseOverlaysAttributes( Attributes attributes, DynamicContentManifestDescriptor amd )
        {
            amd.overlaysHRef = attributes.getValue( "href" );
        }

        /**
         * The resource is stored in amd.resources under its href. A missing length becomes 0, so
         * <resource href="a.jpg" md5="x"/> gives Resource("a.jpg", null, 0, "x"). A non-numeric
         * length makes Integer.parseInt throw NumberFormatException.
         */
        private void parseResourceAttributes( Attributes attributes, DynamicContentManifestDescriptor amd ) throws SAXException
        {
            final String href = attributes.getValue( "href" );

            Resource resource = new Resource(	href,
                    attributes.getValue( "type" ),
                    attributes.getValue("length") == null ? 0 : Integer.parseInt( attributes.getValue( "length" ) ),
                    attributes.getValue( "md5" ) );

            amd.resources.put( href, resource );
        }

        /**
         * Only three states have cases here. Start tags seen in INSIDE_RESOURCE_TAG,
         * INSIDE_INDEX_TAG or INSIDE_OVERLAYS_TAG change nothing.
         */
        @Override protected void onBeginElement( String name, Attributes attributes ) throws SAXException
        {
            switch( _state )
            {
                case WANT_MANIFEST_TAG:
                    // The first element must be manifest; any other root aborts the whole parse
                    // with a SAXException.
                    if( (name.equals( "manifest" )) )
                    {
                        parseManifestAttributes( attributes, _manifestDescriptor );
                        _state = State.INSIDE_MANIFEST_TAG;
                    }
                    else
                    {
                        throw new SAXException( "Expected either folio or overlays tag" );
                    }
                    break;
                case INSIDE_MANIFEST_TAG:
                    // Children of manifest other than resources, overlays and index go to skipTag,
                    // and the state stays INSIDE_MANIFEST_TAG.
                    if( name.equals( "resources" ) )
                    {
                        _state = State.INSIDE_RESOURCES_TAG;
                    }
                    else if( name.equals( "overlays" ) )
                    {
                        _state = State.INSIDE_OVERLAYS_TAG;
                        parseOverlaysAttributes( attributes, _manifestDescriptor );
                    }
                    else if( name.equals( "index" ) )
                    {
                        _state = State.INSIDE_INDEX_TAG;
                        parseIndexAttributes( attributes, _manifestDescriptor );
                    }
                    else
                    {
                        skipTag( name );
                    }
                    break;
                case INSIDE_RESOURCES_TAG:
                    // Within resources only resource elements are recorded; any other child goes
                    // to skipTag.
                    if( name.equals( "resource" ) )
                    {
                        _state = State.INSIDE_RESOURCE_TAG;
                        parseResourceAttributes( attributes, _manifestDescriptor );
                    }
                    else
                    {
                        skipTag( name );
                    }
                    break;
            }
        }

        /**
         * Each end tag moves back one level without checking its name, and the text argument is
         * not used. For example, <manifest><resources><resource/></resources></manifest> runs
         * INSIDE_MANIFEST_TAG, INSIDE_RESOURCES_TAG and INSIDE_RESOURCE_TAG, then back through
         * INSIDE_RESOURCES_TAG and INSIDE_MANIFEST_TAG to WANT_MANIFEST_TAG.
         */
        @Override protected void onEndElement( String name, CharSequence text ) throws SAXException
        {
            switch( _state )
            {
                case INSIDE_MANIFEST_TAG:
                    _state = State.WANT_MANIFEST_TAG;
                    break;
                case INSIDE_RESOURCES_TAG:
                    _state = State.INSIDE_MANIFEST_TAG;
                    break;
                case INSIDE_RESOURCE_TAG:
                    _state = State.INSIDE_RESOURCES_TAG;
                    break;
                case INSIDE_OVERLAYS_TAG:
                    _state = State.INSIDE_MANIFEST_TAG;
                    break;
                case INSIDE_INDEX_TAG:
                    _state = State.INSIDE_MANIFEST_TAG;
                    break;
            }
        }
    }
}
