/*
 * Checks DirectEntitlementParser in both directions. The credentials XML it builds escapes markup
 * characters and writes a null password as an empty element. Sign-in parsing takes the status and
 * error code from the result element's attributes and the token from authToken, leaving the token
 * null when that element is absent.
 */
package com.elvifen.library.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The direct sign-in body and its answer, as DirectEntitlementService sends and reads them. */
@RunWith(RobolectricTestRunner.class)
public class DirectEntitlementParserTest
{
	private final DirectEntitlementParser _parser = new DirectEntitlementParser();

	/**
	 * The parser reads a stream, so the string is wrapped as UTF-8 bytes.
	 */
	private DirectEntitlementResponse parse(String xml) throws IOException
	{
		return _parser.parseSignInResponse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void credentialsAreEscapedSoTheyCannotAddElements()
	{
		// <, > and & become &lt;, &gt; and &amp;, so the address stays text inside emailAddress.
		assertEquals("<credentials><emailAddress>a&lt;b&gt;&amp;c</emailAddress><password></password></credentials>",
				_parser.createCredentialsPayload("a<b>&c", null));
	}

	@Test
	public void readsTheTokenAndTheCodes() throws IOException
	{
		DirectEntitlementResponse ok = parse("<result httpResponseCode=\"200\"><authToken>T0K</authToken></result>");
		assertEquals(200, ok.httpResponseCode);
		assertEquals("T0K", ok.token);

		// Unknown nested elements such as <other><x/></other> are passed over, and with no
		// authToken the token stays null.
		DirectEntitlementResponse refused = parse("<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"><other><x/></other></result>");
		assertEquals(401, refused.httpResponseCode);
		assertEquals("InvalidCredentials", refused.errorCode);
		assertNull(refused.token);
	}
}
