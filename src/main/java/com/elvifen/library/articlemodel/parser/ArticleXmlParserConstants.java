package com.elvifen.library.articlemodel.parser;

import com.elvifen.library.utils.Version;

/**
 * Defines constants used by the XML reader
 */
final class ArticleXmlParserConstants {
    
    /** If there is no targetViewerVersion on article's model, this is the default value */
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
