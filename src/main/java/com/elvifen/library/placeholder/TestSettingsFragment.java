/*
 * Shows every TestSetting as a multiple-choice row, loading each checked state from preferences
 * when the view is made and writing them all back in onPause. Both methods pair row i with
 * TestSetting.values()[i] and store the state under that constant's name field.
 */
package com.elvifen.library.placeholder;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.content.MemoryManager;
import com.elvifen.library.utils.PreferencesService;

import javax.inject.Inject;

/**
 * A checked row per TestSetting. The list checks and unchecks the rows itself; leaving the screen
 * stores each row's state under the setting's preference key, applies the low-memory simulation
 * and updates TestService's notification.
 */
public class TestSettingsFragment extends ListFragment {
    @Inject PreferencesService _preferencesService;
    @Inject MemoryManager _memoryManager;

    public TestSettingsFragment() {
        // Injected in the constructor, so both services exist by the time onViewCreated runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TestSetting[] settings = TestSetting.values();
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, settings));

        ListView listView = getListView();
        // Multiple-choice mode makes the list keep each row's checked state, which onPause reads
        // back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new TestSettingsItemClickListener(this));
        for (int i = 0; i < settings.length; i++) {
            // A setting that was never stored reads as unchecked.
            listView.setItemChecked(i, _preferencesService.getBoolean(settings[i].name, false));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        TestSetting[] settings = TestSetting.values();
        ListView listView = getListView();
        for (int i = 0; i < settings.length; i++) {
            boolean checked = listView.isItemChecked(i);
            // The stored value is compared before the setBoolean below overwrites it, so only a
            // real change reaches the memory manager.
            if (settings[i] == TestSetting.SIMULATE_LOW_MEMORY_CONDITION
                    && checked != _preferencesService.getBoolean(settings[i].name, false)) {
                _memoryManager.simulateLowMemoryCondition(checked);
            }
            _preferencesService.setBoolean(settings[i].name, checked);
        }
        // Called once, after every row is stored.
        TestService.updateTestServiceNotification();
    }
}
