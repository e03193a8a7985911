/*
 * Contract for checking a ModificationKey; implementations return true when the key passes.
 */
package com.elvifen.library.utils;

public interface KeyValidator
{
	public boolean validateKey( ModificationKey modificationKey );
}
