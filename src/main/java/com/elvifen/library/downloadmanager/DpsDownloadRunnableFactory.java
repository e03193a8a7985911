/*
 * Creates DpsDownloadRunnable instances for DpsDownloadManager as an injectable singleton, so the
 * manager obtains every runnable through one injected object. It forwards its arguments unchanged
 * and does no checking.
 */
package com.elvifen.library.downloadmanager;

import com.elvifen.library.model.Collection;
import com.elvifen.library.model.Entity;
import com.elvifen.library.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory {

    @Inject
    public DpsDownloadRunnableFactory() {
    }

    /**
     * The arguments keep their order, with the manager passed first into the runnable.
     */
    public DpsDownloadRunnable createRunnable(DpsDownloadManager manager,
                                              URL from,
                                              File temp,
                                              File to,
                                              String digest,
                                              List<NameValuePair> headers,
                                              Entity entity,
                                              Collection parent,
                                              boolean isThumbnailDownload) {
        return new DpsDownloadRunnable(manager, from, temp, to, digest, headers, entity, parent, isThumbnailDownload);
    }
}
