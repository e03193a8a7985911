/*
 * Singleton holding the injected Context and PreferencesService and two maps, from CollectionView
 * to PeekabooController and from view controller to CollectionView. Both maps start empty.
 */
package com.elvifen.library.placeholder.peekaboo;

import android.content.Context;

import com.elvifen.library.collectionview.controller.AbstractEntityViewController;
import com.elvifen.library.collectionview.view.CollectionView;
import com.elvifen.library.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager
{
    private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<CollectionView, PeekabooController>();
    private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();

    private final Context _context;
    private final PreferencesService _preferencesService;

    /**
     * Receives the graph's Context and PreferencesService through the inject binding.
     */
    @Inject
    public PeekabooManager(Context context,
                           PreferencesService preferencesService)
    {
        _context = context;
        _preferencesService = preferencesService;
    }
}
