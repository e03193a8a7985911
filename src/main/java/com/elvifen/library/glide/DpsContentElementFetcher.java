package com.elvifen.library.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;
import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.FilteredCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 Fetches thumbnail resources from pinned content or from a URL through OkHttp.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {
    
    @Inject
    DpsSafeKeyGenerator _safeKeyGenerator;

    private DpsOkHttpFetcher _okHttpFetcher = null;
    private FileInputStream _fileInputStream = null;

    private final DpsGlideUrl _url;

    /**
     Constructs a new fetcher that will load the resource for a DPS content element.
     @param url The content element resource url.
     */
    public DpsContentElementFetcher(final DpsGlideUrl url) {
        _url = url;

        // Inject dependencies.
        final MainApplication app = MainApplication.getApplication();
        app.getApplicationGraph().inject(this);
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.data.DataFetcher#loadData(com.bumptech.glide.Priority)
     */
    @Override
    public InputStream loadData(Priority priority) throws Exception {
        InputStream result = null;

        // First check if the resource is pinned.
        final DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        final String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);

        final ContentElement contentElement = _url.getContentElement();
        final FilteredCollection context = _url.getParentCollection();

        // Determine the view context (pin collection) that's containing the requested resource.
        FilteredCollection pinCollection = null;
        // The parent collection takes precedence. The element itself is used only when it is a
        // collection and no parent is given.
        if (context != null) {
            pinCollection = context;
        } else if (contentElement instanceof FilteredCollection) {
            pinCollection = (FilteredCollection) contentElement;
        }

        if (pinCollection != null) {
            File pinnedFile = loadFromPinnedStorage(pinCollection, safeKey);

            // Give the original thumbnail resource url another chance.
            if (pinnedFile == null && _url.getOriginalCacheKey() != null) {
                final DpsOriginalKey origCacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                final String origSafeKey = _safeKeyGenerator.getSafeKey(origCacheKey);
                pinnedFile = loadFromPinnedStorage(pinCollection, origSafeKey);
            }

            // Pinned content was found. Load from the file system.
            if (pinnedFile != null) {
                DpsLog.v(DpsLogCategory.PINNING, "Thumbnail successfully loaded from pinned content");
                _fileInputStream = new FileInputStream(pinnedFile);
                result = _fileInputStream;
            }
        } else {
            // Without a collection there is no pinned root, so this resource is always downloaded.
            DpsLog.w(DpsLogCategory.PINNING, "No context information for pinned thumbnail load of %s", contentElement.getId());
        }

        // If no pinned resource can be used, download the resource.
        if (result == null) {
            _okHttpFetcher = new DpsOkHttpFetcher(_url);
            result = _okHttpFetcher.loadData(priority);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.data.DataFetcher#cleanup()
     */
    @Override
    public void cleanup() {
        // At most one of the two sources is set per load. Close errors are ignored because the
        // stream is discarded anyway.
        if (_fileInputStream != null) {
            try {
                _fileInputStream.close();
            } catch (final IOException e) {
            }

            _fileInputStream = null;
        }

        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.data.DataFetcher#getId()
     */
    @Override
    public String getId() {
        // Identifies the data by the down-sampled URL's cache key, never the original's.
        return _url.getCacheKey();
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.data.DataFetcher#cancel()
     */
    @Override
    public void cancel() {
        // Is not supported
    }

    /**
     * Attempts to load a resource from pinned content.
     * @param pinCollection Is the collection that is hosting the requested content element or that is the content element itself.
     * @param fileName Is the name of the resource file.
     * @return Returns a handle to resource file stored in pinned content or null if the resource isn't pinned.
     */
    private File loadFromPinnedStorage(final FilteredCollection pinCollection, final String fileName) {
        // Checks existence only. A file that exists but cannot be opened fails later, in the
        // FileInputStream constructor.
        File result = new File(pinCollection.getRoot(), fileName);
        if (result.exists() == false) {
            result = null;
        }

        return result;
    }
}
