/*
 * Feeds a RecyclerView a mixed list of accounts, preflight publications and two kinds of error
 * rows. getItemViewType maps each item's class to a code: 0 for an account, 1 for a publication, 2
 * for no accounts and 3 for no projects. onCreateViewHolder picks a layout and holder from that
 * code, and onBindViewHolder casts the same item back and fills the view. Tapping a publication
 * card records the choice in preferences and in the entitlement service, then opens its
 * collection. Publication holders subscribe to their publication's logo-changed signal and load
 * the logo with Glide, so a logo that arrives later is shown if the holder still displays that
 * publication.
 */
package com.elvifen.library.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EntitlementService;
import com.elvifen.library.model.preflight.MasterAccount;
import com.elvifen.library.model.preflight.PreflightPublication;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.DeviceUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Empty marker types; placing an instance in the item list shows an error row whose text
	 * depends on which of the two it is.
	 */
	static class NoAccountsError {}
	static class NoProjectsError {}

	/**
	 * This is the caller's list itself, not a copy; positions index straight into it, so the
	 * caller must notify the adapter after changing it.
	 */
	private List<Object> _items;
	private Activity _context;

	@Inject PreferencesService _preferencesService;
	@Inject ThreadUtils _threadUtils;
	@Inject DeviceUtils _deviceUtils;
	@Inject EntitlementService _entitlementService;

	public PreflightProjectsAdapter(Activity context, List<Object> items) {
		_context = context;
		_items = items;

		// Fills the four @Inject fields here in the constructor, so they are set before any bind
		// or click handler reads them.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

		// Codes come from getItemViewType; 2 and 3 share one error layout and differ only in the
		// text set at bind time.
		switch(viewType) {
			case 0:
				holder = new AccountViewHolder(LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.view_project_header, parent, false));
				break;
			case 1:
				holder = new PublicationViewHolder(LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.view_project_card, parent, false));
				break;
			case 2:
			case 3:
				holder = new ErrorViewHolder(LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.view_project_error, parent, false));
				break;
			default:
				DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Object item = _items.get(position);

		// Each cast below relies on getItemViewType having chosen the code from this same item's
		// class.
		switch(getItemViewType(position)) {
			case 0:
				AccountViewHolder accountHolder = (AccountViewHolder)holder;

                MasterAccount account = (MasterAccount)item;
				accountHolder.accountView.setText(account.getTitle());
				break;
			case 1:
				PublicationViewHolder publicationHolder = (PublicationViewHolder)holder;

				final PreflightPublication publication = (PreflightPublication)item;
				publicationHolder.nameView.setText(publication.getTitle());

				publicationHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

                        // Before navigating, the chosen publication becomes the app-wide one, and
                        // its id and the current orientation are saved under fixed preference
                        // keys; the same orientation string is then passed to the collection
                        // screen.
                        MainApplication.setPublication(publication.getEdsPublication());
						_preferencesService.setString("PreflightOrientation",
								_deviceUtils.getCurrentOrientation().toString());

						_preferencesService.setString("PreflightPublication",
								publication.getId());
						_entitlementService.setProjectId(publication.getId());

						PreflightNavigator.goToCollectionActivity(_context, publication.getId(),
								_deviceUtils.getCurrentOrientation().toString());
					}
				});

				// Moves this holder's logo subscription to the newly bound publication and starts
				// or clears its logo load.
				publicationHolder.setPublication(publication);

				// A publication not marked recent is asked to refresh its logo; any change comes
				// back through the logo-changed signal handled in the holder.
				if(!publication.isRecent()) {
					publication.refreshLogo();
				}

				break;
			case 2:
				ErrorViewHolder accountErrorHolder = (ErrorViewHolder)holder;

				accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
				break;
			case 3:
				ErrorViewHolder projectErrorHolder = (ErrorViewHolder)holder;

				projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
				break;
		}
	}

	@Override
	public int getItemCount() {
		return _items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Checks run in a fixed order by class. Any other item is logged and falls back to 0, the
		// account code.
		int viewType = 0;
		Object item = _items.get(position);

		if(item instanceof MasterAccount) {
			viewType = 0;
		} else if(item instanceof PreflightPublication) {
			viewType = 1;
		} else if(item instanceof NoAccountsError) {
			viewType = 2;
		} else if(item instanceof NoProjectsError) {
			viewType = 3;
		} else {
			DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
		}

		return viewType;
	}

	private static class AccountViewHolder extends RecyclerView.ViewHolder {
		public TextView accountView;

		public AccountViewHolder(View view) {
			super(view);

			accountView = (TextView)view.findViewById(R.id.account_name);
		}
	}

	/**
	 * Inner rather than static, so it can reach the adapter's activity and thread helper. Because
	 * the holder is reused across positions, it tracks which publication it shows and keeps one
	 * signal subscription, to that publication.
	 */
	private class PublicationViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public ImageView logoView;
		private PreflightPublication _publication;
		private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
			@Override
			public void onDispatch(String s) {
				// A null logo value is ignored.
				if(s != null) {
					// Captured now because the holder may be rebound to another publication before
					// the posted runnable runs; the comparison inside drops such stale updates.
					final PreflightPublication publicationAtRequestTime = _publication;

					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// make sure the view is still holding the same publication
							// that it was when we got off the UI thread
							if(_publication == publicationAtRequestTime && _publication.getLogoUrl() != null) {
								loadLogo();
							}
						}
					});
				}
			}
		};

		public PublicationViewHolder(View view) {
			super(view);

			nameView = (TextView)view.findViewById(R.id.project_name);
			logoView = (ImageView)view.findViewById(R.id.project_logo);
		}

		private void setPublication(PreflightPublication publication) {
			// Unsubscribing from the previous publication stops its later logo changes from
			// reloading a view that now shows a different card.
			if(_publication != null) {
				_publication.getLogoChangedSignal().remove(_logoChangedHandler);
			}

			_publication = publication;
			_publication.getLogoChangedSignal().add(_logoChangedHandler);

			// The placeholder is set first, so a recycled view does not keep showing the previous
			// publication's logo.
			logoView.setImageResource(R.drawable.preflight_placeholder);

			if(_publication.getLogoUrl() != null) {
				loadLogo();
			} else {
				// With no logo URL, Glide.clear cancels any request still bound to this view, so
				// an earlier publication's logo cannot land here.
				Glide.clear(logoView);
			}
		}

		private void loadLogo() {
			// skip loading when the activity has already been destroyed
			if(!_context.isDestroyed()) {
				// The logo request carries the publication's edge-auth token as a header, built
				// into the GlideUrl below.
				LazyHeaders headers = new LazyHeaders.Builder()
						.addHeader("x-dps-edgeauth-token", _publication.getLogoEdgeAuthToken())
						.build();

				// SOURCE disk caching keeps the downloaded original, and the placeholder and
				// fade-in cover the time until it is decoded.
				Glide.with(_context)
						.load(new GlideUrl(_publication.getLogoUrl(), headers))
						.fitCenter()
						.animate(R.anim.abc_fade_in)
						.placeholder(R.drawable.preflight_placeholder)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.into(logoView);
			}
		}
	}

	private static class ErrorViewHolder extends RecyclerView.ViewHolder {
		public TextView descriptionView;

		public ErrorViewHolder(View view) {
			super(view);

			descriptionView = (TextView)view.findViewById(R.id.error_description);
			// Lets links inside the error strings respond to taps.
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
