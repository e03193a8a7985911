/*
 * Opens Harbour Lights from the app's start and polls the gallery while the article loads,
 * recording each change of its state id in order. The wait ends once at least two ids are recorded
 * and the slideshow has stopped. The record must then be two passes over s1, s2 and s3, and 2 s
 * more of looper time must leave the gallery on its last slide.
 */
package com.elvifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvifen.library.content.overlays.MultiStateOverlayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/**
 * Harbour Lights' gallery, a slideshow of three slides that starts by itself with loopCount 2, watched from
 * the moment the article opens (a class of its own: OverlaysTest's opening already lets it play).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SlideshowLoopCountTest
{
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void galleryPlaysTwoPassesAndStops() throws Exception
	{
		_server = AppStart.startServer();
		Activity shown = AppStart.launchHome();
		AppStart.card(shown, "Harbour Lights").performClick();
		List<String> seen = new ArrayList<>();
		assertTrue(AppStart.runUntil(shown, a -> {
			AppStart.finishPageLoads(a.getWindow().getDecorView());
			MultiStateOverlayView gallery = (MultiStateOverlayView) AppStart.described(a.getWindow().getDecorView(), "Harbour gallery");
			// An id is added only when it differs from the last one recorded; polls seeing s1, s1,
			// s2 record [s1, s2], while s1 seen again after s3 is recorded as a new entry.
			if (gallery != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(gallery.getCurrentStateId())))
				seen.add(gallery.getCurrentStateId());
			// Asking for more than one entry keeps the wait going while the slideshow has not
			// moved yet, so a gallery that is not playing on its first slide does not end it.
			return seen.size() > 1 && !gallery.isSlideshowPlaying();
		}, 60000));
		assertEquals("[s1, s2, s3, s1, s2, s3]", seen.toString());
		MultiStateOverlayView gallery = (MultiStateOverlayView) AppStart.described(shown.getWindow().getDecorView(), "Harbour gallery");
		// A condition that is never met runs the looper for the whole 2000 ms; the result is
		// ignored.
		AppStart.runUntil(shown, a -> false, 2000);
		assertEquals("s3", gallery.getCurrentStateId());
	}
}
