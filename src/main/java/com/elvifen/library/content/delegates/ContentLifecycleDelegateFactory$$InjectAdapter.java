/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory; get() builds a new factory with
 * its no-argument constructor, which has nothing to inject.
 */
package com.elvifen.library.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger binding class for the {@link ContentLifecycleDelegateFactory}
 * 
 * 
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {

   /**
    * Constructor
    */
   public ContentLifecycleDelegateFactory$$InjectAdapter() {
      // The third argument, true, marks the binding as a singleton, matching the factory's
      // @Singleton annotation.
      super("com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory", "members/com.elvifen.library.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
   }

   @Override
   public ContentLifecycleDelegateFactory get() {
      ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
      return result;
   }
   
}
