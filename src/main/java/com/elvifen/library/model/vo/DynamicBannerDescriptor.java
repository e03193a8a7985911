/*
 * Dynamic content descriptor that adds nothing to its inherited fields.
 */
package com.elvifen.library.model.vo;

public class DynamicBannerDescriptor extends DynamicContentDescriptor {

}
