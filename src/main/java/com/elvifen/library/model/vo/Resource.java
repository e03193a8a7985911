/*
 * Resource record whose fields are all final, ordered by length with the largest first.
 */
package com.elvifen.library.model.vo;

public class Resource implements Comparable<Resource> {

    public final String href;

    public final String type;

    public final int length;

    public final String md5;

    public Resource(String aHref, String aType, int aLength, String aMd5) {
        href = aHref;
        type = aType;
        length = aLength;
        md5 = aMd5;
    }

    // orders by descending length; null sorts last
    @Override
    public int compareTo(Resource another) {
        if (another == null) {
            return 1;
        }

        // For lengths 10 and 20 this returns 1, so the longer resource sorts first; equal lengths
        // return 0 whatever the href.
        if (length < another.length) {
            return 1;
        }

        return (length > another.length ? -1 : 0);
    }
}
