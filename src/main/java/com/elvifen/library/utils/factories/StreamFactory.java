/*
 * Opens files as buffered input streams behind an injectable object, so callers get streams from
 * this factory.
 */
package com.elvifen.library.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Responsible for creating all stream objects.
 *
 */
@Singleton
public class StreamFactory {
    
    @Inject
	public StreamFactory() {
        
	}
    
    public InputStream createFileInputStream(File fileToStream)
    throws FileNotFoundException
    {
    	InputStream toReturn;
        // FileInputStream throws FileNotFoundException when the file is missing or cannot be
        // opened. The caller owns the returned stream and must close it.
        toReturn = new BufferedInputStream(new FileInputStream(fileToStream));
        return toReturn;
    }
}
