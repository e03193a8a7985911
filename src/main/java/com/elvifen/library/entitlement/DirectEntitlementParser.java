/*
 * Builds the XML credentials body for a sign-in request and reads the XML sign-in reply into a
 * DirectEntitlementResponse. Only the result attributes and the authToken text are read; every
 * other start tag goes to the skipTag helper of BaseXmlParser.
 */
package com.elvifen.library.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.elvifen.library.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class DirectEntitlementParser extends BaseXmlParser
{
	@Inject
	DirectEntitlementParser()
	{
	}
	
	public String createCredentialsPayload(String username, String password)
	{
		final String xmlTemplate = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";
		
		// Escaping keeps characters such as < or & in a username or password from altering the XML
		// structure; a null value becomes an empty element.
		Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
		if (username == null)
		{
			username = "";
		}
		if (password == null)
		{
			password = "";
		}
		
		String sanitizedUsername = xmlEscaper.escape(username);
		String sanitizedPassword = xmlEscaper.escape(password);
		
		// A null Locale makes format apply no localization, so the escaped values are inserted
		// exactly as they are.
		return String.format((java.util.Locale) null, xmlTemplate, sanitizedUsername, sanitizedPassword);
	}
	
	public DirectEntitlementResponse parseSignInResponse(InputStream inputStream)
		throws IOException
	{
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		
		// A null stream returns the default response: status -1, with a null token and a null
		// error code.
		if (inputStream != null)
		{
			try
			{
				XmlPullParser parser = createParser(inputStream);
				
				// Reads events until next returns an END_TAG, acting only on START_TAG events and
				// ignoring text or other event types.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String name = parser.getName();
					if (name.equals("result"))
					{
						// parseInt throws NumberFormatException if the attribute is absent or not
						// a number, and that exception reaches the caller unchanged.
						response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
						response.errorCode = parser.getAttributeValue(null, "errorCode");
					}
					else if (name.equals("authToken"))
					{
						response.token = readXmlTextNoFail(parser);
					}
					else
					{
						skipTag(parser);
					}
				}
			}
			catch (XmlPullParserException e)
			{
				// Parser errors are wrapped in IOException, so callers handle a single checked
				// exception type.
				throw new IOException(e);
			}
		}
		
		return response;
	}
}
