/*
 * Shows a dialog that lists the device's storage locations and records the one the user taps as
 * the selected location in StorageUtils. The list is loaded by refreshUi on a background executor
 * and published to the adapter on the UI thread. It loads once when the activity is created and
 * again whenever the storage-changed signal fires while the fragment exists. Rows that cannot be
 * written to are dimmed and disabled, and the radio button marks the row whose volume id matches
 * the stored selection.
 */
package com.elvifen.library.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.signal.Signal;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.PreferencesService;
import com.elvifen.library.utils.StorageLocation;
import com.elvifen.library.utils.StorageUtils;
import com.elvifen.library.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	@Inject BackgroundExecutor _executor;
	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	@Inject PreferencesService _preferencesService;

	/**
	 * Stays null until the first refresh completes and is replaced only on the UI thread, so the
	 * adapter reads it on the same thread that writes it.
	 */
	private List<StorageLocation> _locations;

	public StorageSelectorFragment()
	{
		// The injected fields are filled here, so they are already set when onCreate registers
		// with the signal.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Paired with the removal in onDestroy, so the signal holds the handler only while the
		// fragment lives.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override public void onDestroy()
	{
		_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		super.onDestroy();
	}

	@Override public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Gives the first load of locations, which the adapter shows as zero rows until it
		// arrives.
		refreshUi();
	}

	@Override public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final ListView storageList = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
		storageList.setAdapter(_storageAdapter);
		storageList.setOnItemClickListener(this);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.storage_location_dialog_title);
		builder.setView(storageList);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);
		// Internal storage is stored as a null volume id and a null capacity, while external
		// storage stores its volume id and total size.
		if (location.isInternal())
		{
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else
		{
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}

		// The state-loss variant lets the dismiss go through even if the activity has already
		// saved its state.
		dismissAllowingStateLoss();
	}

	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
	{
		@Override public void onDispatch(final Void data)
		{
			refreshUi();
		}
	};

	private void refreshUi()
	{
		_executor.execute(new Runnable()
		{
			@Override public void run()
			{
				// The query runs on the executor thread, and the list is stored and the adapter
				// notified on the UI thread. If the fragment is detached by then, nothing is
				// stored or redrawn.
				final List<StorageLocation> locations = _storageUtils.getLocations();
				if (isAdded())
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override public void run()
						{
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	/**
	 * Uses the ViewHolder held in each row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	BaseAdapter _storageAdapter = new BaseAdapter()
	{
		@Override public View getView(final int position, View convertView, final ViewGroup parent)
		{
			final ViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.text1);
				holder.sizeView = (TextView) convertView.findViewById(R.id.text2);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final StorageLocation location = (StorageLocation) getItem(position);
			if (location.isInternal())
			{
				holder.titleView.setText(R.string.storage_location_internal);
			}
			else
			{
				holder.titleView.setText(String.format(getResources().getString(R.string.storage_location_external), _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
						_fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}

			if (location.canWrite())
			{
				holder.sizeView.setText(String.format(getResources().getString(R.string.storage_location_free_space), _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
						_fileUtils.getReadableFileSize(location.getFreeBytes()).second));
				// Alpha and the checked state are set in both branches, because a recycled row may
				// still carry the values from another location.
				convertView.setAlpha(1.0f);
			}
			else
			{
				holder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
				convertView.setAlpha(0.4f);
			}

			// Objects.equal counts two nulls as equal, so after internal storage is chosen (stored
			// as null), any location whose volume id is null shows as checked.
			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				holder.radioButton.setChecked(true);
			}
			else
			{
				holder.radioButton.setChecked(false);
			}
			return convertView;
		}

		@Override public long getItemId(int position)
		{
			return position;
		}

		@Override public Object getItem(int position)
		{
			return _locations.get(position);
		}

		@Override public int getCount()
		{
			// Returning 0 while the list is still null keeps getItem from being called before the
			// first load.
			return _locations == null ? 0 : _locations.size();
		}

		@Override public boolean isEnabled(int position)
		{
			// Rows that cannot be written to are not clickable, so onItemClick never receives one
			// of them.
			return ((StorageLocation) getItem(position)).canWrite();
		}
	};

	class ViewHolder
	{
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
}
