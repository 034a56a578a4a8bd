/*
 * Reads the "AID" meta-data in onStart and immediately starts ArmManager authentication with it
 * while a progress dialog is shown. ArmManager calls back onArmResult, which dismisses that dialog
 * and maps arm.nNetState to success or to an error message. It then records the outcome in the
 * container's mTstoreCheck flag before calling the success or failure dialog.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.skt.arm.ArmListener;
import com.skt.arm.ArmLog;
import com.skt.arm.ArmManager;

/**
 * Runs ArmManager authentication with the "AID" meta-data and reports the result through
 * SyronorContainer.syronorCallback.
 */
public class TstoreActivation extends Activity implements ArmListener{
	
	private String		AID;
	private ArmManager	arm;
	private ProgressDialog pDlg;
	
	@Override
	public void onStart() {
		super.onStart();
		try{
			ApplicationInfo appliInfo;
			Bundle bundle;
			appliInfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			bundle = appliInfo.metaData;
			AID = bundle.getString("AID");
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			this.finish();
		}
		
    	runArmService();		
	}

	protected void runArmService(){
		try{
			// pDlg is dismissed first thing in onArmResult; the listener is registered before
			// ExecuteARM so the result reaches this activity.
			pDlg = ProgressDialog.show(this, "Auth", "Authenticate Application");
			ArmLog.mBLogEnable = false; // ログ出力を無効にする
			arm = new ArmManager(this);  // Set Context
			arm.setArmListener(this);
			arm.ARM_Plugin_ExecuteARM(AID); // ARM Authenticate Process
		}catch(Exception e){
			e.printStackTrace();
			this.finish();
		}
	}
	
	@Override
	public void onArmResult() {
		boolean result = false;
		pDlg.dismiss();
		CharSequence	errorMessage = null;
		
		// State 1 is success; states 3 and 20 get their own message ids, and any other value gets
		// the unknown-error text.
		switch( arm.nNetState){
		case 1:
			// 認証成功
			result=true;
			break;
		case 3:
			//TSTOREエラー!
			errorMessage = getText(R.string.ka_tstore_no_tstore_error);
			break;
		case 20:
			//認証に失敗しました。
			errorMessage = getText(R.string.ka_tstore_auth_error);
			break;
		default:
			errorMessage = getText(R.string.ka_tstore_unknown_error);
			break;
		}
		if( result == true ){
			SyronorContainer.getInstance().mTstoreCheck = true;
			SyronorContainer.syronorCallback.onSuccessDialog(this);
		}else{
			// When offline, the no-internet text replaces whichever state-specific message was
			// chosen.
			if( !isOnline() ) errorMessage = getText(R.string.ka_tstore_no_internet_error);
			SyronorContainer.getInstance().mTstoreCheck = false;
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			// For state 3 the failure callback runs 2000 ms later, after the toast is shown; other
			// failures call it at once.
			if( arm.nNetState == 3 ){
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					public void run() {
						fin();
					}
				},2000);
			}else
				fin();
		}
	}
	
	private void fin(){
		SyronorContainer.syronorCallback.onFailedDialog(this);
	}
	
	/**
	 * True only when an active network exists and is connected or connecting; a null manager or no
	 * active network gives false.
	 */
	private boolean isOnline() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting())
                result = true;
        }
        return result;
	}

	// 「戻る」キーのキーイベント処理
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean ret;
    	// Back key down finishes the screen and returns false, the key up is consumed with true,
    	// and other keys use default dispatch.
    	if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
            	finish();
                ret = false;
            } else {
                ret = true;
            }
        } else {
            ret = super.dispatchKeyEvent(e);
        }
		return ret;
	}
}
