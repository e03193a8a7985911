/*
 * Holds a major.minor.revision version number. Objects can be built from parts, parsed from a
 * dotted string, compared part by part in that order, printed back in dotted form, and serialized
 * by hand.
 */
package com.elvifen.library.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

// Simple class to capture version numbers in (Major).(Minor).(Revision) format
public class Version implements Serializable, Comparable<Version> {
	private static final long serialVersionUID = 1L;

	private static final Pattern _versionParsePattern = Pattern.compile("\\.");
	private int _major;
	private int _minor;
	private int _revision;

	public Version() {
		this(0, 0, 0);
	}
	
	public Version(final int major, final int minor) {
		this(major, minor, 0);
	}
	
	public Version(final int major, final int minor, final int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	@Override
	public boolean equals(final Object rhs) {
		
		boolean equals = (rhs instanceof Version);
		
		if (equals) {
			
			Version rhsVersion = (Version) rhs;
			
			// Two versions are equal when all three parts match.
			equals = rhsVersion == this || (_major == rhsVersion._major && _minor == rhsVersion._minor && _revision == rhsVersion._revision);
		}
			
		return equals;
	}

	@Override
	public int hashCode() {
		int hash = _major;
		// Each part is folded in with a factor of 37; for 1.2.3 the hash is (37*1+2)*37+3 = 1446.
		hash = 37 * hash + _minor;
		hash = 37 * hash + _revision;
		return hash;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	public static Version fromString(final String version) {

		Version result = new Version();

		// Parts missing from the string keep their default of 0, so "2.5" gives 2.5.0 and extra
		// parts beyond the third are ignored.
		String[] numbers = _versionParsePattern.split(version);

		try {
			if (numbers.length > 0) {
				result._major = Integer.parseInt(numbers[0]);
				
				if (numbers.length > 1) {
					result._minor = Integer.parseInt(numbers[1]);
					
					if (numbers.length > 2) {
						result._revision = Integer.parseInt(numbers[2]);
					}
				}
			}
		} catch (NumberFormatException ex) {
			// keep the parts parsed so far
		}

		return result;
	}

	@Override
	public int compareTo(Version rhs) {

		// Only the first differing part decides the sign: 2.1.0 against 1.9.9 gives 2 - 1 = 1.
		return (_major != rhs._major) ? (_major - rhs._major) : (_minor != rhs._minor) ? (_minor - rhs._minor) : (_revision - rhs._revision);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {				
		out.writeLong(serialVersionUID);
		
		out.writeInt(_major);
		out.writeInt(_minor);
		out.writeInt(_revision);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The leading long is read and discarded; the three ints must be read in the same order
		// writeObject writes them.
		in.readLong(); // version		
		_major = in.readInt();
		_minor = in.readInt();
		_revision = in.readInt();
	}
}
