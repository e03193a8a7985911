/*
 * Brings one DynamicContent to a parsed state through three ordered list items: download
 * manifest.xml, parse it, then download and parse the content itself. Each item checks the
 * content's current state, so steps that are already done are skipped. Each step's operation comes
 * from the OperationFactory and is started before being returned. cancel(), pause() and resume()
 * log the content's class and id, then delegate to OperationList.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Article;
import com.elvifen.library.model.DynamicContent;
import com.elvifen.library.model.joins.CollectionElement;
import com.elvifen.library.operation.FileListDownloadOperation;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationFactory;
import com.elvifen.library.operation.OperationList;
import com.elvifen.library.operation.OperationProgress;

import java.io.IOException;

public class DynamicContentDownloadAndParseOperationList extends OperationList {
    private final DynamicContent _dynamicContent;
    private final OperationFactory _operationFactory;
    private final CollectionElement _collectionElement;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;

    private final String _dynamicCardClass;
    private final String _dynamicContentId;

    public DynamicContentDownloadAndParseOperationList(final DynamicContent dynamicContent, final CollectionElement collectionElement, final FileListDownloadOperation.DownloadTaskProgressListener progressListener, final boolean isPrefetch, final OperationFactory operationFactory) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        // The class name and id are captured once at construction and used only in log messages.
        _dynamicCardClass = dynamicContent.getClass().getSimpleName();
        _dynamicContentId = dynamicContent.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems() {
        // Download manifest.xml.
        final OperationListItem manifestDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Downloads manifest.xml only when that part is not yet marked as downloaded.
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                // The manifest is fetched for the collection that holds the collection element.
                final Operation op = _operationFactory.createManifestXmlDownload(_dynamicContent, _collectionElement.getCollection());
                op.start();

                return op;
            }
        };

        // Parse manifest.xml.
        final OperationListItem manifestParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Parses only when no manifest is loaded, and skips Articles in legacy folio
                // format. Example: a non-Article with a null manifest returns true, while a legacy
                // Article with a null manifest returns false.
                return _dynamicContent.getManifest() == null && (!(_dynamicContent instanceof Article) || !((Article) _dynamicContent).isLegacyFolioFormat());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                final Operation op = _operationFactory.createManifestXmlParse(_dynamicContent);
                op.start();

                return op;
            }
        };

        // Download and parse the content itself.
        final OperationListItem articleDownloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A prefetch never runs this step, so it stops after the manifest. Otherwise it
                // runs when the pre-downloaded assets are missing or the content is unparsed.
                return !_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS) || !_dynamicContent.isParsed());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                final Operation op = _operationFactory.createDynamicContentDownloadAndParse(_dynamicContent, _collectionElement.getCollection(), _progressListener);
                op.start();

                return op;
            }
        };

        // Array order sets the sequence: the manifest is downloaded, then parsed, then the content
        // is handled.
        return new OperationListItem[]{manifestDownload, manifestParse, articleDownloadAndParse};
    }

    @Override
    public boolean cancel() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        // Logs first, then returns the superclass's result unchanged. pause() and resume() below
        // follow the same pattern.
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
