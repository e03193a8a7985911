/*
 * Starts downloads from this screen. The Download button passes the typed text to startDownload,
 * which cancels the task held in _task, asks the manager for a new one with a temporary file and a
 * final file in the cache folder, and starts it. The task reports through _response, whose
 * callbacks turn each event into text and pass it to showStatus. onDestroy cancels and drops
 * whatever task is still held.
 */
package com.elvifen.library.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvifen.library.MainApplication;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.downloadmanager.DpsDownloadTaskStatus;
import com.elvifen.library.downloadmanager.IDpsDownloadTaskResponse;
import com.elvifen.library.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Tries the download manager by hand: downloads the URL typed in to the cache folder and shows
 * the task's progress and result.
 */
public class TestDpsDownloadTaskFragment extends Fragment {
    @Inject ThreadUtils _threadUtils;
    @Inject DpsDownloadManager _downloadManager;

    private TextView _status;
    /**
     * Holds the task started last; null before the first tap and after onDestroy.
     */
    private DpsDownloadTask _task = null;

    public TestDpsDownloadTaskFragment() {
        // Injection runs in the constructor, so both injected fields are set before any lifecycle
        // method or click can use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EditText url = new EditText(getActivity());
        url.setHint("URL to download");
        Button start = new Button(getActivity());
        start.setText("Download");
        // Kept in a field because startDownload and showStatus write to it after this method
        // returns.
        _status = new TextView(getActivity());

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(url.getText().toString());
            }
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(url);
        layout.addView(start);
        layout.addView(_status);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_task != null) {
            _task.cancel();
            _task = null;
        }
    }

    private void startDownload(String address) {
        if (_task != null) {
            // Cancels the earlier task before replacing it; both tasks use the same two file
            // names.
            _task.cancel();
        }
        File folder = getActivity().getCacheDir();
        try {
            _task = _downloadManager.createDownload(new URL(address), new File(folder, "test_download.tmp"),
                    new File(folder, "test_download"), null, null, null, null, false, _response);
        } catch (MalformedURLException e) {
            // Text with no URL scheme, such as "example.com", lands here and its message is shown;
            // _task still holds the earlier, cancelled task.
            _status.setText(e.getMessage());
            return;
        }
        // A null task from the manager starts nothing and leaves the status text as it was.
        if (_task != null) {
            _task.start();
        }
    }

    private void showStatus(final String text) {
        // The text is set from a posted runnable so the TextView is only touched on the UI thread,
        // whichever thread reports.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _status.setText(text);
            }
        });
    }

    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
            showStatus("Started");
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task, long current, long maximum) {
            // Shows the raw counts, e.g. "512 / 2048".
            showStatus(current + " / " + maximum);
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable exception) {
            showStatus(exception != null ? status + ": " + exception : status + ": " + task.getDownloadToFile());
        }
    };
}
