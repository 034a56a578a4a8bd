package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Holds the market a game is authorised for and the result of its authorisation, one instance for
 * the process, and reports that result through syronorCallback.
 */
public class SyronorContainer {
	public enum Market { Android, Syronor, Auto, Disabled, Both, Yahoo, Tstore }

	public interface SyronorCallback {
		void onSuccessDialog(Activity activity);
		void onFailedDialog(Activity activity);
	}

	// A game may replace it with its own dialogs.
	public static SyronorCallback syronorCallback = new SyronorCallback() {
		public void onSuccessDialog(final Activity activity) {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.ka_success)
				.setMessage(R.string.ka_success_dialog)
				.setPositiveButton(R.string.ka_proceed, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Authorised now, the start screen checks for an update and launches the game.
						activity.startActivity(new Intent(activity, SyronorStartActivity.class));
						activity.finish();
					}
				})
				.show();
		}

		public void onFailedDialog(final Activity activity) {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.ka_failed)
				.setMessage(R.string.ka_failed_message)
				.setPositiveButton(R.string.ka_quit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				})
				.show();
		}
	};

	private static SyronorContainer instance;

	public boolean mTstoreCheck;
	private Activity activity;
	private Market market;

	public static synchronized SyronorContainer getInstance() {
		if( instance == null ) instance = new SyronorContainer();
		return instance;
	}

	public void init(Activity activity, Market market) {
		this.activity = activity;
		this.market = market;
	}

	// The other markets' licence services are not part of this project, so they are never authorised.
	public boolean isAuthorized() {
		return market == Market.Disabled || (market == Market.Tstore && mTstoreCheck);
	}

	public void authorize() {
		if( market == Market.Tstore ){
			activity.startActivity(new Intent(activity, TstoreActivation.class));
		}else{
			syronorCallback.onFailedDialog(activity);
		}
	}
}
