/*
 * Checks Version.fromString and compareTo: missing parts read as zero, parsing stops at the first
 * part that is not a number, and comparison is numeric per part, major first.
 */
package com.elvifen.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Content manifests are refused below the minimum format version: the rule rests on these. */
public class VersionTest
{
	@Test
	public void parsesPartsAndStopsAtTheFirstNonNumber()
	{
		assertEquals(new Version(2, 5, 0), Version.fromString("2.5"));
		// The 7 after "x" is dropped, not taken as the revision.
		assertEquals(new Version(2, 0, 0), Version.fromString("2.x.7"));
		assertEquals(new Version(1, 7, 3), Version.fromString("1.7.3.9"));
		assertEquals(new Version(), Version.fromString(""));
	}

	@Test
	public void comparesMajorThenMinorThenRevision()
	{
		// Parts compare as numbers, so 10 beats 7 though "1.10" sorts below "1.7" as text.
		assertTrue(Version.fromString("1.10").compareTo(Version.fromString("1.7")) > 0);
		assertTrue(Version.fromString("1.6.9").compareTo(Version.fromString("1.7")) < 0);
		assertTrue(Version.fromString("2.0").compareTo(Version.fromString("1.99.99")) > 0);
		assertEquals(0, Version.fromString("1.7").compareTo(new Version(1, 7)));
	}
}
