package com.elvifen.library.entitlement;

import com.elvifen.library.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable token data plus a validity flag that any thread may clear.
 */
public class EdgeAuthToken
{
	/** Access token */
	public final String		token;
	
	/** timestamp */
	public final long		timestamp;
	
	/** Duration */
	public final long		duration;
	
	/** Scope */
	public final String		scope;
	
	/**
	 * volatile so an invalidate on one thread is seen by isValid on other threads without locking.
	 */
	private volatile boolean _isValid = true;
	
	private List<NameValuePair> _headers = null;
	
	/**
	 * @param token - Access token
	 * @param timestamp - Timestamp
	 * @param duration - Duration
	 * @param scope - Scope for the token
	 */
	public EdgeAuthToken(String token, long timestamp, long duration, String scope)
	{
		this.token = token;
		this.timestamp = timestamp;
		this.duration = duration;
		this.scope = scope;
	}

	/**
	 * @return Boolean value representing the life of the Token.
	 */
	public boolean isValid()
	{
		return _isValid;
	}
	
	/**
	 * Invalidates the token
	 */
	public void invalidate()
	{
		_isValid = false;
	}
	
	/**
	 * @return {@link List}<{@link NameValuePair}> A list of http headers for the Token
	 */
	public synchronized List<NameValuePair> getHeaders()
	{
		// Headers are built once and then cached. A null token yields an empty list.
		if(_headers == null)
		{
			_headers = new ArrayList<NameValuePair>();
			if(token !=null)
			{
				_headers.add(new NameValuePair("x-dps-edgeauth-token", token));
			}
		}
		return _headers;
	}
}
