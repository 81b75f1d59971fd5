/*
 * A password-change form checked against the stored "TPFW_PASSWORD" value, default "0000". OK
 * succeeds only when the old entry equals the stored password and the new entry equals the
 * confirmation; an empty new password passes when the confirmation is empty too. Each outcome
 * shows a prebuilt dialog and schedules a one-second task on the shared Timer. A mismatch clears
 * the fields and only closes the warning; a save closes the notice, hides the keyboard and
 * finishes. Cancel and Back or Home hide the keyboard and finish without saving.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

public class TPFWEnvPassword extends Activity {
	
	private SharedPreferences 	mPref;
	private SharedPreferences.Editor 	mEdit;
	/**
	 * Read once in onCreate, so it is the value the old-password field must match for the life of
	 * this screen.
	 */
	private String				strPassword;
	/**
	 * Both dialogs are built once and reused on every OK press, then closed by the timer tasks.
	 */
	private Dialog				mSave;
	private Dialog				mMiss;
	private Timer				mTimer = new Timer();	// closes the dialogs; cancelled at destroy

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tpfwenvpassword);

		// 환경설정내용을 가져온다
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mEdit = mPref.edit();
		strPassword = mPref.getString("TPFW_PASSWORD", "0000");

		// 다이얼로그를 만든다
		mSave = new AlertDialog.Builder(this)
		.setTitle(R.string.information)
		.setMessage(R.string.save)
		.create();

		mMiss = new AlertDialog.Builder(this)
		.setTitle(R.string.warning)
		.setMessage(R.string.mismatch)
		.create();
		
		// 확인 버튼 이벤트 처리
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				EditText oldPassword = (EditText) findViewById(R.id.oldpassword);
				EditText newPassword = (EditText) findViewById(R.id.newpassword);
				EditText confirmPassword = (EditText) findViewById(R.id.confirmpassword);
				
				// 이전 비밀번호와 신구번호간의 비교를 진행한다
				if (!oldPassword.getText().toString().equals(strPassword) ||
						!confirmPassword.getText().toString().equals(newPassword.getText().toString())) {
					// All three fields are cleared on a mismatch so the user starts over.
					oldPassword.setText("");
					newPassword.setText("");
					confirmPassword.setText("");
					
					TPFWEnvPasswordMiss task = new TPFWEnvPasswordMiss();
					// The warning closes itself after 1000 ms while the screen stays open.
					mTimer.schedule(task, 1000);
					mMiss.show();
				} else {
					// 저장한다
					mEdit.putString("TPFW_PASSWORD", newPassword.getText().toString());
					// The password is committed before the notice appears, so it is already stored
					// when the screen closes.
					mEdit.commit();

					TPFWEnvPasswordSave task = new TPFWEnvPasswordSave();
					// After 1000 ms this closes the notice and finishes the activity.
					mTimer.schedule(task, 1000);
					
					// 마무리한다
					mSave.show();				
				}
			}
		});

		// 취소버튼 이벤트 처리
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Only the focused field's keyboard is hidden before leaving; the same steps are
				// repeated for Back or Home and after a save.
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				EditText oldPassword = (EditText) findViewById(R.id.oldpassword);
				if (oldPassword.isFocused()) {
					im.hideSoftInputFromWindow(oldPassword.getWindowToken(), 0);
				}

				EditText newPassword = (EditText) findViewById(R.id.newpassword);
				if (newPassword.isFocused()) {
					im.hideSoftInputFromWindow(newPassword.getWindowToken(), 0);
				}

				EditText confirmPassword = (EditText) findViewById(R.id.confirmpassword);
				if (confirmPassword.isFocused()) {
					im.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
				}

				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer drops any pending close task, so none runs after the activity is
		// gone.
		mTimer.cancel();
		if (this.isFinishing()) {
			// 강제 종료인 경우에는 처리하지 않도록 한다
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			// Leaves without saving, just like the Cancel button.
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ){
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				EditText oldPassword = (EditText) findViewById(R.id.oldpassword);
				if (oldPassword.isFocused()) {
					im.hideSoftInputFromWindow(oldPassword.getWindowToken(), 0);
				}

				EditText newPassword = (EditText) findViewById(R.id.newpassword);
				if (newPassword.isFocused()) {
					im.hideSoftInputFromWindow(newPassword.getWindowToken(), 0);
				}

				EditText confirmPassword = (EditText) findViewById(R.id.confirmpassword);
				if (confirmPassword.isFocused()) {
					im.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
				}
				
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private class TPFWEnvPasswordSave extends TimerTask {
		/**
		 * Runs on the Timer's thread one second after a successful save.
		 */
		public void run() {
			mSave.dismiss();
			
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			EditText oldPassword = (EditText) findViewById(R.id.oldpassword);
			if (oldPassword.isFocused()) {
				im.hideSoftInputFromWindow(oldPassword.getWindowToken(), 0);
			}

			EditText newPassword = (EditText) findViewById(R.id.newpassword);
			if (newPassword.isFocused()) {
				im.hideSoftInputFromWindow(newPassword.getWindowToken(), 0);
			}

			EditText confirmPassword = (EditText) findViewById(R.id.confirmpassword);
			if (confirmPassword.isFocused()) {
				im.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
			}

			finish();
		}
	}

	private class TPFWEnvPasswordMiss extends TimerTask {
		public void run() {
			// Only closes the warning; the form stays open for another try.
			mMiss.dismiss();
		}
	}
}
