/*
 * Content descriptor that adds only a tap action string to the inherited content fields.
 */
package com.elvifen.library.model.vo;

public class BannerDescriptor extends ContentDescriptor {
	public String tapAction = null;
}
