/*
 * Runs the pattern setup screen: the TPFWDat handed in by the caller and the TPFW_ and TPX_
 * preferences are passed to TPFWView, which then calls back into this activity to exit, open the
 * gallery or settings, show toasts, vibrate and load or save the user background. Gallery and
 * settings answers come back through onActivityResult. A picked image goes to the view. A
 * returning settings screen rereads the preferences and pushes them to the view, together with new
 * data only when that data differs. exit hands the current data back to the caller on the intent
 * that started this screen.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Translucent pattern setup screen with no title bar, hosting TPFWView. It receives a TPFWDat in
 * the "TPFW_DAT" extra; the view edits that object, and Exit returns it with RESULT_OK.
 */
public class TPFW extends Activity {

	/**
	 * Request codes that let onActivityResult tell a picked image from a returning settings
	 * screen.
	 */
	private static final int REQ_TPFWIMG = 1;
	private static final int REQ_TPFWENV = 2;

	private TPFWView mView;
	private Bitmap mBitmap;
	private Intent retIntent;
	private Intent newIntent;
	private SharedPreferences mPref;
	/**
	 * onCreate replaces this object with the caller's extra, and a settings screen that returns
	 * different data replaces it again; exit returns whichever object is current.
	 */
	private TPFWDat mTPFWDat = new TPFWDat();
	/**
	 * Holds the data TPFWEnv returns, kept apart so it can be compared with mTPFWDat before either
	 * replaces the other.
	 */
	private TPFWDat mTMPDat = new TPFWDat();

	/**
	 * Copies of preferences that readPref overwrites; the initial values equal the defaults
	 * readPref falls back to.
	 */
	private boolean bSound = true;
	private String strSound = "";
	private boolean bVibrate = true;
	private boolean bCursor = false;
	private String strLockType = "0";
	private String strGuard = "7";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		retIntent = getIntent();
		mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Must come before the view is built, because these values are passed to its constructor.
		readPref();

		// Must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		mView = new TPFWView(this, bSound, strSound, bVibrate, bCursor, strLockType, mTPFWDat, strGuard);
		setContentView(mView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the activity is destroyed only to be recreated, so the view is
		// finished only when the screen really closes.
		if (isFinishing()) {
			mView.finish();
		}
	}

	private void readPref() {
		bSound = mPref.getBoolean("TPFW_SOUND", true);
		strSound = mPref.getString("TPFW_CONFIRMSOUND", getResources().getString(R.string.defaultsound));
		bVibrate = mPref.getBoolean("TPFW_VIBRATE", true);
		bCursor = mPref.getBoolean("TPFW_CURSOR", false);
		strLockType = mPref.getString("TPX_LOCKTYPE", "0");
		strGuard = mPref.getString("TPX_GUARD", "7");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or settings screen leaves both the view and the data as they were.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
		case REQ_TPFWIMG:
			// The picked image's file path and rotation come from the media store.
			Cursor c = getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION }, null, null, null);
			// Columns come in projection order: 0 is the file path, 1 the orientation in degrees.
			c.moveToFirst();
			String strImage = c.getString(0);
			int nOrientation = c.getInt(1);
			c.close();

			mView.changeImage(strImage, nOrientation);
			break;
		case REQ_TPFWENV:
			mTMPDat = (TPFWDat)data.getSerializableExtra("TPFW_DAT");
			// The settings screen may have changed the sound, vibrate, cursor, lock type or guard
			// preferences, so they are reread before the view is updated.
			readPref();

			// Different data (after Reset) replaces the pattern and the background as well.
			if (!mTPFWDat.compare(mTMPDat)) {
				mTPFWDat = mTMPDat;
				mView.updateView(bSound, strSound, bVibrate, bCursor, strLockType, mTPFWDat, strGuard);
			} else {
				// Same data: only the preferences are pushed, and the view keeps its pattern and
				// background.
				mView.updateView(bSound, strSound, bVibrate, bCursor, strLockType, strGuard);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
				// Keys are ignored until the view has drawn its first frame.
				if (!mView.enableKeyInput()) return false;

				// On the main screen (STATE_NONE) the key acts as Exit; elsewhere it is consumed.
				if (mView.getState() == 0) exit();
				// Returning true consumes the key, so the base Activity never finishes the screen
				// without a result.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// The result travels on the intent that started this screen, with TPFW_DAT overwritten by
		// the current data.
		retIntent.putExtra("TPFW_DAT", mTPFWDat);
		setResult(RESULT_OK, retIntent);
		finish();
	}

	public void gallery() {
		newIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The answer comes back as REQ_TPFWIMG with a media store URI that onActivityResult turns
		// into a path.
		startActivityForResult(newIntent, REQ_TPFWIMG);
	}

	public void setting() {
		newIntent = new Intent(this, TPFWEnv.class);
		// TPFWEnv gets the current data and returns it, possibly reset, for onActivityResult to
		// compare.
		newIntent.putExtra("TPFW_DAT", mTPFWDat);
		startActivityForResult(newIntent, REQ_TPFWENV);
	}

	public void viewPasswordToast() {
		Toast.makeText(this, getResources().getString(R.string.passworddetail), Toast.LENGTH_LONG).show();
	}

	public void viewTrainToast() {
		Toast.makeText(this, getResources().getString(R.string.train_taost), Toast.LENGTH_LONG).show();
	}

	public void vibrate() {
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(100);
	}

	/**
	 * Reads user_tpds.png from app-private storage. On a missing file or a read error it returns
	 * mBitmap from the previous load, or null if there was none.
	 */
	public Bitmap loadUserTPDS(int w, int h, String strImage, int nOrientation) {
		FileInputStream fis = null;
		try {
			fis = openFileInput("user_tpds.png");
			mBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
				// A failed close returns null even when the decode succeeded, and mBitmap still
				// holds the decoded bitmap.
				return null;
			}
		}
		return mBitmap;
	}

	/**
	 * Writes the background the view shows to user_tpds.png, replacing any earlier file.
	 */
	public void saveUserTPDS(Bitmap bitmap) {
		FileOutputStream fos = null;
		try {
			fos = openFileOutput("user_tpds.png", MODE_PRIVATE);
			// PNG is lossless, so the quality argument of 100 has no effect. Any failure is
			// swallowed, and the caller is never told whether the file was written.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}
	}
}
