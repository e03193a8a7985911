package com.elvifen.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.elvifen.library.model.CardTemplate;
import com.elvifen.library.model.vo.ArticleDescriptor;
import com.elvifen.library.model.vo.CardTemplateDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The delivery parser's refusals, which its callers turn into failed refreshes and page loads,
 * the product ids answer, the edge auth token times the entitlement code relies on, and card
 * templates read on a device whose language is Turkish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityDeliveryServiceParserTest
{
	private final EntityDeliveryServiceParser _parser = new EntityDeliveryServiceParser();

	@Before
	public void setUp()
	{
		_parser._jsonFactory = new JsonFactory();
	}

	private static InputStream json(String text)
	{
		return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void refusesBrokenForeignOrUnaddressableDocuments()
	{
		String[] documents = {
				"{'entityType': 'article', '_links': {'self': {'href': '/a'}",   // cut off
				"",                                                              // empty body
				"['not', 'an', 'entity']",
				"{'entityType': 'view', '_links': {'self': {'href': '/v'}}}",      // a collection
				"{'entityType': 'article', 'entityName': 'a'}",                  // no self link
				"{'_links': {'self': {'href': '/a'}}, 'isAd': 'sometimes'}",
				"{'_links': {'self': {'href': '/a'}}, 'published': 'last tuesday'}",
		};
		for (String document : documents)
		{
			try
			{
				_parser.parseArticle(json(document));
				fail("accepted " + document);
			}
			catch (EntityDeliveryServiceParserException expected)
			{
			}
		}
	}

	@Test
	public void readsProductIdsAndMeasuresTokensAgainstTheServerClock() throws Exception
	{
		assertEquals(Arrays.asList("p1", "p2"), _parser.parseProductIds(json("{'productIds': ['p1', 'p2']}")));
		assertEquals(Arrays.asList("p3"), _parser.parseProductIds(json("['p3']")));
		assertEquals(0, _parser.parseProductIds(json("{}")).size());

		// The device clock runs 500 s behind the server's: the token still lasts the hour the
		// server gave it, counted from the device time of the request.
		ArticleDescriptor desc = new ArticleDescriptor();
		desc.edgeAuthTokenExpiration = 10_000L + 3600;
		_parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, 9_500_000L, 10_000_000L);
		assertEquals(Long.valueOf(9_500), desc.edgeAuthTokenTimestamp);
		assertEquals(Long.valueOf(3600), desc.edgeAuthTokenDuration);

		// Without a Date header the request time stands in for the server's.
		_parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, 9_500_000L, -1);
		assertEquals(Long.valueOf(4100), desc.edgeAuthTokenDuration);
	}

	@Test
	public void readsCardTemplatesOnATurkishDevice() throws Exception
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			CardTemplateDescriptor template = _parser.parseCardTemplate(json("{'entityType': 'cardTemplate', "
					+ "'_links': {'self': {'href': '/c'}}, 'blueprint': 'imageTop', 'padding': {'right': '8dip'}}"));
			assertEquals(CardTemplate.CardBlueprint.IMAGE_TOP, template.blueprint);
			assertEquals("8dip", template.padding.get(CardTemplate.Layout.RIGHT));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}
}
