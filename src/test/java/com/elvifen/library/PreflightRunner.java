package com.elvifen.library;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a class on the preflight flavour's resources and manifest, which
 * `tools/android-resources.sh preflight` makes in target/preflight, instead of the build's.
 */
public class PreflightRunner extends RobolectricTestRunner
{
	public PreflightRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties()
	{
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("target/" + flavour() + "/test_config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("no " + flavour() + " resources: run tools/android-resources.sh " + flavour(), e);
		}
		return properties;
	}

	protected String flavour()
	{
		return "preflight";
	}
}
