package com.adobe.reader;

/**
 * Stand-in for the native PDF viewer's per-document view manager (com.adobe.reader.ARDocViewManager).
 * The stand-in keeps no per-document caches, so it has no members.
 */
public class ARDocViewManager {
}
