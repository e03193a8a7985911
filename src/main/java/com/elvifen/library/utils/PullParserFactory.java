/*
 * Lazily created singleton that hands out XML pull parsers. Each buildParser call returns a new
 * parser, preferring Android's Xml.newPullParser and falling back to an XmlPullParserFactory
 * created once in the constructor when that call throws an AssertionError. Failure to create the
 * factory or the fallback parser is rethrown unchecked.
 */
package com.elvifen.library.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private static PullParserFactory _instance = null;
    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    public XmlPullParser buildParser() {
        XmlPullParser xpp = null;
        try {
            try {
                xpp = Xml.newPullParser();
            } catch (AssertionError e) {
                // fall back to the factory parser below
            }
            if (xpp == null) {
                xpp = _factory.newPullParser();
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }

        return xpp;
    }
}
