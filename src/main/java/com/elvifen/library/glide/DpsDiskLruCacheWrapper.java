package com.elvifen.library.glide;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;

/**
 * Glide's disk cache, kept as one instance the app can reach: pinning copies images that Glide
 * already cached instead of downloading them again. Files are named by DpsSafeKeyGenerator.
 */
public class DpsDiskLruCacheWrapper implements DiskCache {

    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private static DpsDiskLruCacheWrapper _wrapper = null;

    private final DpsSafeKeyGenerator _safeKeyGenerator = new DpsSafeKeyGenerator();
    private final File _directory;
    private final int _maxSize;
    private DiskLruCache _diskLruCache;

    /**
     * Returns the cache for this directory, making it on the first call. Later calls return the
     * same instance whatever they pass.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * The cache made by get(File, int), or null while Glide has not made it yet.
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        _directory = directory;
        _maxSize = maxSize;
    }

    private synchronized DiskLruCache getDiskCache() throws IOException {
        if (_diskLruCache == null) {
            _diskLruCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
        }
        return _diskLruCache;
    }

    private synchronized void resetDiskCache() {
        _diskLruCache = null;
    }

    @Override
    public File get(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            final DiskLruCache.Value value = getDiskCache().get(safeKey);
            if (value != null) {
                result = value.getFile(0);
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "Unable to get from disk cache");
        }
        return result;
    }

    @Override
    public void put(Key key, Writer writer) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            DiskLruCache.Editor editor = getDiskCache().edit(safeKey);
            // Null while another writer edits this key; its file will do.
            if (editor != null) {
                try {
                    File file = editor.getFile(0);
                    if (writer.write(file)) {
                        editor.commit();
                    }
                } finally {
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "Unable to put to disk cache");
        }
    }

    @Override
    public void delete(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            getDiskCache().remove(safeKey);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "Unable to delete from disk cache");
        }
    }

    @Override
    public synchronized void clear() {
        try {
            getDiskCache().delete();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "Unable to clear disk cache");
        } finally {
            resetDiskCache();
        }
    }
}
