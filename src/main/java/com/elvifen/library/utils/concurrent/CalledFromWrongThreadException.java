package com.elvifen.library.utils.concurrent;

/**
 * If you see this exception you need to be improving how your threads
 * communicate changes to changes originating in our threads.
 * 
 *
 */
public class CalledFromWrongThreadException extends RuntimeException {
	/**
	 * Fixed so that serialized instances stay compatible when this class changes.
	 */
	private static final long	serialVersionUID	= -2198043386254966905L;

	/**
	 * @param msg
	 */
	public CalledFromWrongThreadException(final String msg) {
		super(msg);
	}
}
