/*
 * Content whose playback is controlled through an IPlayable delegate.
 */
package com.elvifen.library.content;

import com.elvifen.library.content.delegates.IPlayable;

public interface IPlayableContent
{
 	public IPlayable getPlayDelegate();
}
