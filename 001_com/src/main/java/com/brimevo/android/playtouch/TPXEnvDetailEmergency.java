/*
 * Shows and edits the emergency settings screen, stored in the app's default SharedPreferences.
 * onCreate reads the stored flags into boolean fields, finds each entry and enables the dependent
 * entries from those flags. onPreferenceTreeClick rereads the flag that was just toggled and
 * updates the entries that depend on it. The alert-sound entry opens a ringtone picker that
 * previews through the one shared MediaPlayer field and saves the chosen URI and title on OK. The
 * Back or Home key leaves only after the required numbers and messages pass their checks, and the
 * options menu opens asset pages, a mail composer or a store page.
 */
package com.brimevo.android.playtouch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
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
import android.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The boolean fields mirror stored keys so that onPreferenceTreeClick and onKeyDown can decide
 * enabling and exit checks from them, while the numbers and message texts are always read fresh
 * from the preferences.
 */
public class TPXEnvDetailEmergency extends PreferenceActivity {
	
	private Intent newIntent, retIntent;
	/**
	 * Replaced in onCreate by the stored TPX_VERSION, which also defaults to 3; only the value 2
	 * changes behaviour, by disabling the three message checkboxes.
	 */
	private int nVersion = 3;
	
	SharedPreferences mTpxenvdetailemergency;
	/**
	 * One editor is created in onCreate and reused for every write on this screen; each group of
	 * puts ends with commit, so the values are on disk before the next read.
	 */
	SharedPreferences.Editor mEdit;
	
	CheckBoxPreference mTpxenvdetailemergency_enblock;
	CheckBoxPreference mTpxenvdetailemergency_blockmsg;
	CheckBoxPreference mTpxenvdetailemergency_callbtn;
	EditTextPreference mTpxenvdetailemergency_displaynum;
	EditTextPreference mTpxenvdetailemergency_sendnum;
	ListPreference mTpxenvdetailemergency_sendtype;
	CheckBoxPreference mTpxenvdetailemergency_blockmsgchk;
	EditTextPreference mTpxenvdetailemergency_blockmsgedt;
	CheckBoxPreference mTpxenvdetailemergency_beepmsgchk;
	EditTextPreference mTpxenvdetailemergency_beepmsgedt;
	PreferenceScreen mTpxenvdetailemergency_beepselect;
	CheckBoxPreference mTpxenvdetailemergency_geomsgchk;
	EditTextPreference mTpxenvdetailemergency_geomsgedt;
	
	/**
	 * These defaults match the defaults passed to getBoolean in onCreate, so an unset key and a
	 * fresh field agree; the block-message flag alone starts as true.
	 */
	private boolean bEnBlock = false;
	private boolean bBlockMsg = true;
	private boolean bCallBtn = false;
	private boolean bBlockMsgChk = false;
	private boolean bBeepMsgChk = false;
	/**
	 * An empty title means no alert sound has been stored yet, and onCreate then fills in the
	 * default ringtone.
	 */
	private String strBeepTitle = "";
	/**
	 * Cursor position of the chosen ringtone in the ringtone list, used by the OK handler to look
	 * up the URI and title; it is set when the picker opens and again on each tap.
	 */
	private int nBeepIndex = 0;
    /**
     * Holds at most one preview player; every path that replaces or ends the preview stops it if
     * it is playing, releases it and sets it back to null.
     */
    private MediaPlayer mSound = null;
	private boolean bGeoMsgChk = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState);
	    // The entries must be loaded from the XML before any findPreference call below, which
	    // would otherwise return null and fail on the first setEnabled.
	    addPreferencesFromResource(R.xml.tpxenvdetailemergency);
	    
		retIntent = getIntent();
		
		//get setting
    	mTpxenvdetailemergency = PreferenceManager.getDefaultSharedPreferences(this);
    	mEdit = mTpxenvdetailemergency.edit();
    	nVersion = mTpxenvdetailemergency.getInt("TPX_VERSION", 3);
		bEnBlock = mTpxenvdetailemergency.getBoolean("TPX_ENBLOCK", false);
		bBlockMsg = mTpxenvdetailemergency.getBoolean("TPX_BLOCKMSG", true);
		bCallBtn = mTpxenvdetailemergency.getBoolean("TPX_CALLBTN", false);
		bBlockMsgChk = mTpxenvdetailemergency.getBoolean("TPX_BLOCKMSGCHK", false);
		bBeepMsgChk = mTpxenvdetailemergency.getBoolean("TPX_BEEPMSGCHK", false);
		strBeepTitle = mTpxenvdetailemergency.getString("TPX_ALERTTITLE", "");
		bGeoMsgChk = mTpxenvdetailemergency.getBoolean("TPX_GEOMSGCHK", false);
    	
		//find preference
		mTpxenvdetailemergency_enblock = (CheckBoxPreference) findPreference("TPX_ENBLOCK");
		mTpxenvdetailemergency_blockmsg = (CheckBoxPreference) findPreference("TPX_BLOCKMSG");
		// Every entry of the block group starts disabled unless the enable-block flag is stored as
		// true.
		mTpxenvdetailemergency_blockmsg.setEnabled(bEnBlock);
		mTpxenvdetailemergency_callbtn = (CheckBoxPreference) findPreference("TPX_CALLBTN");
		mTpxenvdetailemergency_callbtn.setEnabled(bEnBlock);
		mTpxenvdetailemergency_displaynum = (EditTextPreference) findPreference("TPX_DISPLAYNUM");
		mTpxenvdetailemergency_displaynum.setEnabled(bEnBlock);
		mTpxenvdetailemergency_sendnum = (EditTextPreference) findPreference("TPX_SENDNUM");
		mTpxenvdetailemergency_sendnum.setEnabled(bEnBlock);
		mTpxenvdetailemergency_sendtype = (ListPreference) findPreference("TPX_SENDTYPE");
		// The send type is stored as a string of digits, parsed to an int and used as an index
		// into R.array.sendtype; with nothing stored, "1" picks the second array entry for the
		// title, and a non-numeric value would throw NumberFormatException here.
		mTpxenvdetailemergency_sendtype.setTitle(getResources().getText(R.string.sendtype) + " : " + getSendType(Integer.parseInt(mTpxenvdetailemergency.getString("TPX_SENDTYPE", "1"))));
		mTpxenvdetailemergency_sendtype.setEnabled(bEnBlock);
		// The listener runs before the new value is saved, so the title is built from newValue;
		// returning true lets the ListPreference persist it.
		mTpxenvdetailemergency_sendtype.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mTpxenvdetailemergency_sendtype.setTitle(getResources().getText(R.string.sendtype) + " : " + getSendType(Integer.parseInt((String)newValue)));
				return true;
			}
		});
		mTpxenvdetailemergency_blockmsgchk = (CheckBoxPreference) findPreference("TPX_BLOCKMSGCHK");
		// On version 2 the checkbox is disabled, but its text field below still follows the stored
		// flag.
		if (nVersion == 2) {
			mTpxenvdetailemergency_blockmsgchk.setEnabled(false);
		}
		mTpxenvdetailemergency_blockmsgedt = (EditTextPreference) findPreference("TPX_BLOCKMSGEDT");
		mTpxenvdetailemergency_blockmsgedt.setEnabled(bBlockMsgChk);
		mTpxenvdetailemergency_beepmsgchk = (CheckBoxPreference) findPreference("TPX_BEEPMSGCHK");
		if (nVersion == 2) {
			mTpxenvdetailemergency_beepmsgchk.setEnabled(false);
		}
		mTpxenvdetailemergency_beepmsgedt = (EditTextPreference) findPreference("TPX_BEEPMSGEDT");
		mTpxenvdetailemergency_beepmsgedt.setEnabled(bBeepMsgChk);
		mTpxenvdetailemergency_beepselect = (PreferenceScreen) findPreference("TPX_BEEPSELECT");
		// With no stored title, the default ringtone fills the title and both keys are written, so
		// TPX_ALERTSOUND and TPX_ALERTTITLE are present after this screen first opens.
		if ("".equals(strBeepTitle)) {
            Ringtone rtDefault = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
            strBeepTitle = rtDefault.getTitle(this);
    		mTpxenvdetailemergency_beepselect.setTitle(getResources().getText(R.string.beepselect) + " : " + strBeepTitle);
    		
    		// The stored URI is the system default-ringtone alias, while the title shown above
    		// comes from the ringtone that alias resolves to at this moment.
    		mEdit.putString("TPX_ALERTSOUND", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
    		mEdit.putString("TPX_ALERTTITLE", strBeepTitle);
    		mEdit.commit();
		} else {
			mTpxenvdetailemergency_beepselect.setTitle(getResources().getText(R.string.beepselect) + " : " + strBeepTitle);
		}
		// The sound picker is usable only while the beep message is checked, like its text field.
		mTpxenvdetailemergency_beepselect.setEnabled(bBeepMsgChk);
		mTpxenvdetailemergency_geomsgchk = (CheckBoxPreference) findPreference("TPX_GEOMSGCHK");
		if (nVersion == 2) {
			mTpxenvdetailemergency_geomsgchk.setEnabled(false);
		}
		mTpxenvdetailemergency_geomsgedt = (EditTextPreference) findPreference("TPX_GEOMSGEDT");
		mTpxenvdetailemergency_geomsgedt.setEnabled(bGeoMsgChk);
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// A preview is stopped and released with this screen, also on a configuration-change
		// rebuild, whose new screen starts without it.
		if(mSound != null) {
            if(mSound.isPlaying()) {
                mSound.stop();
            }
            mSound.release();
            mSound = null;
        }
	}
	
	/**
	 * A checkbox has already toggled and saved its value when this runs, so reading the key back
	 * gives the new state; findPreference returns the same instances held in the fields, which the
	 * equals calls compare against.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.equals(findPreference("TPX_ENBLOCK"))) {
	    	bEnBlock = mTpxenvdetailemergency.getBoolean("TPX_ENBLOCK", false);
	    	mTpxenvdetailemergency_blockmsg.setEnabled(bEnBlock);
	    	mTpxenvdetailemergency_callbtn.setEnabled(bEnBlock);
	    	mTpxenvdetailemergency_displaynum.setEnabled(bEnBlock);
	    	mTpxenvdetailemergency_sendnum.setEnabled(bEnBlock);
	    	mTpxenvdetailemergency_sendtype.setEnabled(bEnBlock);
	    	// Turning the block group on or off resets the three message text fields to their own
	    	// check flags and not to the enable-block flag.
	    	mTpxenvdetailemergency_blockmsgedt.setEnabled(bBlockMsgChk);
	    	mTpxenvdetailemergency_beepmsgedt.setEnabled(bBeepMsgChk);
	    	mTpxenvdetailemergency_geomsgedt.setEnabled(bGeoMsgChk);
		}
		else if (preference.equals(findPreference("TPX_BLOCKMSG"))) {
	    	bBlockMsg = mTpxenvdetailemergency.getBoolean("TPX_BLOCKMSG", true);
		}
		else if (preference.equals(findPreference("TPX_CALLBTN"))) {
	    	bCallBtn = mTpxenvdetailemergency.getBoolean("TPX_CALLBTN", false);
		}
		else if (preference.equals(findPreference("TPX_BLOCKMSGCHK"))) {
	    	bBlockMsgChk = mTpxenvdetailemergency.getBoolean("TPX_BLOCKMSGCHK", false);
	    	mTpxenvdetailemergency_blockmsgedt.setEnabled(bBlockMsgChk);
		}
		else if (preference.equals(findPreference("TPX_BEEPMSGCHK"))) {
	    	bBeepMsgChk = mTpxenvdetailemergency.getBoolean("TPX_BEEPMSGCHK", false);
	    	mTpxenvdetailemergency_beepmsgedt.setEnabled(bBeepMsgChk);
	    	mTpxenvdetailemergency_beepselect.setEnabled(bBeepMsgChk);
		}
		else if (preference.equals(findPreference("TPX_BEEPSELECT"))) {
            // Lists every ringtone title in cursor order, and the row positions match the indexes
            // used later by getRingtoneUri and getRingtone; the row whose title equals the stored
            // one becomes the pre-checked row, and when none matches, nBeepIndex keeps its last
            // value, 0 on first use.
            final ArrayList<String> resArr = new ArrayList<String>();
            final RingtoneManager rnManager = new RingtoneManager(this);
            rnManager.setType(RingtoneManager.TYPE_RINGTONE);
            Cursor cursor = rnManager.getCursor();
            if (cursor.moveToFirst()) {
                do {
                    String currentTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    if(currentTitle.equals(strBeepTitle)) {
                        nBeepIndex = cursor.getPosition();
                    }
                    resArr.add(currentTitle);
                } while(cursor.moveToNext());
            }
            // An empty ringtone cursor gives an empty item array, and the dialog then shows only
            // its buttons.
            final String[] items = resArr.toArray(new String[resArr.size()]);
            AlertDialog.Builder ab = new AlertDialog.Builder(TPXEnvDetailEmergency.this);
            ab.setTitle(R.string.beepselectdlg);
            // Each tap stops and frees the previous preview before starting the tapped one, so at
            // most one sound plays at a time.
            ab.setSingleChoiceItems(items, nBeepIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(mSound != null) {
                        if(mSound.isPlaying()) {
                            mSound.stop();
                        }
                        mSound.release();
                        mSound = null;
                    }
                    RingtoneManager rnManager = new RingtoneManager(TPXEnvDetailEmergency.this);
                    rnManager.setType(RingtoneManager.TYPE_RINGTONE);
                    rnManager.getCursor();	// newer platforms read positions only from a loaded cursor

                    try {
                        mSound = new MediaPlayer();
                        // The index is recorded before playback starts, so the tapped row is still
                        // the one saved on OK even when the preview fails below.
                        nBeepIndex  = whichButton;
                        mSound.setDataSource(rnManager.getRingtoneUri(nBeepIndex).toString());
                        // The stream type must be set before prepare, and prepare blocks until the
                        // sound can start.
                        mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mSound.prepare();
                        mSound.start();
                    } catch (IllegalArgumentException e) {
                    	// preview playback failures are ignored
                    } catch (IllegalStateException e) {
                    	// preview playback failures are ignored
                    } catch (IOException e) {
                    	// preview playback failures are ignored
                    }
                }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK first ends the preview, then resolves title and URI from a fresh, loaded
                    // manager at nBeepIndex, shows the title and commits both keys together.
                    if(mSound != null) {
                        if(mSound.isPlaying()) {
                            mSound.stop();
                        }
                        mSound.release();
                        mSound = null;
                    }
                    RingtoneManager rnManager = new RingtoneManager(TPXEnvDetailEmergency.this);
                    rnManager.setType(RingtoneManager.TYPE_RINGTONE);
                    rnManager.getCursor();
                    strBeepTitle = rnManager.getRingtone(nBeepIndex).getTitle(TPXEnvDetailEmergency.this);

                    mTpxenvdetailemergency_beepselect.setTitle(getResources().getText(R.string.beepselect) + " : " + strBeepTitle);
                    
            		mEdit.putString("TPX_ALERTSOUND", rnManager.getRingtoneUri(nBeepIndex).toString());
            		mEdit.putString("TPX_ALERTTITLE", strBeepTitle);
            		mEdit.commit();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel stores nothing; the row last tapped stays in nBeepIndex until the
                    // next opening, where a row matching the stored title replaces it.
                    if(mSound != null) {
                        if(mSound.isPlaying()) {
                            mSound.stop();
                        }
                        mSound.release();
                        mSound = null;
                    }
                }
            });
            ab.show();
		}
		else if (preference.equals(findPreference("TPX_GEOMSGCHK"))) {
	    	bGeoMsgChk = mTpxenvdetailemergency.getBoolean("TPX_GEOMSGCHK", false);
	    	mTpxenvdetailemergency_geomsgedt.setEnabled(bGeoMsgChk);
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The checks run only while the block group is enabled; any failed check shows a warning
	    // and returns without calling finish or super, so the screen stays open.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))) {
	    	if (bEnBlock) {
			    // The block message and the call button both need the display number.
			    if (mTpxenvdetailemergency.getString("TPX_SENDNUM", "").length() == 0) {
			    	// Trace: with an empty send number, block message checked and an empty display
			    	// number, the display-number warning is shown; with an empty send number and
			    	// the display number filled or not needed, the send-number warning is shown
			    	// instead.
			    	if (((bBlockMsg) && (mTpxenvdetailemergency.getString("TPX_DISPLAYNUM", "").length() == 0)) ||
			    			((bCallBtn) && (mTpxenvdetailemergency.getString("TPX_DISPLAYNUM", "").length() == 0))) {
			    		new AlertDialog.Builder(TPXEnvDetailEmergency.this)
						.setTitle(R.string.warning)
						.setMessage(R.string.emergencynum_error)
						.show();
			    	}
			    	else {
			    		new AlertDialog.Builder(TPXEnvDetailEmergency.this)
						.setTitle(R.string.warning)
						.setMessage(R.string.sendnum_error)
						.show();
			    	}
			    	return false;
			    }
			    else {
			    	if (((bBlockMsg) && (mTpxenvdetailemergency.getString("TPX_DISPLAYNUM", "").length() == 0)) ||
			    			((bCallBtn) && (mTpxenvdetailemergency.getString("TPX_DISPLAYNUM", "").length() == 0))) {
			    		new AlertDialog.Builder(TPXEnvDetailEmergency.this)
						.setTitle(R.string.warning)
						.setMessage(R.string.displaynum_error)
						.show();
			    		return false;
			    	}
			    	
			    	if (bBlockMsgChk) {
			    		// The non-empty default means a key that was never stored passes; only
			    		// text saved as empty fails. The beep and geo checks below work the same
			    		// way.
			    		if (mTpxenvdetailemergency.getString("TPX_BLOCKMSGEDT", "block").length() == 0) {
				    		new AlertDialog.Builder(TPXEnvDetailEmergency.this)
							.setTitle(R.string.warning)
							.setMessage(R.string.blockmsgedt_error)
							.show();
				    		return false;
			    		}
			    	}
			    	
			    	if (bBeepMsgChk) {
			    		if (mTpxenvdetailemergency.getString("TPX_BEEPMSGEDT", "beep").length() == 0) {
				    		new AlertDialog.Builder(TPXEnvDetailEmergency.this)
							.setTitle(R.string.warning)
							.setMessage(R.string.beepmsgedt_error)
							.show();
				    		return false;
			    		}
			    	}
			    	
			    	if (bGeoMsgChk) {
			    		if (mTpxenvdetailemergency.getString("TPX_GEOMSGEDT", "geo").length() == 0) {
				    		new AlertDialog.Builder(TPXEnvDetailEmergency.this)
							.setTitle(R.string.warning)
							.setMessage(R.string.geomsgedt_error)
							.show();
				    		return false;
			    		}
			    	}
			    }
	    	}
	    	
	    	// Reached when the block group is disabled or every check passed; super still receives
	    	// the key afterwards.
	    	finish();
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    String urlHelp;
	    
	    // Each page entry opens TPHelp with an asset path in the TPHELP extra, and the language
	    // code "ko" picks the Korean page where one is listed.
	    switch (item.getItemId()) {
	        case R.id.help:
	        	String strLanHelp;

	         	strLanHelp = Locale.getDefault().getLanguage(); 
	         	urlHelp = "file:///android_asset/help_03-2advSetting_emergency.htm";
	         	if (strLanHelp.equals("ko")) {
	         		urlHelp = "file:///android_asset/help_03-2advSetting_emergency.htm";
	         	}
	        	
	    	    newIntent = new Intent(TPXEnvDetailEmergency.this, TPHelp.class);
	    	    newIntent.putExtra("TPHELP", urlHelp);
	    	    startActivity(newIntent);
	    	    
	            return true;
	        case R.id.quickguide:
	        	String strLanQuick;
	        	
	        	strLanQuick = Locale.getDefault().getLanguage();
	        	urlHelp = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
	        	if (strLanQuick.equals("ko")) {
	        		urlHelp = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
	        	}
	        	
	    	    newIntent = new Intent(TPXEnvDetailEmergency.this, TPHelp.class);
	    	    newIntent.putExtra("TPHELP", urlHelp);
	    	    startActivity(newIntent);
	    	    
	            return true;
	        case R.id.error:
	            // Opens a mail composer with the error string as subject; startActivity throws
	            // ActivityNotFoundException when no mail app handles it.
	            newIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
	            newIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error));
	    	    startActivity(newIntent);
	            
	            return true;
	        case R.id.buyguide:
	        	int nPublish;
	        	// TPX_PUBLISH picks the store for the buy guide and defaults to 1: 0, 3 and 4
	        	// consume the item and do nothing, 1 opens the market details page for this
	        	// package, and 2 opens another store app's product page.
	        	nPublish = mTpxenvdetailemergency.getInt("TPX_PUBLISH", 1);
	    		if (nPublish == 0) {
	    			
	    			return true;
	    		}
	    		else if (nPublish == 1) {
	        		Uri uri = Uri.parse("market://details?id=com.brimevo.android.playtouch");
	        		newIntent = new Intent(Intent.ACTION_VIEW, uri);
	    	    	startActivity(newIntent);
	    	    	return true;
	    		}
	    		else if (nPublish == 2) {
	                PackageManager pm = getPackageManager();
	        		// With value 2, a missing package manager or an uninstalled store app skips
	        		// the return below, and the code falls through to the website page.
	        		if (pm != null) {
	                    newIntent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
	                    if (newIntent != null) {
	        	            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	            newIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
	        	            newIntent.setAction("COLLAB_ACTION");
	        	            // The URI extra is passed as bytes and not as a String.
	        	            newIntent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/TSTORE_PRODUCT_ID/0".getBytes());
	        	            newIntent.putExtra("com.skt.skaf.COL.REQUESTER", "TSTORE_APP_ID");
	                        
	        	    	    startActivity(newIntent);
	        	    	    return true;
	                    }
	        		}
	    		}
	    		else if (nPublish == 3) {
	    			return true;
	    		}
	    		else if (nPublish == 4) {
	    			return true;
	    		}
	    		// any other case falls through to the website page
	        case R.id.website:
	        	
	        	String strLanWebsite;
	        	
	        	strLanWebsite = Locale.getDefault().getLanguage();
	        	urlHelp = "file:///android_asset/CV Web CS_eng.htm";
	        	if (strLanWebsite.equals("ko")) {
	        		urlHelp = "file:///android_asset/CV Web CS_kor.htm";
	        	}
	        	
	    	    newIntent = new Intent(TPXEnvDetailEmergency.this, TPHelp.class);
	    	    newIntent.putExtra("TPHELP", urlHelp);
	    	    startActivity(newIntent);
	    	    
	            return true;
	        case R.id.credit:
	        	
	        	String strLanCredit;
	        	
	        	strLanCredit = Locale.getDefault().getLanguage();
	        	urlHelp = "file:///android_asset/CVEV credit_eng.htm";
	        	if (strLanCredit.equals("ko")) {
	        		urlHelp = "file:///android_asset/CVEV credit_kor.htm";
	        	}
	        	
	    	    newIntent = new Intent(TPXEnvDetailEmergency.this, TPHelp.class);
	    	    newIntent.putExtra("TPHELP", urlHelp);
	    	    startActivity(newIntent);
	    	    
	            return true;
	        case R.id.copylight:
	        	
	        	String strLanCopylight;
	        	
	        	strLanCopylight = Locale.getDefault().getLanguage();
	        	urlHelp = "file:///android_asset/CV version copyright_eng.htm";
	        	if (strLanCopylight.equals("ko")) {
	        		urlHelp = "file:///android_asset/CV version copyright_kor.htm";
	        	}
	        	
	    	    newIntent = new Intent(TPXEnvDetailEmergency.this, TPHelp.class);
	    	    newIntent.putExtra("TPHELP", urlHelp);
	    	    startActivity(newIntent);
	    	    
	            return true;
	        default:
	            return false;
	    }
	}
	
	/**
	 * Maps a stored send-type number to its label by array index, so 0 gives the first entry; a
	 * value outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public String getSendType(int nType) {
		String[] lstSendType = getResources().getStringArray(R.array.sendtype);
		
		return lstSendType[nType];
	}
}
