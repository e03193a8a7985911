/*
 * Checked exception for article and manifest reading failures. Each constructor passes its message
 * or cause to DpsLog.e under CONTENT_PROCESSING while the exception is being created, so it is
 * reported even if a caller later catches it.
 */
package com.elvifen.library.articlemodel.parser;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

/**
 * Exception thrown by article reading code.
 */
public class ArticleReaderException extends Exception {

    private static final long serialVersionUID = -857706129862830410L;

    /** Constructor */
    public ArticleReaderException(final String detailMessage) {
        super(detailMessage);
        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, detailMessage);
    }

    /** Constructor */
    public ArticleReaderException(final Throwable throwable) {
        super(throwable);
        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, throwable);
    }
}
