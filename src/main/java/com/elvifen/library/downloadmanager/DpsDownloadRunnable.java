package com.elvifen.library.downloadmanager;

import android.util.Base64;

import com.elvifen.library.MainApplication;
import com.elvifen.library.ViewerExceptionCode;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.entitlement.EdgeAuthToken;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Entity;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.utils.HttpUtils;
import com.elvifen.library.utils.NameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches one URL into a temp file and moves it to its destination once it is complete (and its
 * md5 matches, when one is given). One runnable serves every DpsDownloadTask made for the same
 * destination: it runs while any attached task is downloading and reports to all of them. A
 * paused download keeps its partial temp file and asks the server for the rest when it resumes.
 */
public class DpsDownloadRunnable implements Runnable {

    private static final int BUFFER_SIZE = 16 * 1024;

    @Inject HttpUtils _httpUtils;
    @Inject EntitlementHelper _entitlementHelper;

    private final DpsDownloadManager _manager;
    private final URL _from;
    private final File _temp;
    private final File _to;
    private final String _digest;
    private final List<NameValuePair> _headers;
    private final Entity _entity;
    private final Collection _parent;
    private final boolean _isThumbnailDownload;

    /** Guarded by itself. */
    private final List<DpsDownloadTask> _tasks = new ArrayList<DpsDownloadTask>();
    /** Guarded by _tasks. True from submission until run() ends. */
    private boolean _isRunning = false;
    /** Guarded by _tasks. Set once the destination file is in place. */
    private boolean _isSucceeded = false;
    private final Object _runLock = new Object();

    public DpsDownloadRunnable(DpsDownloadManager manager, URL from, File temp, File to, String digest,
                               List<NameValuePair> headers, Entity entity, Collection parent, boolean isThumbnailDownload) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _manager = manager;
        _from = from;
        _temp = temp;
        _to = to;
        _digest = digest;
        _headers = headers;
        _entity = entity;
        _parent = parent;
        _isThumbnailDownload = isThumbnailDownload;
    }

    public File getDownloadToFile() {
        return _to;
    }

    void attachTask(DpsDownloadTask task) {
        synchronized (_tasks) {
            if (!_tasks.contains(task)) {
                _tasks.add(task);
            }
        }
    }

    void detachTask(DpsDownloadTask task) {
        synchronized (_tasks) {
            _tasks.remove(task);
        }
    }

    void start(DpsDownloadTask task) {
        resume(task);
    }

    /**
     * A task joining a download that already finished is told at once; one joining a running
     * download hears the start; otherwise the download is submitted.
     */
    void resume(DpsDownloadTask task) {
        boolean alreadySucceeded;
        boolean submit = false;
        synchronized (_tasks) {
            attachTask(task);
            alreadySucceeded = _isSucceeded;
            if (!alreadySucceeded && !_isRunning) {
                _isRunning = true;
                submit = true;
            }
        }

        if (alreadySucceeded) {
            task.onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
        }
        else if (submit) {
            _manager.resumeTaskRunnable(this);
        }
        else {
            task.onTaskRunnableStarted();
        }
    }

    /**
     * The download stops only when no attached task still wants it.
     */
    void pause(DpsDownloadTask task) {
        if (!hasDownloadingTask()) {
            synchronized (_tasks) {
                _isRunning = false;
            }
            _manager.stopTaskRunnable(this);
        }
    }

    /**
     * The cancelled task is told and let go. When no other task wants the file, the download is
     * dropped along with its partial temp file.
     */
    void cancel(DpsDownloadTask task) {
        detachTask(task);
        task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);

        if (!hasDownloadingTask()) {
            synchronized (_tasks) {
                _isRunning = false;
            }
            _manager.cancelTaskRunnable(this);
            _temp.delete();
        }
    }

    @Override
    public void run() {
        DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.run(%d) %s", hashCode(), _from);
        for (DpsDownloadTask task : getTasks()) {
            task.onTaskRunnableStarted();
        }

        DpsDownloadTaskStatus status;
        Throwable exception = null;
        try {
            // A run stopped by pause may still be finishing its last read when the next run
            // starts; the lock keeps the two from writing the temp file together.
            synchronized (_runLock) {
                download();
            }
            status = DpsDownloadTaskStatus.SUCCEEDED;
        }
        catch (InterruptedException | InterruptedIOException e) {
            if (e instanceof SocketTimeoutException) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Download failed: %s", _from);
                // A failed file starts over next time.
                _temp.delete();
                status = DpsDownloadTaskStatus.FAILED;
                exception = e;
            }
            else {
                // Stopped by pause or cancel, which already set the state and told the tasks.
                DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable stopped(%d) %s", hashCode(), _from);
                return;
            }
        }
        catch (Throwable t) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, t, "Download failed: %s", _from);
            // A failed file starts over next time.
            _temp.delete();
            status = DpsDownloadTaskStatus.FAILED;
            exception = t;
        }

        List<DpsDownloadTask> tasks;
        synchronized (_tasks) {
            _isRunning = false;
            _isSucceeded = status == DpsDownloadTaskStatus.SUCCEEDED;
            tasks = new ArrayList<DpsDownloadTask>(_tasks);
        }
        for (DpsDownloadTask task : tasks) {
            task.onTaskRunnableDone(status, exception);
        }
        // Done: the next request for this destination gets a new runnable, so a purged file is
        // fetched again and a failed one is retried. This stops our own future last of all.
        _manager.cancelTaskRunnable(this);
    }

    private void download() throws Exception {
        download(true);
    }

    /**
     * A 401 or 403 answer to the token sent (the server no longer knows it) invalidates the token
     * and asks once more with a new one, as EntitlementHelper.performHttpRequest does; also when a
     * download sent at the same time with the same token has invalidated it already.
     */
    private void download(boolean retryOnTokenFailure) throws Exception {
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        requestBuilder.url(_from);

        EdgeAuthToken token = null;
        if (_entity != null) {
            token = _isThumbnailDownload
                    ? _entitlementHelper.fetchThumbnailEdgeAuthToken(_entity)
                    : _entitlementHelper.fetchContentEdgeAuthToken(_entity, _parent);
            if (token != null) {
                _httpUtils.setHeaders(requestBuilder, token.getHeaders());
            }
        }
        _httpUtils.addHeaders(requestBuilder, _headers);

        // Ask only for the part a paused run did not get.
        long offset = _temp.exists() ? _temp.length() : 0;
        if (offset > 0) {
            requestBuilder.header("Range", "bytes=" + offset + "-");
        }

        Response response = _httpUtils.getHttpClient().newCall(requestBuilder.build()).execute();
        if (retryOnTokenFailure && token != null
                && (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN)) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Response code was %d. Invalidated the authentication token and retrying: %s", response.code(), _from);
            token.invalidate();
            response.close();
            download(false);
            return;
        }
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                throw new DistributionException(response.code() == 404 ? ViewerExceptionCode.NOT_FOUND : ViewerExceptionCode.BAD_RESPONSE,
                        "Download failed with HTTP " + response.code(), null, _from.toString(), response.code());
            }

            // A server that ignores the range sends the whole file again.
            boolean append = offset > 0 && response.code() == 206;
            if (!append) {
                offset = 0;
            }
            long length = body.contentLength();
            long max = length < 0 ? -1 : offset + length;

            File tempDir = _temp.getParentFile();
            if (tempDir != null) {
                tempDir.mkdirs();
            }

            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(_temp, append);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long current = offset;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    for (DpsDownloadTask task : getTasks()) {
                        task.onTaskRunnableProgress(current, max);
                    }
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            if (body != null) {
                body.close();
            }
        }

        if (_digest != null && !matchesDigest(_temp, _digest)) {
            throw new DistributionException(ViewerExceptionCode.INVALID_MD5, "MD5 mismatch for " + _to.getName(), null, _from.toString(), -1);
        }

        File toDir = _to.getParentFile();
        if (toDir != null) {
            toDir.mkdirs();
        }
        if (_to.exists()) {
            _to.delete();
        }
        if (!_temp.renameTo(_to)) {
            throw new IOException("Could not move " + _temp + " to " + _to);
        }
    }

    /**
     * The digest may be given as hex (either case) or base64.
     */
    private static boolean matchesDigest(File file, String digest) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new java.io.FileInputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
        }
        finally {
            in.close();
        }
        byte[] hash = md5.digest();
        String hex = String.format("%032x", new BigInteger(1, hash));
        return hex.equalsIgnoreCase(digest.trim())
                || Base64.encodeToString(hash, Base64.NO_WRAP).equals(digest.trim());
    }

    private boolean hasDownloadingTask() {
        for (DpsDownloadTask task : getTasks()) {
            if (task.getStatus() == DpsDownloadTaskStatus.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    private List<DpsDownloadTask> getTasks() {
        synchronized (_tasks) {
            return new ArrayList<DpsDownloadTask>(_tasks);
        }
    }
}
