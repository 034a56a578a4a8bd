package jp.syronor.activation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpsServer;

import example.vendor.VersionCheckServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the library as a game would, with Robolectric as the host: the manifest's meta-data, each
 * overridden by a -D property of its name, then SyronorStartActivity and each screen of this
 * project that it opens, printing what each screen shows. The stand-in version server answers
 * from stubs/versions.properties, or -Dversions=FILE. -Dpress=positive|negative|cancel answers a
 * dialog that is showing.
 *     mvn -q test -Dtest=Start -DauthCode=Tstore
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final ExecutorService background = Executors.newSingleThreadExecutor();

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final Set<Activity> closed = new HashSet<>();
	private int dialogs, toasts;

	/** Sets a meta-data entry of the app's manifest, as a game gives it. */
	static void meta(String name, String value) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(name, value);
	}

	/** Starts a screen of this project; AsyncTasks run on a background thread that settle() waits for. */
	static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
		ShadowPausedAsyncTask.overrideExecutor(background);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Runs the main looper and waits for the background task, in rounds, as each may post to the other. */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			background.submit(() -> { }).get();
		}
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The activity class that an intent opens, or its action and address. */
	static String describe(Intent intent) {
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	/** Presses a button of the latest dialog and waits for what it starts. */
	static void press(int which) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		settle();
	}

	@Test
	public void run() throws Exception {
		for (String name : new String[] {"authCode", "AID", "PlayMainActivity", "multi_package_identifier"})
			if (System.getProperty(name) != null) meta(name, System.getProperty(name));
		HttpsServer server = VersionCheckServer.start(Paths.get(System.getProperty("versions", "stubs/versions.properties")));
		try {
			Intent next = new Intent(RuntimeEnvironment.getApplication(), SyronorStartActivity.class);
			boolean pressed;
			do {
				if (next != null) open(next);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				settle();
				pressed = show();
				next = nextStarted();
			} while (next != null || pressed);
		} finally {
			server.stop(0);
		}
	}

	private void open(Intent intent) throws ClassNotFoundException {
		if (!screens.isEmpty()) screens.get(screens.size() - 1).pause();
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (SyronorStartActivity.class.getName().equals(name) || TstoreActivation.class.getName().equals(name)) {
			System.out.println("screen: " + intent.getComponent().getShortClassName());
			screens.add(launch(Class.forName(name).asSubclass(Activity.class), intent));
		} else {
			System.out.println("opens: " + describe(intent));
		}
	}

	/** Prints the new toasts and dialogs and the screens that closed; true when it pressed a button. */
	private boolean show() {
		boolean pressed = false;
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++) {
			AlertDialog dialog = (AlertDialog) shown.get(dialogs);
			ShadowAlertDialog shadow = shadowOf(dialog);
			StringBuilder buttons = new StringBuilder();
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) buttons.append(" [").append(button.getText()).append(']');
			}
			System.out.println("dialog: " + shadow.getTitle() + " / " + shadow.getMessage() + buttons);
			String press = System.getProperty("press");
			if (press != null && dialog.isShowing()) {
				System.out.println("press: " + press);
				if (press.equals("cancel")) dialog.cancel();
				else dialog.getButton(press.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				pressed = true;
			}
		}
		for (ActivityController<? extends Activity> screen : screens)
			if (screen.get().isFinishing() && closed.add(screen.get()))
				System.out.println("closes: " + screen.get().getLocalClassName());
		return pressed;
	}
}
