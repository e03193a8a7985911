package com.elvifen.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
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

import com.elvifen.library.browseview.view.BrowseView;
import com.elvifen.library.browseview.view.CardView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	/** The running services, by class name. */
	private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

	/**
	 * Runs the main looper for ms of real time, as launch does; services the app starts on the
	 * way are created and given their start command, as Android would.
	 */
	public static void run(long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				ServiceController<? extends Service> service = SERVICES.get(intent.getComponent().getClassName());
				if (service == null)
					SERVICES.put(intent.getComponent().getClassName(), service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create());
				service.withIntent(intent).startCommand(0, 1);
				if (shadowOf(service.get()).isStoppedBySelf())
					SERVICES.remove(intent.getComponent().getClassName()).destroy();
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Scrolls the browse view down until the card of the content element named name shows (its
	 * card may show no title), then taps it.
	 */
	public static void tapCard(Activity shown, String name) throws Exception
	{
		for (int i = 0; i < 10; i++) {
			for (CardView card : shownViews(shown.getWindow().getDecorView(), CardView.class)) {
				if (name.equals(card.getCard().getCollectionElement().getContentElement().getName())) {
					card.performClick();
					run(8000);
					return;
				}
			}
			shownViews(shown.getWindow().getDecorView(), BrowseView.class).get(0).scrollBy(0, 400);
			run(500);
		}
		throw new AssertionError("no card of " + name);
	}

	/** Gives the first WebView on the screen the page-finished callback the host gives when its page loaded. */
	public static void pageFinished(Activity shown) throws Exception
	{
		List<View> views = new ArrayList<>();
		views.add(shown.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof WebView) {
				shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, shadowOf((WebView) view).getLastLoadedUrl());
				run(1000);
				return;
			}
			for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++)
				views.add(((ViewGroup) view).getChildAt(c));
		}
		throw new AssertionError("no WebView shown");
	}

	/** A copy of the content server's data (stubs/contentserver/data) in folder, with from replaced by to in file. */
	public static File dataWith(File folder, String file, String from, String to) throws IOException
	{
		FileUtils.copyDirectory(new File("stubs/contentserver/data"), folder);
		File changed = new File(folder, file);
		FileUtils.writeStringToFile(changed, FileUtils.readFileToString(changed, StandardCharsets.UTF_8).replace(from, to), StandardCharsets.UTF_8);
		return folder;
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
}
