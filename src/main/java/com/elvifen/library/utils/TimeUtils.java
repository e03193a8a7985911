package com.elvifen.library.utils;

import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper for static convenience methods that access global time
 *
 */
@Singleton
public class TimeUtils {
	
	/**
	 * Takes no dependencies. Callers get the clock through injection instead of calling
	 * SystemClock directly.
	 */
	@Inject
	public TimeUtils() {
		
	}
	
	/**
	 * Convenience delegate to Android's SystemClock.elapsedRealtimeNanos()
	 * {@link android.os.SystemClock#elapsedRealtimeNanos()}
	 * 
	 * @return Nanoseconds since boot, including time spent in sleep
	 */
	public long getElapsedRealtimeNanos() {
		return SystemClock.elapsedRealtimeNanos();
	}
}
