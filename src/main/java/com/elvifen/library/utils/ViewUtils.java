/*
 * Wraps two view operations as instance methods, so callers can get them through injection rather
 * than calling them statically.
 */
package com.elvifen.library.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewUtils{
	
	@Inject
	public ViewUtils(){
		
	}
	
	public boolean isAttachedToWindow(View  v)
	{
		// Goes through ViewCompat so the attached-to-window check works on any API level.
		return ViewCompat.isAttachedToWindow(v);
	}
	public void addView (ViewGroup parent, View child)
	{
		parent.addView(child);
	}

}
