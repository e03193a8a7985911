/*
 * Loads a shared resource's downloaded manifest.json into memory. doWork reads the file from the
 * resource's root folder, parses it with the manifest reader and stores the descriptor on the
 * shared resource, where the resource download step reads it. If a descriptor is already present,
 * it does nothing.
 */
package com.elvifen.library.operation.download;

import com.elvifen.library.articlemodel.parser.ManifestJsonReader;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.model.SharedResource;
import com.elvifen.library.model.vo.ManifestJsonDescriptor;
import com.elvifen.library.operation.Operation;
import com.elvifen.library.operation.OperationProgress;
import com.elvifen.library.utils.FileUtils;
import com.elvifen.library.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

import static com.elvifen.library.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress>
{
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;
    private final SharedResource _sharedResource;

    public SharedResourceJsonParseOperation(SharedResource sharedResource,
                                            FileUtils fileUtils,
                                            StreamFactory streamFactory,
                                            ManifestJsonReader manifestJsonReader)
    {
        super(true);
        _isCancelable = false;
        _isPausable = false;
        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Skipping when a descriptor is set makes reruns harmless. The file comes from the json
        // download step, which the operation list runs before this one.
        if (_sharedResource.getManifestJson() == null)
        {
            String basePath = _sharedResource.getRoot().getAbsolutePath();
            DpsLog.d(SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s",
                     _sharedResource.getId(), basePath);
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            // Errors from the reader propagate out of doWork and leave the descriptor null, so the
            // list's parse check still reports work to do.
            ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
            // The operation passes its own key and itself along with the descriptor.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);
            DpsLog.d(SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s",
                     _sharedResource.getId(), basePath);
        }
    }

    @Override
    public String getThreadDescription()
    {
        // Labels the thread with the shared resource id.
        return _sharedResource.getId();
    }
}
