package com.elvifen.library.articlemodel.parser;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.elvifen.library.utils.UriUtils;
import com.elvifen.library.utils.Version;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract super class for parsing the XML content related input files using SAX.
 * Class is {@code abstract} so it can't be used to instantiate objects of its own.
 */
abstract class AbstractXmlSaxParser {
	
	/**
	 * Closes quietly. Null is accepted and any close failure is swallowed, so callers can use it
	 * in finally blocks.
	 */
	static final void close(InputStream in) {
		if ((null != in)) {
			try {
				in.close();
			}
			catch (Exception e) {
			    // Do nothing, and don't log the exception, as this is called in normal logging to make sure IO objects were closed properly.
			}
		}
	}

    /**
     * Base SAX XML parser ContentHandler.
     */
    protected static abstract class BaseHandler extends DefaultHandler {
        
        /* Used for the characters() method */
        protected CharBuffer _charData;
        /**
         * Nesting depth of the subtree being skipped. At 0, events reach onBeginElement and
         * onEndElement.
         */
        protected int _skippedTagDepth = 0;
        
        @Override
        public void startDocument() {
             // A fresh buffer per document. endDocument nulls it, so no other event may come
             // before startDocument.
             _charData = new CharBuffer();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Inside a skipped subtree only the depth is tracked, and no callbacks fire.
            if (_skippedTagDepth > 0) {
            	_skippedTagDepth++;
            }
            else {
                // Text is collected per element. Starting any child discards the text gathered so
                // far, so onEndElement sees only text after the last element start.
                _charData.clear();
                onBeginElement(localName, attributes);        	
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // According to SAXParser doc, white space is reported back;
            // This messes up the _chardata member if we keep it;
            if (0 >= length) {
                return; // nothing to process
            }
  
            if (_skippedTagDepth == 0) {

                // most of the time, there will be nothing to report back into the _charData.
                // we will check to see if there is anything to report back
                boolean hasNonWhitespaces = false;
                // Chunks made only of space, tab, CR or LF are dropped. A chunk with any other
                // character is appended whole, surrounding whitespace included: "\n  " is dropped,
                // " ab " is kept as " ab ".
                int endIdx = start + length;
                for (int i = start; i < endIdx; i++) {
                    switch (ch[i]) {
                        case ' ':
                        case '\n':
                        case '\r':
                        case '\t':
                            continue;
                        default:
                            hasNonWhitespaces = true;
                            break;
                    }
                    
                    if (hasNonWhitespaces) {
                    	break;
                    }
                }
                
                if (hasNonWhitespaces) {
                    _charData.append(ch, start, length);
                }
            }        
        }

        @Override
        public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
            // The matching end of each skipped start, including the element passed to skipTag,
            // only unwinds the depth. onEndElement is never called for it.
            if (_skippedTagDepth > 0) {
            	_skippedTagDepth--;
            }
            else {
                // Passes the text gathered since the last element start, or "" if there is none.
                onEndElement(localName, _charData.toString());            	
            }
        }

        @Override
        public void endDocument() {
            // Release memory in case this object sticks around.
            _charData.clear();
            // After this, any character or element event would fail until startDocument runs
            // again.
            _charData = null;
        }
        
        /**
         * Parse a version string if not null. Otherwise return a given defaultValue.
         * @param data version string
         * @param defaultValue defaultValue to be returned in case data is null
         * @return {@link Version} object
         */
        protected static Version safeParseVersion(final String data, final Version defaultValue) {
            return (null != data) ? Version.fromString(data) : defaultValue;
        }

        /**
         * Parse a boolean value string.
         * @param data value string
         * @return a parsed boolean value
         */
        protected static boolean convertToBoolean(final CharSequence data) {
            return convertToBoolean(data, false);
        }

        /**
         * Parse a boolean value string.
         * @param data value string
         * @param defaultValue Default Value. Will be returned in case the data 
         * argument is null.
         * @return a parsed boolean value
         */
        protected static boolean convertToBoolean(final CharSequence data, boolean defaultValue) {
            // Exact, case-sensitive match: only "true" gives true, so "True" or "1" give false.
            return (null != data) ? "true".contentEquals(data) : defaultValue;
        }
        
        /**
         * Parse an integer value string.
         * @param data value string
         * @return a parsed integer value
         */
        protected static int convertToInt(final CharSequence data) {
            return convertToInt(data, 0);
        }

        /**
         * Parse an integer value string.
         * @param data value string
         * @param defaultValue Default Value. Will be returned in case the data 
         * argument is null.
         * @return a parsed integer value
         */
        protected static int convertToInt(final CharSequence data, final int defaultValue) {
            // Digits are read up to the first non-digit and the rest is ignored: "-42" gives -42,
            // "12px" gives 12, and "-" or "abc" give 0. An empty string throws
            // NumberFormatException, and null returns the default.
            if (null != data) {
                final int len = data.length();
                if (len <= 0) {
                    throw new NumberFormatException("Bad integer");
                }

                boolean negative = false;

                int firstCharIndex = 0;
                if (data.charAt(firstCharIndex) == '-') {
                    negative = true;
                }
                if (negative) {
                    firstCharIndex++;
                }

                int val = 0;
                for (int i = firstCharIndex; i < len; i++) {
                    char c = data.charAt(i);

                    // Chars below '0' wrap around and fail the range check
                    c -= '0';

                    if (c < 0 || c > 9) {
                        break;
                    }
                    val *= 10;
                    val += c;
                }
                return (negative ? -val : val);
            }
            else {
                return defaultValue;
            }

        }
        
        /**
         * Resolve URI. If uri is absolute, result will be returned as it is. 
         * If relative, it will be resolved against baseUri.
         * @param baseUri base URI
         * @param uri URI to be resolved
         * @return output URI
         */
        protected static Uri resolveAssetUri(final Uri baseUri, final String uri) {
            return UriUtils.resolveUri(baseUri, uri);
        }


        /**
         * Parse positional attributes.
         * @param attributes Attributes containing x, y, width and height parameters.
         * @return output Rect that contains positional parameters
         */
        protected static Rect parseRectangleAttributes(final Attributes attributes) {
            // Missing attributes count as 0. For example, x=10, y=5, width=20, height=8 gives
            // Rect(10, 5, 30, 13).
            final int x = convertToInt(attributes.getValue("x"));
            final int y = convertToInt(attributes.getValue("y"));
            final int w = convertToInt(attributes.getValue("width"));
            final int h = convertToInt(attributes.getValue("height"));
            return new Rect(x, y, x + w, y + h);
        }
        
        /**
         * Parses hex RGB with an optional 0x or 0X prefix and keeps defaultValue's alpha. Null
         * returns the default unchanged.
         */
        static int convertColor(final CharSequence data, final int defaultValue) {
            if (null != data) {
                final int len = data.length();
                int firstCharIndex = 0;

                // The prefix is stripped only when more characters follow it, so "0x" alone parses
                // as 0.
                if (len > 2) {
                    // Handle color reference e.g. 0xRRGGBB
                    char ch0 = data.charAt(0);
                    if (ch0 == '0') {
                        char ch1 = data.charAt(1);
                        if (ch1 == 'x' || ch1 == 'X') {
                            firstCharIndex += 2;
                        }
                    }
                }
                
                // Only red, green and blue are read from the input, so any alpha byte in it is
                // dropped. For example, "0xFF8000" with default alpha 0x80 gives argb(0x80, 0xFF,
                // 0x80, 0x00).
                int alpha = Color.alpha(defaultValue);

                int val = 0;
                // Stops at the first non-hex character, so a leading '#' yields 0 for all three
                // channels.
                for (int i = firstCharIndex; i < len; i++) {
                    char c = data.charAt(i);

                    if (c >= '0' && c <= '9') {
                        val = (val * 16) + c - '0';
                    } else if (c >= 'a' && c <= 'f') {
                        val = (val * 16) + c - 'a' + 10;
                    } else if (c >= 'A' && c <= 'F') {
                        val = (val * 16) + c - 'A' + 10;
                    } else {
                        break;
                    }
                }
                
                // Add alpha (maintain the same alpha as the default value)
                return Color.argb(alpha, Color.red(val), Color.green(val), Color.blue(val));
            }
            else {
                return defaultValue;
            }
        }
        
        /**
         * Puts a 0..1 opacity onto defaultValue's RGB. Null or unparseable text returns
         * defaultValue unchanged.
         */
        static int applyAlphaToColor(final CharSequence data, final int defaultValue) {
            if (null != data) {
                try {
                    final float alcoeff = Float.parseFloat(data.toString());
                    // Truncated and clamped to 0..255: 0.5 gives 127, 1.5 gives 255, -1 gives 0.
                    final int al = Math.min(Math.max((int)(alcoeff * 0xff), 0), 0xff);
                    return Color.argb(al, Color.red(defaultValue), Color.green(defaultValue), Color.blue(defaultValue));
                }
                catch (NumberFormatException e) {
                    // intentionally empty
                }
            }
            
            return defaultValue;
        }
        
        protected static float convertToFloat(final CharSequence data, final float defaultValue) {
            // Unlike applyAlphaToColor, a malformed number throws NumberFormatException here.
            return (null != data) ? Float.parseFloat(data.toString()) : defaultValue;
        }

        protected static float convertToFloat(final CharSequence data) {
            return convertToFloat(data, 0.0f);
        }
        
        /**
         * Call only from onBeginElement. The current element's start has not been counted yet, so
         * this makes the element and all its descendants skipped.
         */
        protected void skipTag(String localName) {
        	_skippedTagDepth++;
        }
        
        protected abstract void onBeginElement(String localName, Attributes attributes) throws SAXException;
        
        protected abstract void onEndElement(String localName, CharSequence chars) throws SAXException;
    }

    /**
     * An efficient CharSequence implementation intended to buffer character data parsed
     * while parsing text elements in the XML files.
     */
    protected static final class CharBuffer implements CharSequence {

        private char[] _data;
        private int _size = 0;

        /**
         * Clears current buffer. This does not release space.
         */
        void clear() {
            // Keeps the array so later appends reuse its capacity.
            _size = 0;
        }

        void append(char[] buffer, int start, int len) {
            if (0 < len) {
                final int minDelta = _size + len;
                if ((null == _data) || (_data.length < minDelta)) {
                    final char[] oldData = _data;
                    // Grows to twice the needed size. For example, 10 held plus 6 appended into a
                    // 12-slot array allocates 32.
                    _data = new char[minDelta * 2];
                    if ((null != oldData) && (0 < _size)) {
                        System.arraycopy(oldData, 0, _data, 0, _size);
                    }
                }
                System.arraycopy(buffer, start, _data, _size, len);
                _size += len;
            }
        }

        @Override
        public String toString() {
            // Returns "" while empty, including when no array was ever allocated.
            return (0 == _size) ? "" : new String(_data, 0, _size);
        }

        /* ***** CharSequence interface START ***** */

        @Override
        public int length() {
            return _size;
        }

        @Override
        public char charAt(int idx) {

            if (idx < 0 || idx >= _size) {
                throw new IndexOutOfBoundsException();
            }

            return _data[idx];
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            if (start < 0 || end < 0 || start > end || start > _size || end > _size) {
                throw new IndexOutOfBoundsException();
            }

            // _data is null only before the first append, when size is 0 and the bounds check
            // allows only (0, 0).
            if (_data != null) {
                return new String(_data, start, end - start);
            }

            return "";
        }

        /* ***** CharSequence interface END ***** */
    }
}
