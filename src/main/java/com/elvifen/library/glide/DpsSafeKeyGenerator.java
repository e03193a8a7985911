package com.elvifen.library.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns a Glide cache key into a file name: the hex SHA-256 of the key's disk cache bytes. The
 * disk cache names its files this way, and pinned images are stored under the same names, so a
 * pinned file and a cached one can be found from the same key.
 */
@Singleton
public class DpsSafeKeyGenerator {

    /** Recent keys, so the digest is not computed again for every lookup. */
    private final LruCache<Key, String> _loadIdToSafeHash = new LruCache<Key, String>(1000);

    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(Key key) {
        String safeKey;
        synchronized (_loadIdToSafeHash) {
            safeKey = _loadIdToSafeHash.get(key);
        }
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            synchronized (_loadIdToSafeHash) {
                _loadIdToSafeHash.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
