package com.elvifen.library.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collection;
import java.util.Map;

/** The app's settings as LocalSettingsReader gets them from res/raw/application_settings.xml. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalSettingsReaderTest
{
	@Test
	public void readsTheBundledSettingsUnderTheirPaths()
	{
		Map<String, Object> settings = new LocalSettingsReader(RuntimeEnvironment.getApplication()).getSettings();

		// The endpoints come from the configuration service on this machine.
		assertEquals("http://127.0.0.1:8765/configuration", settings.get("Endpoints/ConfigurationService"));
		assertEquals("library-demo", settings.get("ProjectId"));
		// The marketplace is the name of the tag inside <Marketplace>.
		assertEquals("GooglePlay", settings.get("Marketplace"));
		assertEquals("false", settings.get("PushEnabled"));
		assertEquals("15", settings.get("MeteringDwell/Phone"));
		assertEquals(3, ((Collection<?>) settings.get("SupportedRenditions")).size());
		// Containers are paths, not values.
		assertNull(settings.get("Endpoints"));
		assertTrue(settings.get("CachePurgeThreshold") instanceof String);
	}
}
