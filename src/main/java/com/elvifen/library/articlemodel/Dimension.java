/*
 * Serializable width-and-height pair with value equality, a hash built from both sides, and a
 * "WxH" text form. A zero-by-zero size counts as null, and only sizes with both sides positive
 * count as valid. Custom serialization writes a leading long before the two ints, and readObject
 * reads and drops that long before restoring the sides.
 */
package com.elvifen.library.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@SuppressLint("DefaultLocale")
public class Dimension implements Serializable {
	
	public static final Dimension NULL = new Dimension();
	private static final long serialVersionUID = 1L;
    
	public int width;
	public int height;
	
	public Dimension() {
		this(0, 0);
	}
	
	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * A size such as 0x5 is neither null nor valid, since only one side is zero.
	 */
	public boolean isNull() {
		return width == 0 && height == 0;
	}
	
	public boolean isValid() {
		return width > 0 && height > 0;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		
		if (o instanceof Dimension) {
			Dimension rhs = (Dimension)o;

			// Two distinct instances with the same width and height are equal, matching hashCode
			// below.
			isEqual = (rhs == this) || (width == rhs.width && height == rhs.height);
		}

		return isEqual;
	}
	
	@Override
	public int hashCode() {
		int r = width;
		
		// Example: 3x4 gives 37*3+4 = 115, while 4x3 gives 37*4+3 = 151, so swapped sides usually
		// hash differently.
		r = 37 * r + height;

		return r;
	}
	
	@Override
	public String toString() {
		return String.format("%dx%d", width, height);
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
		out.writeInt(width);
		out.writeInt(height);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// Reads past the long that writeObject writes first, so the two ints come back in the
    	// order written.
    	in.readLong();
    	
    	width = in.readInt();
    	height = in.readInt();
    }
}
