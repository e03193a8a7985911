package com.elvifen.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvifen.library.browseview.view.CardView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/**
 * Starts the app the way the launcher does, under Robolectric: the application from the manifest
 * (Robolectric creates it), then the activity the package manager resolves for MAIN/LAUNCHER. The
 * main looper runs in steps while the app's background threads work; activities the app starts
 * on the way (a sign-in screen, ...) are started in turn. Used by StartApp and AppStartTest.
 */
public class AppStart
{
	/** What the start waits for on the shown screen. */
	public interface Until
	{
		boolean reached(Activity shown);
	}

	/** The launcher activity's class, resolved from the manifest's MAIN/LAUNCHER intent filter. */
	public static Class<? extends Activity> launcherActivity() throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty())
			throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
		ActivityInfo info = found.get(0).activityInfo;
		return Class.forName(info.name).asSubclass(Activity.class);
	}

	/**
	 * Launches the launcher activity and runs the main looper in 100 ms steps until the shown
	 * activity satisfies until or timeoutMs of real time pass. Returns the activity shown last.
	 */
	public static Activity launch(Until until, long timeoutMs) throws Exception
	{
		// A device has an ANDROID_ID (the analytics' visitor id when no tracking id is known);
		// Robolectric's settings start without one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7d3c9b2468");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), launcherActivity());
		Activity shown = Robolectric.buildActivity(launcherActivity(), intent).setup().get();
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				continue;
			}
			if (until.reached(shown)) {
				// a second more for what the screen still loads (card images)
				for (int i = 0; i < 10; i++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				}
				break;
			}
			// Real time for the background executors' threads.
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** The views of the given class that are shown (they and their parents visible, on the screen). */
	public static <T extends View> List<T> shownViews(View root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found)
	{
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), type, found);
		}
	}

	/** The texts of the TextViews shown on the activity's screen, in view tree order. */
	public static List<String> shownTexts(Activity activity)
	{
		List<String> texts = new ArrayList<>();
		for (TextView view : shownViews(activity.getWindow().getDecorView(), TextView.class)) {
			CharSequence text = view.getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
		}
		return texts;
	}

	/** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, File file) throws IOException
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Runs the main looper in 100 ms steps, with real time for the background threads, until until is reached or timeoutMs pass. */
	public static boolean runUntil(Activity shown, Until until, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!until.reached(shown)) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		return true;
	}

	/** The first view of the given class in the tree, shown or not; null if none. */
	public static <T extends View> T firstView(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = firstView(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The shown card holding a TextView with this text (a tile card keeps its title hidden); null if none. */
	public static View card(Activity shown, String text)
	{
		for (CardView card : shownViews(shown.getWindow().getDecorView(), CardView.class))
			if (hasText(card, text))
				return card;
		return null;
	}

	/** Whether the view or one inside it, shown or not, is a TextView with this text. */
	public static boolean hasText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (hasText(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** The content server stand-in at the address res/raw/application_settings.xml names. */
	public static ContentServer startServer() throws IOException
	{
		return ContentServer.start("127.0.0.1", ContentServer.DEFAULT_PORT, new File("stubs/contentserver/data"));
	}

	/** Launches the app and waits (60 s at most) until the home view's cards are shown. */
	public static Activity launchHome() throws Exception
	{
		return launch(a -> shownTexts(a).contains("Harbour Lights"), 60000);
	}

	/** The web view of the HTML article shown, once it has been given its page; null before. */
	public static WebView loadedPage(Activity shown)
	{
		WebView page = firstView(shown.getWindow().getDecorView(), WebView.class);
		return page != null && shadowOf(page).getLastLoadedUrl() != null ? page : null;
	}
}
