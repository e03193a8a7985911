package com.elvifen.library.collectionview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.MainApplication;
import com.elvifen.library.chrome.ChromeCustomization;
import com.elvifen.library.collectionview.controller.CollectionViewController;
import com.elvifen.library.collectionview.controller.CollectionViewUtils;
import com.elvifen.library.collectionview.controller.LoadAt;
import com.elvifen.library.collectionview.controller.ViewControllerFactory;
import com.elvifen.library.collectionview.pinning.PinManager;
import com.elvifen.library.collectionview.view.CollectionView;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.signal.SignalFactory;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;
import com.elvifen.library.utils.concurrent.ThreadUtils;
import com.elvifen.library.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * One collection screen inside CollectionActivity. It takes its LoadAt from its arguments
 * ("load_at"), else from the activity's start-up intent, else the publication's top-level content,
 * and puts up a CollectionViewController on its CollectionView, which builds the collection's
 * context and entity controllers. Its lifecycle is published as signals for the controllers and
 * content that live inside it.
 */
public class CollectionFragment extends Fragment {

    /** Assigned by the injection adapter, so not private. */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject DeviceUtils _deviceUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject ViewFactory _viewFactory;
    @Inject PinManager _pinManager;

    private final SignalFactory.SignalImpl<Void> _startedSignal;
    private final SignalFactory.SignalImpl<Void> _resumedSignal;
    private final SignalFactory.SignalImpl<Void> _stoppedSignal;
    private final SignalFactory.SignalImpl<Void> _destroyedSignal;

    private CollectionView _collectionView = null;
    private CollectionViewController _controller = null;
    private CollectionContext _collectionContext = null;
    private String _transitionName = null;

    public CollectionFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _startedSignal = _signalFactory.createSignal();
        _resumedSignal = _signalFactory.createSignal();
        _stoppedSignal = _signalFactory.createSignal();
        _destroyedSignal = _signalFactory.createSignal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CollectionActivity activity = (CollectionActivity) getActivity();
        _collectionView = _viewFactory.createCollectionFragmentLayout(activity);

        if (_transitionName != null) {
            View transitionView = _collectionView.getTransitionView();
            transitionView.setTransitionName(_transitionName);
            transitionView.setVisibility(View.VISIBLE);
        }

        LoadAt loadAt = getLoadAt(activity);
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionFragment@%x loading %s", hashCode(), loadAt);
        _controller = _controllerFactory.createCollectionViewController(activity,
                activity.getHudViewController(), this, _collectionView, loadAt);
        _controller.onRestoreInstanceState(savedInstanceState);
        return _collectionView;
    }

    /**
     * The fragment's own LoadAt comes first; the activity's intent only starts the first screen.
     * Without either, the publication's top-level content is loaded.
     */
    private LoadAt getLoadAt(CollectionActivity activity) {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getSerializable("load_at") instanceof LoadAt) {
            return (LoadAt) arguments.getSerializable("load_at");
        }
        Intent intent = activity.getIntent();
        LoadAt loadAt = intent == null ? null : _collectionViewUtils.getLoadAtFromIntent(intent);
        return loadAt != null ? loadAt : new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
    }

    /** Set by the CollectionViewController once the collection is known; null until then. */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    @Override
    public void onStart() {
        super.onStart();
        _startedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        _resumedSignal.dispatch(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        _stoppedSignal.dispatch(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_controller != null) {
            _controller.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_controller != null) {
            _controller.onDestroy();
            _controller = null;
        }
        _collectionView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _destroyedSignal.dispatch(null);
    }

    /** The action bar's items are the activity's; none is handled here. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public Signal<Void> getStartedSignal() {
        return _startedSignal;
    }

    public Signal<Void> getResumedSignal() {
        return _resumedSignal;
    }

    public Signal<Void> getStoppedSignal() {
        return _stoppedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _destroyedSignal;
    }

    /** The name the shared element of the opening transition is matched by. */
    public void setTransitionName(String transitionName) {
        _transitionName = transitionName;
    }

    /** Null before the view exists. */
    public View getTransitionView() {
        return _collectionView == null ? null : _collectionView.getTransitionView();
    }

    public void hideTransitionView() {
        View transitionView = getTransitionView();
        if (transitionView != null) {
            transitionView.setVisibility(View.INVISIBLE);
        }
    }
}
