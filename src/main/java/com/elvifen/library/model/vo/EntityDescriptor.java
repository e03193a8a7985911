/*
 * Abstract base of every descriptor here, holding identity, a self href, timestamps, the
 * publication id, named links and edge auth token data.
 */
package com.elvifen.library.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {

    /**
     * This field has no initializer; because it is a Boolean it still starts as null, not false.
     */
    public Boolean isShell;

    // the self href of this descriptor
    public String selfHref = null;

    public String entityId = null;

    public String name = null;

    public String version = null;

    public Date published = null;

    public Date created = null;

    public Date modified = null;

    public String publicationId = null;

    public String url = null;

    public Map<String, LinkDescriptor> links = null;

    public String edgeAuthToken;
    public Long edgeAuthTokenTimestamp;
    public Long edgeAuthTokenExpiration;
    public Long edgeAuthTokenDuration;
    public String edgeAuthTokenScope;

    /**
     * This field is a primitive, so it starts as false and can never be null.
     */
    public boolean isSideloaded = false;
}
