package com.elvifen.library.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.elvifen.library.model.ContentElement;
import com.elvifen.library.model.FilteredCollection;

/**
 A GlideUrl extension for resource from DPS content elements.
 */
public class DpsGlideUrl extends GlideUrl {

    /** Is the source content element of this resource. */
    private final ContentElement _contentElement;

    /** Is the content view context of the source content element of this resource. */
    private final FilteredCollection _parentCollection;

    /**
     * May be null, in which case there is no original to fall back to.
     */
    private final String _originalUrl;
    private final String _downSampledUrl;

    /**
     Constructs a new URL instance for a DPS content element resource.
     @param contentElement Is the owning content element of the resource.
     @param parentCollection Is the parent collection that offers a context for the requested resource (i.e. page collection).
     @param resourceUrl Is the URL of the resource (i.e. a down-sampled URL of the JPEG).
     @param originalUrl Is the unscaled resource URL (i.e. original full-size JPEG URL).
     */
    public DpsGlideUrl(final ContentElement contentElement, final FilteredCollection parentCollection, final String resourceUrl, final String originalUrl) {
        // The down-sampled URL goes to the superclass, so getCacheKey() and the download both use
        // it.
        super(resourceUrl);

        _contentElement = contentElement;
        _parentCollection = parentCollection;
        _originalUrl = originalUrl;
        _downSampledUrl = resourceUrl;
    }

    /**
     Get the DPS content element of the resource.
     @return Returns the DPS content element.
     */
    public ContentElement getContentElement() {
        return _contentElement;
    }

    /**
     Gets the parent collection (view context) for the requested resource.
     @return Returns the view context collection. Can return null.
     */
    public FilteredCollection getParentCollection() {
        return _parentCollection;
    }

    /**
     * Gets the cache key for the original URL.
     * @return Returns the original cache key or null if no original URL is available.
     */
    public String getOriginalCacheKey() {
        String result = null;
        if (_originalUrl != null) {
            // Computed through a plain GlideUrl, so the result equals the cache key of a GlideUrl
            // built from the original string. Two instances with the same original URL share this
            // key.
            GlideUrl origUrl = new GlideUrl(_originalUrl);
            result = origUrl.getCacheKey();
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.model.GlideUrl#toStringUrl()
     */
    @Override
    public String toStringUrl() {
        // Always the down-sampled URL. The original is reachable only through
        // getOriginalCacheKey().
        return _downSampledUrl;
    }
}
