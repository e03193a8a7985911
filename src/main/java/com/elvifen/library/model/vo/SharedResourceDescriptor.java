/*
 * Entity descriptor that adds only a last-modified string.
 */
package com.elvifen.library.model.vo;

public class SharedResourceDescriptor extends EntityDescriptor {

    public String lastModified = null;
}
