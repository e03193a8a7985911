package com.elvifen.library;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test of a class in a sandbox of its own (its own class loader), so that each start of
 * the app begins as a new process would: the app's statics (MainApplication's publication, ...)
 * hold nothing from an earlier test's start. Robolectric shares one sandbox among the tests whose
 * instrumentation is the same; a class name that is never loaded, kept out per test, tells them
 * apart.
 */
public class NewProcessRunner extends RobolectricTestRunner
{
	public NewProcessRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(method.getDeclaringClass().getName() + "$" + method.getName())
				.build();
	}
}
