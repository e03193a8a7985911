/*
 * Feeds the drawer's RecyclerView with a profile row at the top, one row per title/URI pair, and a
 * legal row at the end. getItemViewType returns a layout resource id for each position.
 * onCreateViewHolder inflates that id directly and uses it to choose ProfileViewHolder or a plain
 * ViewHolder, and onBindViewHolder fills the row by the same type. The profile row shows the
 * signed-in user's name and email and opens the profile screen; each option row opens its URI.
 */
package com.elvifen.library.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elvifen.library.R;
import com.elvifen.library.utils.UriUtils;

import java.util.List;

/**
 * Adapter to populate the Recycler View for the preflight drawer options
 */
public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder>
{
	/** Drawer option names/values */
	private final List<Pair<String, Uri>> _dataset;

	/**
	 * Must be an Activity whenever the profile row is clicked, since that click handler casts it.
	 */
	private final Context _context;

	/**
	 * Memory chunk containing and managing of a row
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Set from option_text; binding uses it only for menu rows.
		 */
		public final TextView _textView;

		public ViewHolder(View view)
		{
			super(view);
			_textView = (TextView)view.findViewById(R.id.option_text);
		}
	}

	/**
	 * ViewHolder for the profile item
	 */
	public static class ProfileViewHolder extends ViewHolder
	{
		public final ImageView _profilePic;
		public final TextView _profileName;
		public final TextView _profileEmail;

		public ProfileViewHolder(View view)
		{
			super(view);
			_profilePic = (ImageView)view.findViewById(R.id.drawer_profile_picture);
			_profileName = (TextView)view.findViewById(R.id.drawer_profile_name);
			_profileEmail = (TextView)view.findViewById(R.id.drawer_profile_email);
		}

	}

	public PreflightDrawerAdapter(List<Pair<String, Uri>> dataset, Context context)
	{
		_dataset = dataset;
		_context = context;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Example with three options: getItemCount is 5, so position 0 is the profile row, 4 is
		// the legal row, and 1 to 3 are menu rows. With an empty dataset the count is 2, giving
		// only the profile and legal rows.
		return position == 0 ? R.layout.drawer_preflight_profile_item :
			(position == getItemCount() - 1 ? R.layout.drawer_preflight_legal_item :
			R.layout.drawer_preflight_menu_item);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		// viewType is itself the layout id, so it is inflated as is without any lookup.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);
		ViewHolder holder;

		if (viewType == R.layout.drawer_preflight_profile_item)
		{
			LinearLayout profileLayout = (LinearLayout)v.findViewById(R.id.drawer_profile_layout);
			// The holder wraps the inner layout found by id, so itemView and its click listener
			// refer to that layout rather than the inflated root.
			holder = new ProfileViewHolder(profileLayout);
		}
		else
		{
			RelativeLayout optionLayout = (RelativeLayout)v.findViewById(R.id.option_layout);
			holder = new ViewHolder(optionLayout);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position)
	{
		final int viewType = getItemViewType(position);

		if (viewType == R.layout.drawer_preflight_profile_item)
		{
			final ProfileViewHolder profileHolder = (ProfileViewHolder)holder;

			// The profile is read on each bind, so notifyDataSetChanged picks up the current user.
			AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
			profileHolder._profileName.setText(profile.getDisplayName());
			profileHolder._profileEmail.setText(profile.getEmail());

			profileHolder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PreflightNavigator.goToProfileActivity((Activity)_context);
				}
			});

			updateProfilePicture();
		}
		else if (viewType == R.layout.drawer_preflight_legal_item)
		{
			//Unused
		}
		else if (viewType == R.layout.drawer_preflight_menu_item)
		{
			// Menu rows start at position 1, so position - 1 is the dataset index; for example,
			// position 2 shows the second pair.
			holder._textView.setText(_dataset.get(position - 1).first);
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The pair is read again at click time through the captured position.
					UriUtils.handleUri(null, null, _dataset.get(position - 1).second, false);
				}
			});
		}
	}

	@Override
	public int getItemCount()
	{
		// Two extra rows: the profile row before the options and the legal row after them.
		return _dataset.size() + 2;
	}

	private void updateProfilePicture()
	{
	}
}
