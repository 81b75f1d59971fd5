/*
 * A settings screen for the app's stored preferences: lock type, confirm sound, password, a
 * confirmation message and a full reset. onCreate loads the layout, takes the TPFWDat passed by
 * the caller and sets titles and enabled states from the default SharedPreferences.
 * onPreferenceTreeClick then handles the entries that need more than a stored value: the ringtone
 * picker with looping preview, the password screen and the reset dialog. Both reset and Back or
 * Home put the TPFWDat back on the launching intent and return it with RESULT_OK. One MediaPlayer
 * field holds the single live preview, and every path releases it before replacing or dropping it.
 */
package com.brimevo.android.playtouch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class TPFWEnv extends PreferenceActivity {
	
	private SharedPreferences 	 	mTpfwenv;
	private SharedPreferences.Editor 	mEdit;
	/**
	 * Overwritten in onCreate by the object the caller sent as "TPFW_DAT", so this default
	 * instance is never returned.
	 */
	private TPFWDat 				mTPFWDat = new TPFWDat();
	private Intent 					retIntent;
	private Intent					newIntent;
	private Resources				mR;
	/**
	 * Stored "TPX_VERSION", default 3; when it is 2 the confirmation-message checkbox is disabled.
	 */
	private int						nVersion = 3;
	/**
	 * Mirrors the stored "TPFW_CERTIMSGCHK" flag, which gates both the message editor and the
	 * empty-message check on exit.
	 */
	private boolean 				bCertiMsgChk  = false;
	private String 					strSoundTitle = "";
	/**
	 * Position in the sound picker list: 0 is the built-in default sound and n > 0 is notification
	 * ringtone cursor position n - 1.
	 */
	private int 					nSoundIndex = 0;
	/**
	 * The only preview player; it is stopped and released before any new one is created so two
	 * previews never overlap.
	 */
	private MediaPlayer 			mSound = null;
	
	private ListPreference			mTpfwenv_locktype;
	private PreferenceScreen		mTpfwenv_soundselect;
	private PreferenceScreen 		mTpfwenv_password;
	private PreferenceScreen 		mTpfwenv_reset;
	private CheckBoxPreference		mTpfwenv_certimsgchk;
	private EditTextPreference		mTpfwenv_certimsgedt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tpfwenv);
		
		// TPFW설정에 넘어온 파라메터를 가져온다
		retIntent = getIntent();
		mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");
				
		mR = getResources();
		
		// 환경설정내용을 가져온다
		mTpfwenv = PreferenceManager.getDefaultSharedPreferences(this);
		mEdit = mTpfwenv.edit();
		nVersion = mTpfwenv.getInt("TPX_VERSION", 3);
		// Only the title is read back here; the URI saved beside it under "TPFW_CONFIRMSOUND" is
		// not used on this screen.
		strSoundTitle = mTpfwenv.getString("TPFW_CONFIRMTITLE", getResources().getString(R.string.defaultsound));
		
		bCertiMsgChk = mTpfwenv.getBoolean("TPFW_CERTIMSGCHK", false);
		
		mTpfwenv_locktype	= (ListPreference) findPreference("TPX_LOCKTYPE");
		// Titles show the current choice, e.g. stored "1" gives the locktype label, " : " and the
		// second entry of the locktype array.
		mTpfwenv_locktype.setTitle(getResources().getText(R.string.locktype) + " : " + getLockType(mTpfwenv.getString("TPX_LOCKTYPE", "0")));
		mTpfwenv_locktype.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Returning true lets the new value be stored after the title is updated.
						mTpfwenv_locktype.setTitle(getResources().getText(R.string.locktype) + " : " + getLockType((String)newValue));
						return true;
					}
				} );
		
		mTpfwenv_soundselect 	= (PreferenceScreen) findPreference("TPFW_SOUNDSELECT");
		if (getResources().getString(R.string.defaultsound).equals(strSoundTitle)) {
			mTpfwenv_soundselect.setTitle(getResources().getText(R.string.soundselect) + " : " + getResources().getText(R.string.defaultsound));
		}
		else {
			mTpfwenv_soundselect.setTitle(getResources().getText(R.string.soundselect) + " : " + strSoundTitle);
		}
		// The sound picker stays usable only while sound is on; a missing key counts as on.
		mTpfwenv_soundselect.setEnabled(mTpfwenv.getBoolean("TPFW_SOUND", true));
		
		mTpfwenv_password 	= (PreferenceScreen) findPreference("TPFW_PASSWORD");
		
		mTpfwenv_certimsgchk = (CheckBoxPreference) findPreference("TPFW_CERTIMSGCHK");
		if (nVersion == 2) mTpfwenv_certimsgchk.setEnabled(false);

		mTpfwenv_certimsgedt = (EditTextPreference) findPreference("TPFW_CERTIMSGEDT");
		// The message editor follows the checkbox, both here and on each click further down.
		mTpfwenv_certimsgedt.setEnabled(bCertiMsgChk);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the preview player with this screen, also on a configuration-change rebuild.
		if (mSound != null) {
			if (mSound.isPlaying()) {
				mSound.stop();
			}
			mSound.release();
			mSound = null;
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		if (preference.equals(findPreference("TPFW_SOUND"))) {
			// Re-reads the stored switch so the picker's enabled state follows the sound checkbox.
			mTpfwenv_soundselect.setEnabled(mTpfwenv.getBoolean("TPFW_SOUND", true));
		} else if(preference.equals(findPreference("TPFW_SOUNDSELECT"))) {
			ArrayList<String> resArr = new ArrayList<String>();
			String defaultsound = getResources().getString(R.string.defaultsound);
			resArr.add(defaultsound);					
			// If the stored title matches no ringtone below and isn't the default, nSoundIndex
			// keeps its last value.
			if (getResources().getString(R.string.defaultsound).equals(strSoundTitle)) {
				nSoundIndex = 0;
			}
			
			RingtoneManager ringtoneManager = new RingtoneManager(TPFWEnv.this);
			ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor c = ringtoneManager.getCursor();
			// List index is cursor position plus one, because entry 0 is the default sound. E.g. a
			// stored title at cursor position 2 preselects index 3.
			if (c.moveToFirst()) {
				do {
					String title = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
					if (title.equals(strSoundTitle)) {
						nSoundIndex = c.getPosition() + 1;
					}
					resArr.add(title);
				} while (c.moveToNext());
			}
			
			final String[] items = resArr.toArray(new String[resArr.size()]);
			AlertDialog.Builder ab = new AlertDialog.Builder(TPFWEnv.this);
			ab.setTitle(R.string.beepselectdlg);
			// Clicking an item starts a looping preview at once; the dialog stays open until OK or
			// Cancel.
			ab.setSingleChoiceItems(items, nSoundIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (mSound != null) {
						if (mSound.isPlaying()) {
							mSound.stop();
						}
						mSound.release();
						mSound = null;
					}

					nSoundIndex = whichButton;
					// Index 0 plays the bundled raw effect; any other index is a system
					// notification sound.
					if (whichButton == 0) {
						mSound = MediaPlayer.create(TPFWEnv.this, R.raw.effect);
						mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mSound.setLooping(true);
						mSound.start();
					} else {
						RingtoneManager ringtoneManager = new RingtoneManager(TPFWEnv.this);
						ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);		
						ringtoneManager.getCursor();	// newer platforms read positions only from a loaded cursor

						try {
							mSound = new MediaPlayer();
							// Index shifted back by one to get the cursor position; if loading or
							// preparing throws, start is never reached and nothing plays.
							mSound.setDataSource(ringtoneManager.getRingtoneUri(nSoundIndex-1).toString());
							mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mSound.setLooping(true);
							mSound.prepare();
							mSound.start();
						} catch(IllegalArgumentException e) {
						} catch(IllegalStateException e) {
						} catch(IOException e) {
						}
					}
				}
			}).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mSound != null) {
							if (mSound.isPlaying()) {
								mSound.stop();
							}
							mSound.release();
							mSound = null;
						}
						
						// Saves both a sound value and a display title: the default label for both
						// at index 0, otherwise the ringtone URI and its title.
						if (nSoundIndex == 0) {
							strSoundTitle = getResources().getString(R.string.defaultsound);
							mTpfwenv_soundselect.setTitle(getResources().getText(R.string.soundselect) + " : " + getResources().getText(R.string.defaultsound));
							mEdit.putString("TPFW_CONFIRMSOUND", getResources().getString(R.string.defaultsound));
							mEdit.putString("TPFW_CONFIRMTITLE", getResources().getString(R.string.defaultsound));
							mEdit.commit();
						} else {
							RingtoneManager ringtoneManager = new RingtoneManager(TPFWEnv.this);
							ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
							ringtoneManager.getCursor();
							// Uses the same index shift as the preview, so the saved sound is the
							// one last heard.
							strSoundTitle = ringtoneManager.getRingtone(nSoundIndex-1).getTitle(TPFWEnv.this);
							mTpfwenv_soundselect.setTitle(getResources().getText(R.string.soundselect) + " : " + strSoundTitle);
							mEdit.putString("TPFW_CONFIRMSOUND", ringtoneManager.getRingtoneUri(nSoundIndex-1).toString());
							mEdit.putString("TPFW_CONFIRMTITLE", strSoundTitle);
							mEdit.commit();
						}
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel only stops the preview; nothing is written to the preferences.
						if (mSound != null) {
							if (mSound.isPlaying()) {
								mSound.stop();
							}
							mSound.release();
							mSound = null;
						}
					}
				});
			ab.show();
		} else if(preference.equals(findPreference("TPFW_PASSWORD"))) {
			newIntent = new Intent(this, TPFWEnvPassword.class);
			startActivity(newIntent);
		} else if(preference.equals(findPreference("TPFW_RESET"))) {
			new AlertDialog.Builder(this)
			.setTitle(mR.getString(R.string.warning))
			.setMessage(mR.getString(R.string.resetinfo))
			.setPositiveButton(mR.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reset sets the password back to "0000" and clears the shared TPFWDat before
					// returning it to the caller.
					mEdit.putString("TPFW_PASSWORD", "0000");
					mEdit.commit();
					
					mTPFWDat.clear();
					mTPFWDat.setImage("");
					mTPFWDat.setOrientation(0);
					mTPFWDat.setTap(false);
					
					// retIntent is the activity's own launching intent, so the extra added here
					// goes back with getIntent() in setResult.
					retIntent.putExtra("TPFW_DAT", mTPFWDat);
					setResult(RESULT_OK, TPFWEnv.this.getIntent());
					finish();
					
				}})
			.setNegativeButton(mR.getString(R.string.cancel), null)
			.show();					
		} else if (preference.equals(findPreference("TPFW_CERTIMSGCHK"))) {
			bCertiMsgChk = mTpfwenv.getBoolean("TPFW_CERTIMSGCHK", false);
			mTpfwenv_certimsgedt.setEnabled(bCertiMsgChk);
		}
		
		// Every branch still passes to the superclass, which opens nested screens and toggles the
		// default preferences.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ){
				// 인증 메시지 사용 시 빈 메시지는 허용하지 않는다
				if (bCertiMsgChk) {
					// The default "certi" treats a missing key as non-empty. Only an explicitly
					// empty stored message blocks leaving.
					String strMsg = mTpfwenv.getString("TPFW_CERTIMSGEDT", "certi");
					if (strMsg.length() == 0)  {
						new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.certimsgedt_error).show();
						// Returning false here skips finish(), so the screen stays open until the
						// message is filled in.
						return false;
					}
				}

				// TPFW설정인텐트를 리턴한다
				retIntent.putExtra("TPFW_DAT", mTPFWDat);				
				// Same return path as reset, with the TPFWDat passed in unchanged.
				setResult(RESULT_OK, TPFWEnv.this.getIntent());
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		String urlHelp = "";
		// "TPX_PUBLISH" picks the store route for the buy guide, default 1.
		int publish = mTpfwenv.getInt("TPX_PUBLISH", 1);
		
		switch(item.getItemId()) {
		case R.id.credit:
			urlHelp = "file:///android_asset/CVEV credit_eng.htm";
			
			// Each help entry opens TPHelp with an asset page, using the Korean page when the
			// device language is "ko".
			if (Locale.getDefault().getLanguage().equals("ko")) {
				urlHelp = "file:///android_asset/CVEV credit_kor.htm";
			}
			
			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);
			startActivity(newIntent);

			return true;
			
		case R.id.copylight:
			urlHelp = "file:///android_asset/CV version copyright_eng.htm";
			
			if (Locale.getDefault().getLanguage().equals("ko")) {
				urlHelp = "file:///android_asset/CV version copyright_kor.htm";
			}
			
			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);
			startActivity(newIntent);
			return true;

		case R.id.help:
			urlHelp = "file:///android_asset/help_08_fwSetting.htm";
			
			if (Locale.getDefault().getLanguage().equals("ko")) {
				urlHelp = "file:///android_asset/help_08_fwSetting.htm";
			}
			
			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);
			startActivity(newIntent);
			return true;
			
		case R.id.quickguide:
			urlHelp = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
			
			if (Locale.getDefault().getLanguage().equals("ko")) {
				urlHelp = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
			}
			
			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);
			startActivity(newIntent);
			return true;
			
		case R.id.error:
			newIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example"));
			newIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error));
			startActivity(newIntent);
			return true;

		case R.id.buyguide:
			// Publish values 0, 3 and 4 do nothing visible. Any other value, or case 2 when no
			// launch intent is found, falls through to the website page below.
			switch(publish) {
			case 1:
				Uri uri = Uri.parse("market://details?id=com.brimevo.android.playtouch");
				newIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(newIntent);
				return true;
				
			case 2:
			    PackageManager pm = getPackageManager();
			    if (pm != null) {
				    // The launch intent is null when that package isn't installed, and the code
				    // then breaks out to the website page.
				    newIntent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
				    if (newIntent != null) {
					    newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    newIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
					    newIntent.setAction("COLLAB_ACTION");
	
					    newIntent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
					    newIntent.putExtra("com.skt.skaf.COL.REQUESTER", "YOUR_REQUESTER_ID");
					    startActivity(newIntent);
					    
					   return true; 
				    }
			    }				
				break;
				
			case 3:
				return true;
				
			case 4:				
				return true;				
			case 0:
				return true;
			}	
			// 그 외에는 웹 고객센터 페이지를 보여준다
			
		case R.id.website:
			urlHelp = "file:///android_asset/CV Web CS_eng.htm";
			
			if (Locale.getDefault().getLanguage().equals("ko")) {
				urlHelp = "file:///android_asset/CV Web CS_kor.htm";
			}
			
			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);
			startActivity(newIntent);
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * Maps a stored lock code to its display name: "0", "1" and "2" pick array entries 0 to 2, and
	 * any other string falls back to entry 0. The locktype array must hold at least three entries.
	 */
	public String  getLockType(String locktype) {
		String[] lstLockType = getResources().getStringArray(R.array.locktype);
				
		if (locktype.equals("0"))		return lstLockType[0];
		else if (locktype.equals("1"))	return lstLockType[1];
		else if (locktype.equals("2"))	return lstLockType[2];
		
		return lstLockType[0];
	}
}
