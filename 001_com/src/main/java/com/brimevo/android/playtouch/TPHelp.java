/*
 * A help viewer that loads the URL passed as the "TPHELP" extra into a WebView. Links are loaded
 * in the same view by its client. A hint toast appears while "TPX_FIRST" is unset or true, and
 * this screen never changes that flag. Back or Home return RESULT_OK with the launching intent.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class TPHelp extends Activity {

	String 					strUrl;
	private SharedPreferences 	mPref;
	private Intent 				retIntent;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tphelp);
		
		retIntent = getIntent();
		strUrl = retIntent.getStringExtra("TPHELP");
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing "TPX_FIRST" counts as true, so the hint shows until some other screen stores
		// false.
		if (mPref.getBoolean("TPX_FIRST", true) == true) {
			Toast.makeText(this,
					getResources().getString(R.string.quickguide_next),
					Toast.LENGTH_LONG).show();
		}

		WebView webView = (WebView) findViewById(R.id.tphelp);
		webView.loadUrl(strUrl);
		webView.setWebViewClient(new TPHelpClient());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.isFinishing()) {
			// 강제 종료인 경우에는 처리하지 않도록 한다
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ){
				// Returns the launching intent unchanged as the result.
				setResult(RESULT_OK, retIntent);
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private class TPHelpClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true after loading the URL keeps each link inside this WebView.
			return true;
		}
	}
}
