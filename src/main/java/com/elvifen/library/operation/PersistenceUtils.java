/*
 * Injectable singleton with no state or behaviour of its own.
 */
package com.elvifen.library.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {
    @Inject
    public PersistenceUtils() {
    }
}
