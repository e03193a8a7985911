/*
 * Copies the content server's stub data into a temporary folder, starts a server on the copy,
 * signs in and opens the "Library Demo" project until its preview shows "Harbour Lights". It then
 * strips two permission names from the copied accounts.json and relaunches the app, expecting a
 * CollectionActivity under a dialog that shows "Access removed". Editing the copy leaves the
 * shared stub data untouched for other tests.
 */
package com.elvifen.library.preflightview;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvifen.library.AppStart;
import com.elvifen.library.PreflightRunner;
import com.elvifen.library.collectionview.CollectionActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

/**
 * A project the account opened and then lost access to (its permissions removed on the server):
 * the app opened again goes back to the project's preview and shows "Access removed".
 */
@RunWith(PreflightRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@LooperMode(LooperMode.Mode.PAUSED)
public class PreflightAccessRevokedTest
{
	@Rule
	public TemporaryFolder _data = new TemporaryFolder();
	private ContentServer _server;

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void reopenedProjectWithoutAccessIsRefused() throws Exception
	{
		Path data = _data.getRoot().toPath();
		try (Stream<Path> files = Files.walk(new File(PreflightProjectsTest.DATA).toPath())) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Maps each walked path to the same relative place under the temporary root, e.g.
				// DATA/accounts.json to root/accounts.json; the walk's own root maps to the
				// temporary root itself.
				Path copy = data.resolve(new File(PreflightProjectsTest.DATA).toPath().relativize(file).toString());
				// Files.walk yields a directory before its entries, so copying a subdirectory
				// first creates it empty and its files can then land in it; the temporary root
				// already exists and is skipped.
				if (!Files.isDirectory(copy))
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		_server = AppStart.startServer(data.toFile());
		AppStart.tap(PreflightProjectsTest.signIn(), "Library Demo");
		AppStart.follow(a -> AppStart.shownTexts(a).contains("Harbour Lights"), 60000);

		Path accounts = data.resolve("accounts.json");
		// The match is literal, so the two names must appear exactly as written, with one space
		// after the comma.
		Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
				.replace("\"producer_content_view\", \"producer_preview\"", "").getBytes(StandardCharsets.UTF_8));
		// Waits up to 30 s for any dialog to be showing after the relaunch.
		Activity shown = AppStart.launch(a -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000);
		assertTrue(shown instanceof CollectionActivity);
		assertTrue(AppStart.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Access removed"));
	}
}
