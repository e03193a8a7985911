/*
 * Content descriptor with a root directory and a trusted-content flag, both null initially.
 */
package com.elvifen.library.model.vo;

import java.io.File;

public abstract class DynamicContentDescriptor extends ContentDescriptor {

    public File root = null;

    public Boolean isTrustedContent = null;

}
