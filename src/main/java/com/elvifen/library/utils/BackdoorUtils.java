package com.elvifen.library.utils;

import android.os.Environment;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class contains methods to support the backdoor feature of the application. This is a settings file of
 * key=value lines that, when present in the file system, is read into memory.
 */
@Singleton
public class BackdoorUtils {
	private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory() .getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";

	private Map<String, String> _settings;
	private AtomicBoolean _isLoaded;

	@Inject
	public BackdoorUtils() {
		_settings = new HashMap<String, String>();
		_isLoaded = new AtomicBoolean(false);
	}

	public synchronized void loadBackdoorFile() {
		// Since we are synchronizing, we just want to
		// read in the file once. This triggers the
		// compareAndSet and we only load the file
		// data if this hasn't been done before.
		// This way we don't have to do another check
		// before calling this method.
		if(_isLoaded.compareAndSet(false, true)) {
			try {
				File backdoorFile = new File(BACKDOOR_FILE_PATH);

				if(backdoorFile.exists()) {
					FileReader fileReader = new FileReader(backdoorFile);
					BufferedReader br = new BufferedReader(fileReader);
					try {
						String currentLine = br.readLine();
						while(currentLine != null) {
							String key = this.getKeyFromLineEntry(currentLine);
							String value = this.getValueFromLineEntry(currentLine);
							if(key != null && value != null) {
								_settings.put(key.toLowerCase(), value);
								DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
							}
							currentLine = br.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						br.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getKeyFromLineEntry(String input) {
		String key = null;

		int delimeterIndex = input.indexOf("=");

		if( delimeterIndex > -1 ) {
			key = input.substring(0, delimeterIndex).trim();
		}

		return key;
	}

	private String getValueFromLineEntry(String input) {
		String value = null;

		int delimeterIndex = input.indexOf("=");

		if( delimeterIndex > -1 && delimeterIndex < input.length() )  {
			value = input.substring(delimeterIndex + 1).trim();
		}

		return value;
	}
}
