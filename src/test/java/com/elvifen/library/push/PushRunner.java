package com.elvifen.library.push;

import com.elvifen.library.PreflightRunner;

import org.junit.runners.model.InitializationError;

/**
 * Runs a class on the app's resources with push turned on (PushEnabled true in
 * res/raw/application_settings.xml), which it makes first with `tools/android-resources.sh push`.
 */
public class PushRunner extends PreflightRunner
{
	public PushRunner(Class<?> testClass) throws Exception
	{
		super(testClass);
		if (new ProcessBuilder("bash", "tools/android-resources.sh", "push").inheritIO().start().waitFor() != 0)
			throw new InitializationError("tools/android-resources.sh push failed");
	}

	@Override
	protected String flavour()
	{
		return "push";
	}
}
