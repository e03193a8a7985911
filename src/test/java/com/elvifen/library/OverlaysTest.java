package com.elvifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.adobe.mobile.Media;
import com.elvifen.library.collectionview.view.CollectionView;
import com.elvifen.library.content.delegates.IPlayable;
import com.elvifen.library.content.overlays.BackgroundAudioService;
import com.elvifen.library.content.overlays.CustomVideoControls;
import com.elvifen.library.content.overlays.CustomVideoView;
import com.elvifen.library.content.overlays.FullscreenVideoActivity;
import com.elvifen.library.content.overlays.ImageSequenceOverlayView;
import com.elvifen.library.content.overlays.MultiStateOverlayView;
import com.elvifen.library.content.overlays.VideoOverlayView;
import com.elvifen.library.content.overlays.binding.IBindableOverlayView;
import com.elvifen.library.signal.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

/**
 * Harbour Lights' overlays (stubs/contentserver/data/content/article/harbour-lights/Overlays.xml), the article
 * opened by a tap on its card from the app's start, then tapped and swiped as a user would. The host's part: the
 * web views report their pages loaded, the media player knows the package's media files and fails on the
 * missing one as a device would.
 */
@RunWith(NewProcessRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class OverlaysTest
{
	private ContentServer _server;
	private Activity _shown;

	@Before
	public void setUp() throws Exception
	{
		_server = AppStart.startServer();
		_shown = AppStart.launchHome();
		AppStart.card(_shown, "Harbour Lights").performClick();
		assertTrue(until(a -> { AppStart.finishPageLoads(a.getWindow().getDecorView()); return view("Lamp states") != null && view("Lamp states").isShown(); }, 60000));
		String root = Uri.parse(shadowOf(this.<WebView>view("Tide table")).getLastLoadedUrl()).getPath().replace("web/tides.html", "");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(root + "audio/tide.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_shown, Uri.parse("file://" + root + "video/harbour.mp4")), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(_shown, Uri.parse("file://" + root + "video/missing.mp4")), new IOException("no such file"));
		until(a -> false, 1000);
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	private boolean until(AppStart.Until until, long timeoutMs) throws InterruptedException
	{
		return AppStart.runUntil(_shown, until, timeoutMs);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(String description)
	{
		return (T) AppStart.described(_shown.getWindow().getDecorView(), description);
	}

	private void touch(String description, int dx)
	{
		AppStart.touch(_shown, view(description), dx);
	}

	private String state(String description)
	{
		return this.<MultiStateOverlayView>view(description).getCurrentStateId();
	}

	private boolean lamp(String state) throws InterruptedException
	{
		return until(a -> state.equals(state("Lamp states")), 5000);
	}

	/** A tap moves the gallery on, ending its auto-play; the lamp follows its buttons and swipes, not a state it does not have. */
	@Test
	public void multiStateOverlaysFollowTheirBindingsAndSwipes() throws Exception
	{
		String slide = state("Harbour gallery");
		touch("Harbour gallery", 0);
		assertTrue(until(a -> !slide.equals(state("Harbour gallery")) && !this.<MultiStateOverlayView>view("Harbour gallery").isSlideshowPlaying(), 900));
		assertEquals("off", state("Lamp states"));
		touch("Next lamp state", 0);
		assertTrue(lamp("on"));
		touch("Lamp to an unknown state", 0);
		until(a -> false, 1000);
		assertEquals("on", state("Lamp states"));
		// changeState blink, sleep 400 ms, setProperty state on: the states the lamp announces, in their order
		List<String> announced = new ArrayList<>();
		Signal.Handler<IBindableOverlayView.PropertyChange> record = change -> announced.add(change.value);
		this.<MultiStateOverlayView>view("Lamp states").getPropertyChangeSignal().add(record);
		touch("Blink then on", 0);
		assertTrue(until(a -> announced.contains("on"), 5000));
		this.<MultiStateOverlayView>view("Lamp states").getPropertyChangeSignal().remove(record);
		assertEquals(Arrays.asList("blink", "on"), announced);
		assertEquals("on", state("Lamp states"));
		int pagerX = AppStart.shownViews(_shown.getWindow().getDecorView(), CollectionView.class).get(0).getScrollX();
		touch("Lamp states", -100);
		assertTrue(lamp("blink"));
		assertEquals(pagerX, AppStart.shownViews(_shown.getWindow().getDecorView(), CollectionView.class).get(0).getScrollX());
		touch("Reset lamp, stop audio", 0);
		assertTrue(lamp("off"));
		// a slideshow of the lamp's states, 300 ms each, stopping at the end
		touch("Play all", 0);
		assertTrue(until(a -> "blink".equals(state("Lamp states")) && !this.<MultiStateOverlayView>view("Lamp states").isSlideshowPlaying(), 5000));
	}

	/** A tap plays the four frames once (4 a second); a drag steps through them. */
	@Test
	public void imageSequencePlaysOnATapAndStepsOnADrag() throws Exception
	{
		ImageSequenceOverlayView turntable = view("Lamp turntable");
		assertEquals(0, turntable.getCurrentFrame());
		touch("Lamp turntable", 0);
		assertTrue(until(a -> turntable.getCurrentFrame() == 3 && !turntable.isPlaying(), 5000));
		touch("Lamp turntable", -30);
		assertTrue(until(a -> turntable.getCurrentFrame() == 1, 2000));
	}

	/** A tap plays the audio in the background service with its notification; headphones unplugged pause it. */
	@Test
	public void audioPlaysInTheBackgroundAndPausesWhenNoisy() throws Exception
	{
		touch("Sound of the tide", 0);
		assertTrue(until(a -> shadowOf(a.getApplication()).peekNextStartedService() != null, 5000));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BackgroundAudioService.class.getName(), started.getComponent().getClassName());
		ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, started).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) _shown.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("tide.wav", shown.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// the system's broadcast when the headphones are unplugged
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		until(a -> false, 300);
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		assertEquals(0, shadowOf(notifications).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT);
	}

	/** Headphones unplugged pause an audio that plays only while its page is shown, too. */
	@Test
	public void pageAudioPausesWhenNoisy() throws Exception
	{
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		touch("Sound of the tide, on this page", 0);
		assertTrue(until(a -> players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying), 5000));
		ShadowMediaPlayer playing = players.stream().filter(ShadowMediaPlayer::isReallyPlaying).findFirst().get();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(until(a -> playing.getState() == ShadowMediaPlayer.State.PAUSED, 2000));
	}

	/** A tap on the in-page video records its start with the overlay's id; its controls' pause and play record theirs. */
	@Test
	public void inPageVideoStartPauseAndResumeAreTracked() throws Exception
	{
		Media.Session before = Media.getSession("harbour-video");
		touch("Harbour at dusk", 0);
		assertTrue(until(a -> Media.getSession("harbour-video") != before && Media.getSession("harbour-video").playing, 5000));
		touch("Harbour at dusk", 0);
		CustomVideoControls controls = AppStart.firstView(view("Harbour at dusk"), CustomVideoControls.class);
		assertTrue(until(a -> controls.isShown(), 2000));
		controls.getChildAt(0).performClick();
		assertTrue(until(a -> !Media.getSession("harbour-video").playing, 2000));
		controls.getChildAt(0).performClick();
		assertTrue(until(a -> Media.getSession("harbour-video").playing, 2000));
	}

	/** In the page (a second tap shows its controls, whose button goes fullscreen), fullscreen only, a missing file. */
	@Test
	public void videosPlayInThePageOrFullscreenAndAMissingFileDoesNot() throws Exception
	{
		touch("Harbour at dusk", 0);
		assertTrue(until(a -> this.<View>view("Harbour at dusk").<CustomVideoView>findViewById(R.id.videoView).getState() == CustomVideoView.State.PLAYING, 5000));
		touch("A video whose file is not in the package", 0);
		assertTrue(until(a -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("(id = missing-video)")), 5000));
		VideoOverlayView missing = view("A video whose file is not in the package");
		assertEquals(CustomVideoView.State.UNPREPARED, missing.<CustomVideoView>findViewById(R.id.videoView).getState());
		assertEquals(IPlayable.PlayState.PAUSED, missing.getPlayDelegate().getPlayState());
		touch("Harbour at dusk, fullscreen", 0);
		Activity player = AppStart.follow(a -> a instanceof FullscreenVideoActivity, 10000);
		assertTrue(AppStart.runUntil(player, a -> a.<CustomVideoView>findViewById(R.id.videoView).getState() == CustomVideoView.State.PLAYING, 5000));
		player.onBackPressed();
		assertTrue(AppStart.follow(a -> a == _shown, 10000) == _shown);
		touch("Harbour at dusk", 0);
		until(a -> false, 1000);
		touch("Harbour at dusk", 0);
		CustomVideoControls controls = AppStart.firstView(view("Harbour at dusk"), CustomVideoControls.class);
		assertTrue(until(a -> controls.isShown(), 2000));
		controls.getChildAt(controls.getChildCount() - 1).performClick();
		assertTrue(AppStart.follow(a -> a instanceof FullscreenVideoActivity, 10000) instanceof FullscreenVideoActivity);
	}

	/** The web overlay loads its page from the package, and once loaded the page shows with it. */
	@Test
	public void webOverlayIsShownOnceItsPageLoaded() throws Exception
	{
		assertFalse(AppStart.shownTexts(_shown).contains("Downloading…"));
		WebView tides = view("Tide table");
		// (the host's WebView keeps no frame: its size is only measured)
		assertTrue(shadowOf(tides).getLastLoadedUrl().startsWith("file:///") && tides.isShown() && tides.getMeasuredWidth() > 0);
	}
}
