/*
 * Parsed manifest holding versions, resources keyed by string, a list of shared resources and a
 * map from each shared Resource to its shared resource record.
 */
package com.elvifen.library.model.vo;

import com.elvifen.library.model.joins.DynamicContentSharedResource;
import com.elvifen.library.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor {

    public Version formatVersion = null;

    public Version targetViewerVersion = null;

    public final HashMap<String, Resource> resources = new HashMap<String, Resource>();

    public final List<Resource> sharedResources = new ArrayList<Resource>();

    /**
     * Resource does not override equals or hashCode, so a lookup in this map finds an entry only
     * with the same Resource instance.
     */
    public final Map<Resource, DynamicContentSharedResource> sharedResourcesMap =
        new HashMap<Resource, DynamicContentSharedResource>();

}
