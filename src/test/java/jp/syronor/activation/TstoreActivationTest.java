package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.skt.arm.ArmManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TstoreActivationTest {
	@Before
	public void unpaid() {
		// Cleared so a test starts unauthorised whatever an earlier test left behind.
		SyronorContainer.getInstance().mTstoreCheck = false;
		ArmManager.answerForTest(20);
	}

	/** Starts the app as its manifest has it (authCode Tstore) and follows it to the T store screen. */
	private TstoreActivation authorise() {
		// Its intent is null and the manifest gives authCode Tstore, so authorize() starts
		// TstoreActivation, and that intent is launched next.
		Start.launch(SyronorStartActivity.class, null);
		Intent next = Start.nextStarted();
		assertEquals(TstoreActivation.class.getName(), next.getComponent().getClassName());
		return Start.launch(TstoreActivation.class, next).get();
	}

	private static CharSequence latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
	}

	@Test
	public void unpaidShowsAuthErrorAndFailureDialogThatCloses() throws Exception {
		TstoreActivation screen = authorise();
		// The ARM answer is posted to the main looper, so it arrives only when the looper runs.
		Start.settle();
		assertEquals(screen.getString(R.string.ka_tstore_auth_error), ShadowToast.getTextOfLatestToast());
		assertEquals(screen.getString(R.string.ka_failed), latestDialogTitle());
		Start.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertFalse(SyronorContainer.getInstance().isAuthorized());
	}

	@Test
	public void paidShowsSuccessDialogThatLaunchesGame() throws Exception {
		ArmManager.answerForTest(1);
		TstoreActivation screen = authorise();
		Start.settle();
		assertEquals(screen.getString(R.string.ka_success), latestDialogTitle());
		Start.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// The success dialog's button starts the start screen, which now counts as authorised and
		// launches the game.
		Start.launch(SyronorStartActivity.class, Start.nextStarted());
		Start.settle();
		assertEquals(Activity.class.getName(), Start.nextStarted().getComponent().getClassName());
	}

	@Test
	public void eachFailureShowsItsMessage() {
		ArmManager.answerForTest(3);
		TstoreActivation screen = authorise();
		assertEquals(screen.getString(R.string.ka_tstore_no_tstore_error), ShadowToast.getTextOfLatestToast());
		// The failure dialog follows the toast after about 2 seconds. At 1900 ms the latest dialog
		// is still the one titled Auth, and 100 ms later it is the failure dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals("Auth", latestDialogTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(screen.getString(R.string.ka_failed), latestDialogTitle());

		ArmManager.answerForTest(7);
		authorise();
		// The first screen is reused only to read string resources.
		assertEquals(screen.getString(R.string.ka_tstore_unknown_error), ShadowToast.getTextOfLatestToast());

		// With no active network, the no-internet message is expected instead of an ARM state
		// message.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		authorise();
		assertEquals(screen.getString(R.string.ka_tstore_no_internet_error), ShadowToast.getTextOfLatestToast());
	}
}
