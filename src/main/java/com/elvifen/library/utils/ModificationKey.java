/*
 * A type with no members; its only shown use is as the parameter of KeyValidator.validateKey.
 */
package com.elvifen.library.utils;

public class ModificationKey
{
}
