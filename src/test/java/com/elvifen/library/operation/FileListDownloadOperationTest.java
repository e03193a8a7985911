package com.elvifen.library.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvifen.library.MainApplication;
import com.elvifen.library.configuration.SettingsService;
import com.elvifen.library.downloadmanager.DpsDownloadManager;
import com.elvifen.library.downloadmanager.DpsDownloadRunnable;
import com.elvifen.library.downloadmanager.DpsDownloadTask;
import com.elvifen.library.entitlement.EntitlementHelper;
import com.elvifen.library.logging.LoggingService;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.operation.exceptions.DistributionException;
import com.elvifen.library.operation.purge.PurgeManager;
import com.elvifen.library.signal.collection.SignalingArrayList;
import com.elvifen.library.signal.collection.SignalingHashMap;
import com.elvifen.library.utils.HttpUtils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dagger.ObjectGraph;
import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A list of files fetched from a 127.0.0.1 server through FileListDownloadOperation, the
 * DpsDownloadManager and its DpsDownloadRunnables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FileListDownloadOperationTest.DownloadApp.class)
public class FileListDownloadOperationTest
{
	/**
	 * Both arrays are filled in setUp: A with 'a', B with each index cast to byte, so its values
	 * wrap around every 256 bytes.
	 */
	private static final byte[] A = new byte[3000];
	private static final byte[] B = new byte[50000];

	@Rule public TemporaryFolder _folder = new TemporaryFolder();

	private HttpServer _server;
	private String _baseUrl;
	private ObjectGraph _graph;
	/**
	 * A concurrent map because the listener is called from download threads while the test thread
	 * reads it afterwards.
	 */
	private final Map<File, Long> _reported = new ConcurrentHashMap<File, Long>();

	/** The app with a graph of the download classes only, and none of its start-up work. */
	public static class DownloadApp extends MainApplication
	{
		private ObjectGraph _graph;

		@Override
		protected void init()
		{
			// Replaces the app's own start-up, so only the bindings and static injections of
			// TestModule exist in the graph.
			_graph = ObjectGraph.create(new TestModule(this));
			_graph.injectStatics();
		}

		@Override
		public ObjectGraph getApplicationGraph()
		{
			return _graph;
		}
	}

	/**
	 * The graph the download classes inject themselves from. Dagger 1 reads a module only through
	 * its $$ModuleAdapter, written here by hand. Nothing in these downloads reaches the entitlement
	 * helper (no entity), the purge manager (no purgeable) or the logging service (no bad
	 * arguments), so they are plain or empty.
	 */
	public static class TestModule
	{
		/**
		 * Keyed by class name, the form Dagger 1 uses as the key of an unqualified binding.
		 */
		final Map<String, Object> _values = new HashMap<String, Object>();

		TestModule(MainApplication app)
		{
			_values.put(MainApplication.class.getName(), app);
			_values.put(Application.class.getName(), app);
			_values.put(OkHttpClient.class.getName(), new OkHttpClient());
			_values.put(EntitlementHelper.class.getName(), new EntitlementHelper());
			// The null entries are still bound, so injecting these types yields null instead of a
			// missing-binding error.
			_values.put(PurgeManager.class.getName(), null);
			_values.put(LoggingService.class.getName(), null);
		}

		public static final class $ModuleAdapter extends ModuleAdapter<TestModule>
		{
			public $ModuleAdapter()
			{
				// In Dagger 1's ModuleAdapter order: the members/ keys name the classes the graph
				// may inject, the second array the classes whose statics injectStatics fills, then
				// overrides true, no includes, not complete and library true.
				super(TestModule.class, new String[] {"members/" + ListDownload.class.getName(), "members/" + DpsDownloadManager.class.getName(),
						"members/" + DpsDownloadRunnable.class.getName(), "members/" + HttpUtils.class.getName()},
						new Class<?>[] {SignalingHashMap.class, SignalingArrayList.class}, true, new Class<?>[0], false, true);
			}

			@Override
			public void getBindings(BindingsGroup map, final TestModule module)
			{
				// Each entry becomes a singleton ProvidesBinding under its class-name key whose
				// get returns the stored object as it is.
				for (final Map.Entry<String, Object> value : module._values.entrySet())
				{
					map.contributeProvidesBinding(value.getKey(), new ProvidesBinding<Object>(value.getKey(), true, TestModule.class.getName(), "value")
					{
						@Override
						public Object get()
						{
							return value.getValue();
						}
					});
				}
			}
		}
	}

	/** Downloads the given sources below the server's address; md5s are checked where given. */
	static class ListDownload extends FileListDownloadOperation
	{
		private final String _base;
		private final List<String> _sources;
		private final Map<String, String> _md5s;
		volatile boolean _succeeded;
		volatile boolean _failed;

		ListDownload(String base, File temp, File root, List<String> sources, Map<String, String> md5s, DpsDownloadManager manager,
				DownloadTaskProgressListener listener)
		{
			// Only the flag, folders, listener and manager are given; the remaining collaborators
			// are passed as null.
			super(false, temp, root, listener, manager, null, null, (SettingsService) null);
			_base = base;
			_sources = sources;
			_md5s = md5s;
		}

		@Override
		protected void startDownloads() throws Exception
		{
			for (String source : _sources)
			{
				// Each source is fetched relative to _base; a source missing from the md5 map
				// passes null as its md5.
				prepareAndStartDownload(_base, source, _md5s.get(source), false, null, null, false);
			}
		}

		@Override
		protected boolean shouldDownload(String source)
		{
			return true;
		}

		@Override
		protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingTasks)
		{
			// The total is fixed at 3000 + 50000 = 53000 bytes, whatever list the operation was
			// given.
			return new FileListDownloadProgress(A.length + B.length);
		}

		@Override
		protected Purgeable getPurgeable()
		{
			return null;
		}

		@Override
		protected void onOperationSuccess()
		{
			_succeeded = true;
		}

		@Override
		protected void onOperationFailure()
		{
			_failed = true;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(A, (byte) 'a');
		for (int i = 0; i < B.length; i++)
		{
			B[i] = (byte) i;
		}
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// No context is created for missing.bin, so the server answers that path with 404.
		_server.createContext("/issue/a.bin", serve(A));
		_server.createContext("/issue/img/b.bin", serve(B));
		_server.start();
		// The served contexts sit beside manifest.xml under /issue/, where the sources a.bin and
		// img/b.bin are expected.
		_baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort() + "/issue/manifest.xml";

		// This is DownloadApp's graph, built in its init when Robolectric created the application
		// for this test.
		_graph = MainApplication.getApplication().getApplicationGraph();
	}

	@After
	public void tearDown() throws Exception
	{
		_server.stop(0);
		// The next test's application is made while this one is still the static one; its receivers
		// must not reach this graph.
		Field application = MainApplication.class.getDeclaredField("_application");
		application.setAccessible(true);
		// Clearing the static reference makes getApplication stop returning this test's app once
		// the test is done.
		application.set(null, null);
	}

	@Test
	public void downloadsEveryFileIntoTheRootWithItsProgress() throws Exception
	{
		File root = _folder.newFolder("root");
		Map<String, String> md5s = new HashMap<String, String>();
		// "%032x" renders the positive BigInteger as lowercase hex padded to 32 digits, so a
		// digest with leading zero bytes keeps its leading zeros.
		md5s.put("img/b.bin", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(B))));

		ListDownload operation = run(root, Arrays.asList("a.bin", "img/b.bin"), md5s);

		assertEquals(OperationState.COMPLETED, operation.getState());
		assertTrue(operation._succeeded);
		assertArrayEquals(A, Files.readAllBytes(new File(root, "a.bin").toPath()));
		assertArrayEquals(B, Files.readAllBytes(new File(root, "img/b.bin").toPath()));
		OperationProgress progress = operation.getProgress();
		// Both files arrived whole, so current progress equals the fixed 53000-byte total and the
		// fraction is 1.0.
		assertEquals(A.length + B.length, progress.getCurrentProgress());
		assertEquals(1.0, progress.getProgressPercent(), 0.0);
		// The listener's last report for a file is its full size, 50000 bytes for b.bin.
		assertEquals(Long.valueOf(B.length), _reported.get(new File(root, "img/b.bin")));
	}

	@Test
	public void oneFailingUrlFailsTheListAndLeavesNoFileForIt() throws Exception
	{
		File root = _folder.newFolder("root");
		Map<String, String> md5s = new HashMap<String, String>();
		// a.bin arrives whole but does not match its md5, so it may not be kept either.
		md5s.put("a.bin", "00000000000000000000000000000000");

		// missing.bin gets a 404, so the whole list fails even though img/b.bin is served, and the
		// DistributionException carries that response code.
		ListDownload missing = run(root, Arrays.asList("img/b.bin", "missing.bin"), new HashMap<String, String>());
		assertEquals(OperationState.FAILED, missing.getState());
		assertTrue(missing._failed);
		assertFalse(missing._succeeded);
		assertEquals(404, ((DistributionException) missing.getThrowable()).getResponseCode());
		assertFalse(new File(root, "missing.bin").exists());

		ListDownload corrupt = run(root, Arrays.asList("a.bin"), md5s);
		assertEquals(OperationState.FAILED, corrupt.getState());
		assertFalse(new File(root, "a.bin").exists());
		// The temp folder is shared by every run in a test, so this checks that the rejected
		// download was removed from it too.
		assertFalse(new File(_folder.getRoot(), "temp/a.bin").exists());
	}

	private ListDownload run(File root, List<String> sources, Map<String, String> md5s) throws Exception
	{
		ListDownload operation = new ListDownload(_baseUrl, new File(_folder.getRoot(), "temp"), root, sources, md5s,
				_graph.get(DpsDownloadManager.class), (op, file, bytes) -> _reported.put(file, bytes));
		// Injection has to come before postConstruct; the owner delegate's check returns true for
		// every key.
		_graph.inject(operation);
		operation.postConstruct();
		operation.setOwner(new OperationOwnerDelegate(key -> true));
		operation.start();
		// Blocks the test thread until the operation finishes, whether it completes or fails.
		operation.waitForCompletion();
		return operation;
	}

	private static HttpHandler serve(byte[] body)
	{
		return exchange -> {
			// The exact body length is sent as the content length, and try-with-resources closes
			// the body to end the exchange.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		};
	}
}
