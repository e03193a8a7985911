/*
 * Keeps the Context passed to its injected constructor and declares no other members.
 */
package com.elvifen.library.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {

	private Context _context;
	
	@Inject
	public AssetUtils(Context context) {
		_context = context;
	}	
}
