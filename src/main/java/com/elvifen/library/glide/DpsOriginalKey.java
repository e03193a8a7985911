package com.elvifen.library.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 Glide cache key implementation for cached thumbnail resources.
 */
public class DpsOriginalKey implements Key {

    private final String id;
    private final Key signature;

    /**
     Constructs a new Glide cache key.
     @param id Is the unique identifier of the resource to make the cache key unique.
     @param signature Is the Glide signature. If not used, use EmptySignature.obtain().
     */
    public DpsOriginalKey(final String id, final Key signature) {
        this.id = id;
        this.signature = signature;
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.Key#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
        // The initial value is always overwritten by one of the branches below.
        boolean result = true;
        if (this == o) {
            // Same object instance.
            result = true;
        } else if (o != null && this.getClass() == o.getClass()) {
            final DpsOriginalKey that = (DpsOriginalKey)o;
            // id and signature must be non-null. A null id throws here, in hashCode() and in
            // updateDiskCacheKey().
            if (!id.equals(that.id)) {
                result = false;
            } else if (!signature.equals(that.signature)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.Key#hashCode()
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        // Combines the same two fields that equals() compares, keeping equal keys' hashes equal.
        result = 31 * result + signature.hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.bumptech.glide.load.Key#updateDiskCacheKey(java.security.MessageDigest)
     */
    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The digest takes the id's UTF-8 bytes, then the signature. Changing the order or
        // encoding changes every digest built from this key.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
