/*
 * Startup screen that reads the app's manifest meta-data to choose a SyronorContainer.Market mode.
 * When the container reports the app is not authorized, it hands off to the container's
 * authorize(). Otherwise it asks a server whether a newer app version exists, then starts the
 * activity class named in "PlayMainActivity". The version check posts the version name, version
 * code, OS release and package name from a background AsyncTask. Back on the UI thread, it either
 * launches that activity or shows an update dialog built from the reply. The screen finishes
 * itself on pause, on Back, and on the failures caught below.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SyronorStartActivity extends Activity {
	/**
	 * Singleton obtained in onStart and initialised with this activity and the chosen market
	 * before isAuthorized() is asked.
	 */
	private SyronorContainer	kContainer;
	private boolean			optionReturn;
	/**
	 * myInstance and me both hold this activity; the anonymous classes below use them as the
	 * Context for intents and dialogs and to finish the screen.
	 */
	private final SyronorStartActivity	myInstance = this;
	
	/**
	 * Fully qualified class name read from the "PlayMainActivity" meta-data; it is loaded by
	 * reflection once the version check passes or is skipped.
	 */
	private String			startAct = "";
	private int				versionCode;
	private String			versionName;
	private String			osVersion;
	private String 			pacname;
	/**
	 * Progress of the version check: 0 before it, 1 while it runs, 2 once the main activity is
	 * being launched or the user declined an optional update.
	 */
	private int				appVersionCheck;
	private Activity		me;
	
	@Override
	public void onStart() {
		super.onStart();
		// Uncaught exceptions go on to the handler that was in place, so the app still crashes and reports.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A new wrapper is installed on every onStart around whatever handler is current then, so
		// each restart adds one more layer that delegates to the previous one.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if( previousHandler != null ) previousHandler.uncaughtException(thread, ex);
				else ex.printStackTrace();
			}
		});
		me = this;
		
		try{
			ApplicationInfo 	appliInfo;
			Bundle 				bundle;
			appliInfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			bundle = appliInfo.metaData;
			// If metaData is null this throws, and the catch below finishes the activity.
			startAct = bundle.getString("PlayMainActivity");
			// 認証方式の設定
			String markStr = bundle.getString("authCode");
			SyronorContainer.Market marketCode = null;
			// A missing "authCode" makes markStr null and throws here, which ends in the catch;
			// any unmatched value leaves marketCode null.
			if( markStr.equals("Android")){
				marketCode = SyronorContainer.Market.Android;
			}else if( markStr.equals("Syronor")){
				marketCode = SyronorContainer.Market.Syronor;
			}else if( markStr.equals("Auto")){
				marketCode = SyronorContainer.Market.Auto;
			}else if( markStr.equals("Disabled")){
				marketCode = SyronorContainer.Market.Disabled;
			}else if( markStr.equals("Both")){
				marketCode = SyronorContainer.Market.Both;
			}else if( markStr.equals("Yahoo")){
				marketCode = SyronorContainer.Market.Yahoo;
			}else if( markStr.equals("Tstore")){
				marketCode = SyronorContainer.Market.Tstore;
			}
			// With no recognised market the method returns without init or finish, so the screen
			// stays open with nothing started.
			if( marketCode == null )
				return;
			
			kContainer = SyronorContainer.getInstance();
			kContainer.init( myInstance, marketCode);
			
			// The version check and the main-activity launch happen only on the authorized branch
			// of this method.
			if( kContainer.isAuthorized() == false ){
				kContainer.authorize();
			}
			else{
				optionReturn = true;
				// アップデート確認を行う
				appVersionCheck = 0;
				// appVersionCheck was just set to 0, so the check runs on every authorized start.
				if( appVersionCheck == 0 ) app_version_check();
			}
		}catch(Exception e){
			e.printStackTrace();
			me.finish();
		}
    }
    
    // 「戻る」キーのキーイベント処理
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean ret;
    	// Back key down finishes the screen and returns false; the matching key up returns true so
    	// it is consumed; other keys use default dispatch.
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
    
    @Override
    protected void onPause() {
    	// Any pause closes this screen, including the one caused by starting the main activity
    	// over it, so it is never returned to.
    	finish();
        super.onPause();
    }
    
    // アプリのバージョンチェック
	private void app_version_check(){
		this.appVersionCheck = 1;
		
        PackageManager 	pm;
        boolean 		error;
		ApplicationInfo appliInfo;
		    			
        pm = getPackageManager();
        error = false;
        // Defaults to the plain package name; an optional "multi_package_identifier" suffix is
        // appended, e.g. "com.x" plus "_a" gives "com.x_a".
        this.pacname = this.me.getPackageName();
		 
        try {
        	try{
        		// NameNotFoundException sets error; null metaData throws a NullPointerException,
        		// which the outer catch also turns into error.
        		appliInfo = me.getPackageManager().getApplicationInfo(me.getPackageName(), PackageManager.GET_META_DATA);
        	
        		String multi_pac = appliInfo.metaData.getString("multi_package_identifier");
        		if( multi_pac != null )
        			this.pacname = me.getPackageName()+multi_pac;
        	}catch (PackageManager.NameNotFoundException e1) {
        		error = true;
        	}
        	
            PackageInfo packageinfo = pm.getPackageInfo(getPackageName(), 0);
            this.versionName = packageinfo.versionName;
            this.versionCode = packageinfo.versionCode;
            this.osVersion = Build.VERSION.RELEASE;
     } catch(Exception e) {
        error = true;
     }
    
     // On any error the server is not contacted and the else branch launches the main activity
     // directly.
     if( error == false ){
    	 // サーバーにバージョンを問い合わせる
    	 runOnUiThread(new Runnable() {
         	public void run() {
        			String url = "https://www.vendor.example/smartphone_app_management/ver_check.php";
        			
        			// doInBackground stores its result in the field message and returns "";
        			// onPostExecute reads message, not its own argument.
        			AsyncTask< Void, Void, String > versionCheckTask = new AsyncTask< Void, Void, String >() {
        	    		String message;
        	    		@Override
        	    		protected String doInBackground( Void... params )
        	    		{
        	    			HttpPost post = new HttpPost(url);
        	    			HttpParams httpParameters = new BasicHttpParams();
        	    			ArrayList<NameValuePair> lparams = new ArrayList<NameValuePair>();
        	    		
      	    				lparams.add(new BasicNameValuePair("current_version" , SyronorStartActivity.this.versionName));
      	    				lparams.add(new BasicNameValuePair("current_versioncode" , Integer.toString(SyronorStartActivity.this.versionCode)));
      	    				lparams.add(new BasicNameValuePair("os_version" , SyronorStartActivity.this.osVersion));
      	    				lparams.add(new BasicNameValuePair("package_name" , SyronorStartActivity.this.pacname));

        	    			// 接続タイムアウトの設定
      	    				int timeoutConnection = 5000;
        	    			HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );
        	    			// データを読み込んでいる際のタイムアウトの設定
        	    			int timeoutSocket = 10000;
        	    			HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket );
        	    			// The client is built with these timeouts (5000 ms connect, 10000 ms read).
        	    			HttpClient httpClient = new DefaultHttpClient(httpParameters);

        	    			try{
        	    				post.setEntity(new UrlEncodedFormEntity(lparams, "UTF-8"));
        	    				HttpResponse res = httpClient.execute(post);
        	    				
        	    				// The body is read before the status is checked, so a non-200
        	    				// reply replaces whatever body came back with "ERROR".
        	    				message = EntityUtils.toString(res.getEntity(),"UTF-8");
        	    				StatusLine s = res.getStatusLine();
        	    				//ステータスコードがOK以外は ERROR とする	
        	    				if( s.getStatusCode() != HttpStatus.SC_OK )message = "ERROR";
        	    			}catch(Exception e){
        	    				//何かの例外が発生した場合は問答無用でERRORとする
        	    			    message = "ERROR";
        	    			}
        	    			return "";
        	    		}
        	    		@Override
        	    		protected void onPostExecute(String msg)
        	    		{
        	    			 // "SAME", "ERROR" or an empty body all count as no update, so a
        	    			 // failed or timed-out request still lets the app start.
        	    			 if(message.equals("SAME") || message.equals("ERROR") || message.equals("") ){
        	    				 SyronorStartActivity.this.appVersionCheck = 2;
        	    				 try {
        			   	    	     // initialize=false loads the class without running its static
        			   	    	     // initialisers; a null or unknown name throws, and the
        			   	    	     // activity is finished instead.
        			   	    	     Class<?> cls = Class.forName(startAct, false, me.getClassLoader());
        			   	    	     startActivity(new Intent(myInstance, cls));
        	           	    	 } catch (Exception e) {
        	           	    		e.printStackTrace();
        	                		me.finish();
        	           	    	 }
        	    			 }else{
        	    				 me.runOnUiThread(new Runnable() {
        	    					public void run() {
        	    						AlertDialog.Builder builder = new AlertDialog.Builder(me);
        	    				        
        	    			            builder.setTitle("アプリ更新");
        	    			            // The first character is a flag and the rest is the
        	    			            // download URI: "Tabc" takes the forced branch with Uri
        	    			            // "abc". Any other first character yields a dialog with
        	    			            // only a title and no buttons.
        	    			            if( message.substring(0, 1).equals("T") ){
        	    			            	builder.setMessage("本アプリは新しいバージョンが公開されています。プレイを続行するには最新版をインストールしてください。");
        	    			            	// A forced update offers only the download button, so
        	    			            	// this branch has no path to the main activity.
        	    			            	builder.setPositiveButton("ダウンロードする", new DialogInterface.OnClickListener() {
        		    			                public void onClick(DialogInterface dialog, int id) {
        		    			                	// cancel() fires the OnCancelListener below, which
        		    			                	// finishes this activity before the view intent is
        		    			                	// started from it.
        		    			                	dialog.cancel();
        		    			                	Uri uri = Uri.parse(message.substring(1));
        		    			    				Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		    			    				
        		    			    				try {
        		    			    					me.startActivity(i);
        		    			    				} catch (Exception e) {
        		    			    					e.printStackTrace();
        		    			    				}
        		    			                }
        		    			            });
        	    			            }else if( message.substring(0, 1).equals("F") ){
        	    			            	builder.setMessage("本アプリは新しいバージョンが公開されています。最新版をダウンロードしますか？");
        		    			            builder.setPositiveButton("する", new DialogInterface.OnClickListener() {
        		    			                public void onClick(DialogInterface dialog, int id) {
        		    			                	dialog.cancel();
        		    			                	Uri uri = Uri.parse(message.substring(1));
        		    			    				Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		    			    				
        		    			    				try {
        		    			    					me.startActivity(i);
        		    			    				} catch (Exception e) {
        		    			    					e.printStackTrace();
        		    			    				}
        		    			                }
        		    			            });
        	    			            
        		    			            // Declining behaves like the no-update path: mark the
        		    			            // check done and launch the main activity.
        		    			            builder.setNegativeButton("しない", new DialogInterface.OnClickListener() {
        		    			                public void onClick(DialogInterface dialog, int id) {
        		    			                	// 「しない」を選択した とき
        		    			                	SyronorStartActivity.this.appVersionCheck = 2;
        		    			                	try {
        		    	        			   	    	     Class<?> cls = Class.forName(startAct, false, me.getClassLoader());
        		    	        			   	    	     startActivity(new Intent(myInstance, cls));
        		    	        	           	    	 } catch (Exception e) {
        		    	        	           	    		e.printStackTrace();
        		    	        	                		me.finish();
        		    	        	           	    	 }
        		    			                }
        		    			            });
        	    			            }
        	    			            // Runs for cancel() from the buttons and for Back or
        	    			            // outside touches, closing the screen in each case.
        	    			            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	    			            	public void onCancel (DialogInterface dialog) {
        	    			            		me.finish();
        	    			            	}
        	    			            });
        	    			            
        	    						builder.create().show();
        	    					}
        	    				 });
        	    			 }
        	    		}
        	    	};
        	    	versionCheckTask.execute(null,null,null);
         		}
         	});
     	}else{
     		// Local version data could not be read, so the check is marked done and the main
     		// activity starts without a server call.
     		this.appVersionCheck = 2;
   	    	 try {
   	    	     Class<?> cls = Class.forName(startAct, false, me.getClassLoader());
   	    	     startActivity(new Intent(myInstance, cls));
   	    	 } catch (Exception e) {
   	    		e.printStackTrace();
        		me.finish();
   	    	 }
     	}
	}
}
