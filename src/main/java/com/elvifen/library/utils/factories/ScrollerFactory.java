/*
 * Puts OverScroller creation behind an injectable object, so code that needs scrollers takes them
 * from this factory.
 */
package com.elvifen.library.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Responsible for creating all scroller objects.
 *
 */
@Singleton
public class ScrollerFactory {
    @Inject
	public ScrollerFactory() {
	}
    
    /**
     * Each call returns a new scroller tied to the given context.
     */
    public OverScroller createOverScroller(final Context context){
        return new OverScroller(context);
    }
}
