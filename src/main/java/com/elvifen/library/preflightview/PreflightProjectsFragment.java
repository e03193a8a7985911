package com.elvifen.library.preflightview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvifen.library.MainApplication;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.model.preflight.PreflightPublication;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The signed-in user's projects: a header row per master account followed by its projects, or an
 * error row when there are no accounts or an account has no projects. The list is shown from the
 * model's current accounts and refreshed from AMAS when the fragment starts and on pull-to-refresh.
 */
public class PreflightProjectsFragment extends Fragment {
	@Inject ThreadUtils _threadUtils;
	@Inject PreflightModel _preflightModel;

	PreflightProjectsAdapter _projectsAdapter;

	private final List<Object> _items = new ArrayList<>();
	private SwipeRefreshLayout _swipeRefreshLayout;
	private RecyclerView _recyclerView;

	/**
	 * The refresh signal dispatches on the model's executor thread, so the list is rebuilt on the
	 * UI thread.
	 */
	private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
		@Override
		public void onDispatch(List<MasterAccount> accounts) {
			_threadUtils.runOnUiThread(new PreflightProjectsFragmentShowRunnable(PreflightProjectsFragment.this));
		}
	};

	public PreflightProjectsFragment() {
		// The drawer activity creates this fragment with new, so it injects itself.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);

		int columns = MainApplication.isTablet() ? 3 : 1;
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		layoutManager.setSpanSizeLookup(new PreflightProjectsFragmentSpanSizeLookup(this, columns));

		_recyclerView = new RecyclerView(getActivity());
		_recyclerView.setLayoutManager(layoutManager);
		_recyclerView.setAdapter(_projectsAdapter);

		_swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
		_swipeRefreshLayout.addView(_recyclerView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(new PreflightProjectsFragmentRefreshListener(this));

		// What the model already holds (from the last refresh or the database) shows at once.
		showProjectView();
		return _swipeRefreshLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
		_preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
		_swipeRefreshLayout.setRefreshing(true);
		_preflightModel.refreshAccounts();
	}

	@Override
	public void onStop() {
		super.onStop();
		_preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
	}

	/**
	 * Rebuilds the rows from the model's accounts and ends the refresh indicator.
	 */
	void showProjectView() {
		if (_swipeRefreshLayout == null) {
			return;
		}
		_items.clear();

		List<MasterAccount> accounts = _preflightModel.getAccounts();
		if (accounts == null || accounts.isEmpty()) {
			_items.add(new PreflightProjectsAdapter.NoAccountsError());
		} else {
			for (MasterAccount account : accounts) {
				_items.add(account);
				List<PreflightPublication> publications = account.getPublications();
				if (publications == null || publications.isEmpty()) {
					_items.add(new PreflightProjectsAdapter.NoProjectsError());
				} else {
					_items.addAll(publications);
				}
			}
		}

		_projectsAdapter.notifyDataSetChanged();
		_swipeRefreshLayout.setRefreshing(false);
	}
}
