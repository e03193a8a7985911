package com.elvifen.library.articlemodel.parser;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses dynamic content manifest file.
 */
@Singleton
public class DynamicContentManifestXmlReader {

    /** Constructor */
    @Inject
    public DynamicContentManifestXmlReader() {
    }

    /**
     * Extract Manifest information into a DynamicContentManifestDescriptor.
     */
    public DynamicContentManifestDescriptor readManifestXml(final InputStream inManifestXml)
            throws ArticleReaderException {

        DynamicContentManifestDescriptor manifest = null;
        try {
            // ArticleReaderException is logged and rethrown as is. Any other exception, runtime
            // ones included, is logged and wrapped, so callers only ever see
            // ArticleReaderException.
            manifest = DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(inManifestXml);
        }
        catch (ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest!");
            throw e;
        }
        catch (Exception e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest");
            throw new ArticleReaderException(e);
        }
        finally {
            // The stream is closed here whether or not parsing succeeded, and close failures are
            // ignored.
            if (null != inManifestXml) {
                try {
                    inManifestXml.close();
                }
                catch (Exception e) {
                    // Do nothing, and don't log the exception, as this is called in normal logging to make sure IO objects were closed properly.
                }
            }
        }

        return manifest;
    }
}
