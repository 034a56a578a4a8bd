/*
 * Checks how the start screen reacts to the manifest's authCode and to the version server's
 * answers, using Start's helpers to launch the screen, run its background work and read the intent
 * it starts next. Each test begins with authCode Disabled, which SyronorContainer.isAuthorized
 * accepts, so the start goes straight to the version check. serve() puts up a fresh server with a
 * given version table, and stop() shuts it after each test.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import example.vendor.VersionCheckServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyronorStartActivityTest {
	/**
	 * The class name that the tests expect on the intent that launches the game.
	 */
	private static final String GAME = Activity.class.getName();
	private HttpsServer server;

	@Before
	public void disabled() {
		Start.meta("authCode", "Disabled");
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	private void serve(String versions) throws Exception {
		if (server != null) server.stop(0);
		Path table = Files.createTempFile("versions", ".properties");
		Files.writeString(table, versions);
		server = VersionCheckServer.start(table);
	}

	/** Starts the app and waits for its version check. */
	private static SyronorStartActivity start() throws Exception {
		SyronorStartActivity screen = Start.launch(SyronorStartActivity.class, null).get();
		Start.settle();
		return screen;
	}

	private static String started() {
		Intent intent = Start.nextStarted();
		return intent == null ? null : Start.describe(intent);
	}

	@Test
	public void authCodeDecidesTheStart() throws Exception {
		// No server is running here, and the game is still expected to launch.
		start();
		assertEquals(GAME, started());

		// A value that is no Market name: nothing is started and no dialog is shown.
		Start.meta("authCode", "Unknown");
		start();
		assertNull(started());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Android is never authorised, so the failure dialog shows and nothing starts.
		Start.meta("authCode", "Android");
		SyronorStartActivity screen = start();
		assertEquals(screen.getString(R.string.ka_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(started());
	}

	@Test
	public void backClosesTheScreen() {
		SyronorStartActivity screen = Start.launch(SyronorStartActivity.class, null).get();
		assertFalse(screen.isFinishing());
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void uncaughtErrorsStillReachTheHostsHandler() throws Exception {
		// Kept so that it can be restored in finally and later tests see the host's own handler.
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> reported = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> reported.add(error));
		try {
			start();
			Thread failing = new Thread(() -> { throw new IllegalStateException(); });
			failing.start();
			failing.join();
			// Exactly one report shows that the error reached the handler installed before the
			// screen started.
			assertEquals(1, reported.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}

	@Test
	public void currentVersionAndUnknownPackageLaunchTheGame() throws Exception {
		// The tests together show that this app's versionCode is 1: with latest 1, 1 >= 1 gives
		// SAME. An unlisted package gets a 404, and the game still launches.
		serve("jp.syronor.activation=1,1,https://www.vendor.example/dl\n");
		start();
		assertEquals(GAME, started());

		serve("other.game=9,9,https://www.vendor.example/dl\n");
		start();
		assertEquals(GAME, started());
	}

	@Test
	public void forcedUpdateOpensTheAddressAndCloses() throws Exception {
		serve("jp.syronor.activation=3,2,https://www.vendor.example/dl\n");
		SyronorStartActivity screen = start();
		assertNull(started());
		// On a forced update the negative button is hidden, so the player can't skip it: 1 <
		// lowest 2 gives T.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		Start.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " https://www.vendor.example/dl", started());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void optionalUpdateLetsThePlayerChoose() throws Exception {
		// 1 is below latest 3 but not below lowest 1, so the reply is F and both choices are
		// offered.
		serve("jp.syronor.activation=3,1,https://www.vendor.example/dl\n");
		start();
		Start.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(GAME, started());

		start();
		Start.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " https://www.vendor.example/dl", started());
	}

	@Test
	public void suffixedPackageIsTheOneLookedUp() throws Exception {
		// The suffix is appended to the package name before the lookup. The _kr entry has 1 < 2
		// and 1 >= 1, so it is an optional update that opens the kr address.
		Start.meta("multi_package_identifier", "_kr");
		serve("jp.syronor.activation_kr=2,1,https://www.vendor.example/kr\n");
		start();
		Start.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " https://www.vendor.example/kr", started());
	}
}
