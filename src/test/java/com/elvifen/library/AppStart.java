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
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvifen.library.browseview.view.BrowseView;
import com.elvifen.library.browseview.view.CardView;
import com.elvifen.library.collectionview.view.ArticleView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import contentserver.ContentServer;

/**
 * Starts the app the way the launcher does, under Robolectric: the application from the manifest
 * (Robolectric creates it), then the activity the package manager resolves for MAIN/LAUNCHER. The
 * main looper runs in steps while the app's background threads work; activities the app starts
 * on the way (a sign-in screen, ...) are started in turn, over the one that started them, and a
 * finished one gives the screen (and its result) back to the one below. Used by StartApp and the
 * tests.
 */
public class AppStart
{
	/** The started activities, the shown one last, each with the request it was started for. */
	private static final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
	private static final List<ShadowActivity.IntentForResult> _requests = new ArrayList<>();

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
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), until, timeoutMs);
	}

	/** As launch(until, timeoutMs), the app started for the given intent (a link's, ...) instead of the launcher's. */
	public static Activity launch(Intent intent, Until until, long timeoutMs) throws Exception
	{
		// A device has an ANDROID_ID (the analytics' visitor id when no tracking id is known);
		// Robolectric's settings start without one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7d3c9b2468");
		// Robolectric's native graphics look up their java.nio classes on first use: done here on the main
		// thread, as a first use by a background decode can abort the JVM ("JniConstants: Class not found").
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE)
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		ActivityInfo info = resolve(intent);
		intent.setClassName(info.packageName, info.name);
		_stack.clear();
		_requests.clear();
		_stack.add(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup());
		_requests.add(null);
		return follow(until, timeoutMs);
	}

	/** Goes on from the shown activity as launch does, until it satisfies until or timeoutMs pass. */
	public static Activity follow(Until until, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (step())
				continue;
			Activity shown = shown();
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
		return shown();
	}

	/** Hands the app an intent from outside (a link another app opens): follow delivers it as Android does. */
	public static void deliver(Intent intent)
	{
		ActivityInfo info = resolve(intent);
		shown().startActivity(new Intent(intent).setClassName(info.packageName, info.name));
	}

	/** The app's activity the package manager resolves for an intent. */
	private static ActivityInfo resolve(Intent intent)
	{
		Context context = RuntimeEnvironment.getApplication();
		ResolveInfo found = context.getPackageManager().resolveActivity(new Intent(intent).setPackage(context.getPackageName()), 0);
		if (found == null)
			throw new IllegalStateException("no activity in the manifest for " + intent);
		return found.activityInfo;
	}

	private static Activity shown()
	{
		return _stack.get(_stack.size() - 1).get();
	}

	/**
	 * Starts the activity last asked for (over the shown one, which stops; FLAG_ACTIVITY_CLEAR_TOP
	 * ends those from an instance of its class up), or ends finished activities, giving a result to
	 * the one below and the screen back to it. False when there was nothing to do.
	 */
	private static boolean step() throws Exception
	{
		ShadowActivity.IntentForResult next = shadowOf(shown()).getNextStartedActivityForResult();
		if (next != null && next.intent.getComponent() != null) {
			shadowOf(shown()).getNextStartedActivity();
			Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
			// an activity the manifest makes singleTop, shown already, is paused for the intent's onNewIntent
			if (type == shown().getClass() && resolve(next.intent).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
					&& (next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
				_stack.get(_stack.size() - 1).pause().newIntent(next.intent).resume();
				return true;
			}
			for (int i = 0; i < _stack.size() && (next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i++) {
				if (_stack.get(i).get().getClass() == type) {
					for (int j = i; j < _stack.size(); j++)
						_stack.get(j).get().finish();
					break;
				}
			}
			_stack.get(_stack.size() - 1).pause().stop();
			_stack.add(Robolectric.buildActivity(type, next.intent).setup());
			_requests.add(next.requestCode >= 0 ? next : null);
			return true;
		}
		boolean ended = false;
		for (int i = _stack.size() - 1; i >= 0; i--) {
			Activity activity = _stack.get(i).get();
			if (!activity.isFinishing() || _stack.size() == 1)
				continue;
			boolean top = i == _stack.size() - 1;
			if (top)
				_stack.get(i).pause().stop();
			_stack.get(i).destroy();
			ShadowActivity.IntentForResult request = _requests.get(i);
			_stack.remove(i);
			_requests.remove(i);
			if (top) {
				ActivityController<? extends Activity> below = _stack.get(_stack.size() - 1);
				below.restart();
				if (request != null)
					shadowOf(below.get()).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				below.resume();
			}
			ended = true;
		}
		return ended;
	}

	/**
	 * Taps the shown view with this text (or the clickable view holding it, or the list row holding
	 * it) on the activity's screen.
	 */
	public static void tap(Activity activity, String text)
	{
		for (TextView view : shownViews(activity.getWindow().getDecorView(), TextView.class)) {
			if (text.equals(String.valueOf(view.getText()).trim())) {
				View target = view;
				while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView))
					target = (View) target.getParent();
				if (target.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) target.getParent();
					list.performItemClick(target, list.getPositionForView(target), 0);
				} else
					target.performClick();
				return;
			}
		}
		throw new AssertionError("no \"" + text + "\" shown: " + shownTexts(activity));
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

	/** Gives the web views their page-finished callbacks (finishPageLoads) until the shown article's page had its own (a page beside it may hold web overlays). */
	public static void pageFinished(Activity shown) throws Exception
	{
		runUntil(shown, a -> {
			finishPageLoads(a.getWindow().getDecorView());
			return shownPage(a) != null && _finished.containsKey(shownPage(a));
		}, 60000);
		run(1000);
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
		return shownTexts(activity.getWindow().getDecorView());
	}

	/** The texts of the TextViews shown in a window (an activity's, a dialog's), in view tree order. */
	public static List<String> shownTexts(View root)
	{
		List<String> texts = new ArrayList<>();
		for (TextView view : shownViews(root, TextView.class)) {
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

	private static final Map<WebView, String> _finished = new WeakHashMap<>();

	/** The host's part (Robolectric's WebView loads nothing): each web view whose page was asked for reports it finished, once a URL. */
	public static void finishPageLoads(View view)
	{
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			if (url != null && !url.equals(_finished.put((WebView) view, url)))
				shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, url);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			finishPageLoads(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * The web view of the article on the screen once it was given its page; null before. (This host's
	 * WebView takes no frame, so it is found inside the article view that is shown.)
	 */
	public static WebView shownPage(Activity shown)
	{
		for (ArticleView article : shownViews(shown.getWindow().getDecorView(), ArticleView.class)) {
			WebView page = firstView(article, WebView.class);
			if (page != null && shadowOf(page).getLastLoadedUrl() != null)
				return page;
		}
		return null;
	}

	/** Swipes across the screen from right to left, as a finger turns to the next page. */
	public static void swipe(Activity shown) throws Exception
	{
		long start = SystemClock.uptimeMillis();
		shown.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 350, 400, 0));
		for (int i = 1; i <= 10; i++)
			shown.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, 350 - i * 30, 400, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** The view with this content description (an overlay's accessibility label), shown or not; null if none. */
	public static View described(View view, String description)
	{
		if (description.contentEquals(String.valueOf(view.getContentDescription())))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = described(((ViewGroup) view).getChildAt(i), description);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A finger put down on the view's middle, moved dx pixels in 5 steps and lifted. */
	public static void touch(Activity shown, View v, int dx)
	{
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		float x = at[0] + v.getWidth() / 2f - dx / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; dx != 0 && i <= 5; i++)
			shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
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
		return startServer(new File("stubs/contentserver/data"));
	}

	/** The same, answering from the data in the given folder. */
	public static ContentServer startServer(File data) throws IOException
	{
		return ContentServer.start("127.0.0.1", ContentServer.DEFAULT_PORT, data);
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
