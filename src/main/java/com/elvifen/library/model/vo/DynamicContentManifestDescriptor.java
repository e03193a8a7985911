/*
 * Manifest data for dynamic content: format and viewer versions, modification date, index and
 * overlays references, and its resources keyed by string.
 */
package com.elvifen.library.model.vo;

import com.elvifen.library.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class DynamicContentManifestDescriptor extends EntityDescriptor {

    public Version formatVersion = null;

    public Version targetViewerVersion = null;

    public Date dateModified = null;

    public String indexType = null;

    public String indexHRef = null;

    public String overlaysHRef = null;

    public final HashMap<String, Resource> resources = new HashMap<String, Resource>();

    public Resource[] sharedResources = null;

    /**
     * Compares exactly and case-sensitively; a null indexType gives false because equals is called
     * on the literal.
     */
    public boolean isHtmlIndexType() {
        return "text/html".equals(indexType);
    }
}
