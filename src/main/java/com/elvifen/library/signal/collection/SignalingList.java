/*
 * Adds no members beyond Iterable; SignalingArrayList implements it.
 */
package com.elvifen.library.signal.collection;

public interface SignalingList<E> extends Iterable<E> {
}
