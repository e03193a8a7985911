/*
 * An injectable singleton factory for OverlayActionTaskScheduler instances; each call returns a
 * new scheduler bound to the given executor and concurrency limit.
 */
package com.elvifen.library.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory {
    @Inject
    public BindingsFactory() {

    }

    /**
     * The scheduler constructor throws IllegalArgumentException when maxSimultaneousTasks is below
     * 1.
     */
    OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        return new OverlayActionTaskScheduler(
                executor,
                maxSimultaneousTasks
        );
    }
}
