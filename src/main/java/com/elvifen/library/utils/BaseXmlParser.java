package com.elvifen.library.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
	
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		@Override
        public Date parse(String string, ParsePosition position) {
			return string.endsWith("Z") ?
					super.parse(string.substring(0, string.length() - 1) + "GMT", position) :
					super.parse(string.replaceFirst(":(?=[0-9]{2}$)",""), position);
        }
	};
	
	protected static XmlPullParser createParser(InputStream data) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(data, null);
		
		return parser;
	}
	
	/**
	 * Helper method for reading the text contained within an XML tag.	 
	 * <p>
	 * <b>NOTE:</b>This function will leave the parser one tag past the end of the text. 
	 * </p>
	 * @return a string containing the text, or null if there's no text.
	 */
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String xmlText = null;
		
		if (parser.next() == XmlPullParser.TEXT){
			xmlText = parser.getText();
			parser.nextTag();	
		}
		
		return xmlText;
	}
	
	/**
	 * This is the same as readXmlText, however it silently handles the case where text might be null to return at least an empty string.
	 * If text is null, the method will return an empty string ""
	 * Helper method for reading the text contained within an XML tag.
	 * <p>
	 * <b>NOTE:</b>This function will leave the parser one tag past the end of the text. 
	 * </p>
	 * @return a string containing the text, or an empty string if there's no text
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String xmlText = readXmlText(parser);
		
		if (xmlText == null)
		{
			xmlText = "";
		}
		
		return xmlText;
	}
	
	/**
	 * Helper method for skipping parsing of tags we don't care about.
	 * <p>
	 * <b>NOTE:</b>This function will leave the parser at the end tag of the skipped element. 
	 * </p>
	 */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;

        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                        depth--;
                        break;
                        
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
            }
        }
    }
	
	/**
	 * Attempts to parse a date string.  We use a synchronized block to prevent crashes
	 * if multiple parsers try to call this at the same time.  
	 */
	public static Date parseDateString(String dateString) throws ParseException
	{
		Date date = null;
		
		if (dateString != null && !dateString.isEmpty())
		{
			synchronized(_dateParser)
			{
				date = _dateParser.parse(dateString);
			}
		}
		
		return date;		
	}

}
