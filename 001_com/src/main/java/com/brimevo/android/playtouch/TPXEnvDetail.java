/*
 * A settings screen for advanced options, built from R.xml.tpxenvdetail and backed by the default
 * SharedPreferences. It takes a TPFWDat and a TPXCfg package list from the starting intent. The
 * app-list screen is disabled while TPX_ALLAPPS is on, the system and icon-show checkboxes are
 * disabled when TPX_VERSION is 2, and the icon item's title shows the chosen icon name. Clicks
 * open the package list, whose result replaces the TPXCfg, or the object and emergency screens.
 * Back or Home returns the current TPXCfg with RESULT_OK.
 */
package com.brimevo.android.playtouch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

public class TPXEnvDetail extends PreferenceActivity {

	/**
	 * Request codes for startActivityForResult. Only REQ_TPXENVPKG is started here, and it is the
	 * only one onActivityResult acts on.
	 */
	private static final int REQ_TPFW = 0;
	private static final int REQ_TPFWIMG = 1;
	private static final int REQ_TPFWENV = 2;
	private static final int REQ_TPFWENVPASSWORD = 3;
	private static final int REQ_TPX = 4;
	private static final int REQ_TPXKEY = 5;
	private static final int REQ_TPXENV = 6;
	private static final int REQ_TPXENVQUICK = 7;
	private static final int REQ_TPXENVDETAIL = 8;
	private static final int REQ_TPXENVPKG = 9;
	private static final int REQ_TPXENVLAYOUT = 10;
	private static final int REQ_TPXENVTRANSIMG = 11;
	private static final int REQ_TPXQUICK = 12;
	private static final int REQ_TPXHELP = 13;

	private Intent newIntent;
    private Intent retIntent;
    private ProgressDialog mLoad;
    private TPFWDat mTPFWDat = new TPFWDat ();
    private TPXCfg mTPXCfg = new TPXCfg ();
    SharedPreferences mTpxenvdetail;
    SharedPreferences.Editor mEdit;
    PreferenceScreen mTpxenvdetail_applst, mTpxenvdetail_object, mTpxenvdetail_emergency;
    ListPreference mTpxenvdetail_icon;
    CheckBoxPreference mTpxenvdetail_iconshow, mTpxenvdetail_system;
    private boolean bSystem = false;
    /**
     * The default 3 is replaced in onCreate by the stored TPX_VERSION; a value of 2 disables two
     * checkboxes.
     */
    private int nVersion = 3;
    
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		addPreferencesFromResource (R.xml.tpxenvdetail);
		
		retIntent = getIntent ();
		// These replace the field defaults with the caller's objects. getSerializableExtra yields
		// null for an absent extra.
		mTPFWDat = (TPFWDat) retIntent.getSerializableExtra ("TPFW_DAT");
		mTPXCfg = (TPXCfg) retIntent.getSerializableExtra ("TPX_CFG");
		
		mTpxenvdetail = PreferenceManager.getDefaultSharedPreferences (this);
		// One editor is kept here for the dialog's Cancel handler, which writes TPX_SYSTEM back.
		mEdit = mTpxenvdetail.edit ();
		
		bSystem = mTpxenvdetail.getBoolean ("TPX_SYSTEM", false);
		nVersion = mTpxenvdetail.getInt ("TPX_VERSION", 3);
		mTpxenvdetail_applst = (PreferenceScreen) findPreference ("TPX_APPLST");
		// The app list is enabled only while TPX_ALLAPPS is false, and onPreferenceTreeClick
		// rereads the flag after each click on that checkbox.
		mTpxenvdetail_applst.setEnabled (!mTpxenvdetail.getBoolean ("TPX_ALLAPPS", false));
		mTpxenvdetail_system = (CheckBoxPreference) findPreference ("TPX_SYSTEM");
		if (nVersion == 2) {
			mTpxenvdetail_system.setEnabled (false);
		}
		mTpxenvdetail_icon = (ListPreference) findPreference ("TPX_ICON");
		// TPX_ICON holds an index as a string: "2" shows the third name from objview_icon after
		// the R.string.icon label and " : ". A non-numeric value makes parseInt throw
		// NumberFormatException.
		mTpxenvdetail_icon.setTitle (getResources ().getText (R.string.icon) + " : " + getIcon (Integer.parseInt (mTpxenvdetail.getString ("TPX_ICON", "0"))));
		mTpxenvdetail_icon.setOnPreferenceChangeListener (new ListPreference.OnPreferenceChangeListener () {
			// This runs before the new value is stored, so the title is built from newValue.
			// Returning true lets the ListPreference save it.
			public boolean onPreferenceChange (Preference preference, Object newValue) {
				mTpxenvdetail_icon.setTitle (getResources ().getText (R.string.icon) + " : " + getIcon (Integer.parseInt ((String) newValue)));
				return true;
			}
		});
		if (nVersion == 2) {
			mTpxenvdetail_iconshow = (CheckBoxPreference) findPreference ("TPX_ICONSHOW");
			mTpxenvdetail_iconshow.setEnabled (false);
		}
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy ();
		
		if (isFinishing ()) {
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference) {
		// These are independent tests, and super.onPreferenceTreeClick runs after whichever one
		// matched.
		if (preference.equals (findPreference ("TPX_APPLST"))) {
			newIntent = new Intent (this, TPXEnvPkg.class);
			newIntent.putExtra ("TPX_CFG", mTPXCfg);
			startActivityForResult (newIntent, REQ_TPXENVPKG);
		}
		if (preference.equals (findPreference ("TPX_ALLAPPS"))) {
			// The checkbox has already stored its new state, so rereading it brings the list's
			// enabled state in line.
			mTpxenvdetail_applst.setEnabled (!mTpxenvdetail.getBoolean ("TPX_ALLAPPS", false));
		}
		
		if (preference.equals (findPreference ("TPX_SYSTEM"))) {
			// By the time this runs, the checkbox has already toggled and saved itself. With a
			// non-empty package list, OK clears the list. Cancel reverts to bSystem, the value
			// before this toggle.
			bSystem = !mTpxenvdetail.getBoolean ("TPX_SYSTEM", false);
			if (!mTPXCfg.isEmpty ()) {
				new AlertDialog.Builder (this)
					.setTitle (getResources ().getString (R.string.warning))
					.setMessage (getResources ().getString (R.string.changesystem))
					.setPositiveButton (getResources ().getString (R.string.ok), new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int whichButton) {
							// OK keeps the new TPX_SYSTEM value and empties the package list,
							// which is later handed back on Back or Home.
							mTPXCfg.clear ();
						}
					})
					.setNegativeButton (getResources ().getString (R.string.cancel), new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int whichButton) {
							// Puts both the checkbox display and the stored TPX_SYSTEM value back
							// to bSystem.
							mTpxenvdetail_system.setChecked (bSystem);
							mEdit.putBoolean ("TPX_SYSTEM", bSystem);
							mEdit.commit ();
						}
					})
					.show ();
			}
		} else {
			if (preference.equals (findPreference ("TPX_OBJECT"))) {
				// TPX_OBJECT gets the TPFWDat and TPX_EMERGENCY starts with no extras. Both use
				// startActivity, so nothing returns here.
				newIntent = new Intent (this, TPXEnvDetailObject.class);
				newIntent.putExtra ("TPFW_DAT", mTPFWDat);
				startActivity (newIntent);
			} else {
				if (preference.equals (findPreference ("TPX_EMERGENCY"))) {
					newIntent = new Intent (this, TPXEnvDetailEmergency.class);
					startActivity (newIntent);
				}
			}
		}
		
		return super.onPreferenceTreeClick (preferenceScreen, preference);
	}

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	// Only REQ_TPXENVPKG changes state; the other codes are not started from this screen and
    	// fall through to no action.
    	switch (requestCode) {
			case REQ_TPFW:
				break;
				
			case REQ_TPFWIMG:
				break;
				
			case REQ_TPFWENV:
				break;
				
			case REQ_TPFWENVPASSWORD:
				break;
				
			case REQ_TPX:
				break;
				
			case REQ_TPXKEY:
				break;
				
			case REQ_TPXENV:
				break;
				
			case REQ_TPXENVQUICK:
				break;
				
			case REQ_TPXENVDETAIL:
				break;
				
			case REQ_TPXENVPKG:
				// A cancel, or any code other than RESULT_OK, keeps the current list; RESULT_OK
				// replaces it with the returned TPX_CFG.
				if (resultCode != RESULT_CANCELED) {
					if (resultCode == RESULT_OK) {
						mTPXCfg = (TPXCfg) data.getSerializableExtra ("TPX_CFG");
					}
				}
				break;
				
			case REQ_TPXENVLAYOUT:
				break;
				
			case REQ_TPXENVTRANSIMG:
				break;
				
			case REQ_TPXQUICK:
				break;
				
			case REQ_TPXHELP:
				break;
			default:
				break;
    	}
    }
	
	public boolean onKeyDown (int keyCode, KeyEvent msg) {
		if (msg.getAction () == KeyEvent.ACTION_DOWN) {
			if ( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ) {
				// The result goes back in the intent that started this activity, so its other
				// extras, such as TPFW_DAT, return as well. super.onKeyDown still runs afterward.
				retIntent.putExtra ("TPX_CFG", mTPXCfg);
				setResult (RESULT_OK, retIntent);
				finish ();
			}
		}
		
		return super.onKeyDown (keyCode, msg);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater mi = getMenuInflater ();
		mi.inflate (R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		String strUrl = null;
		int nPublish = 0;
		
		// Info pages open in TPHelp with an asset URL passed as TPHELP, and a Korean default
		// locale picks the _kor file where one is given.
		switch (item.getItemId ()) {
		case R.id.help:
			strUrl = "file:///android_asset/help_03_advSetting.htm";
			if (Locale.getDefault ().getLanguage ().equals ("ko")) {
				strUrl = "file:///android_asset/help_03_advSetting.htm";
			}
			newIntent = new Intent (this, TPHelp.class);
    		newIntent.putExtra ("TPHELP", strUrl);
    		startActivity (newIntent);
			break;
			
		case R.id.quickguide:
			strUrl = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
			if (Locale.getDefault ().getLanguage ().equals ("ko")) {
				strUrl = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
			}
			newIntent = new Intent (this, TPHelp.class);
    		newIntent.putExtra ("TPHELP", strUrl);
    		startActivity (newIntent);
			break;
			
		case R.id.error:
			// Opens an email composer whose subject is the R.string.error text.
			newIntent = new Intent (Intent.ACTION_SENDTO, Uri.parse ("mailto:feedback@support.example"));
			newIntent.putExtra (Intent.EXTRA_SUBJECT, getResources ().getString (R.string.error));
			startActivity (newIntent);
			break;
			
		case R.id.buyguide:
			// TPX_PUBLISH, default 1, picks the store. Values 0, 3 and 4 consume the click and do
			// nothing, 1 views the app's store listing, and 2 launches a specific store app by
			// package. A value of 2 without that app installed, or any value outside 0 to 4, runs
			// on into the website case.
			nPublish = mTpxenvdetail.getInt ("TPX_PUBLISH", 1);
			if (nPublish == 0) {
				return true;
			} else if (nPublish == 1) {
				Uri uri = Uri.parse ("market://details?id=com.brimevo.android.playtouch");
				newIntent = new Intent (Intent.ACTION_VIEW, uri);
				startActivity (newIntent);
				return true;
			} else if (nPublish == 2) {
				PackageManager pm = getPackageManager ();
				if (pm != null) {
					newIntent = pm.getLaunchIntentForPackage ("com.skt.skaf.A000Z00040");
					// getLaunchIntentForPackage returns null when the package is not installed,
					// which leads to the fall-through.
					if (newIntent != null) {
						newIntent.addFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
						newIntent.setClassName ("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
						newIntent.setAction ("COLLAB_ACTION");
						newIntent.putExtra ("com.skt.skaf.COL.URI", "PRODUCT_VIEW/PRODUCT_ID_PLACEHOLDER/0".getBytes ());
						newIntent.putExtra ("com.skt.skaf.COL.REQUESTER", "REQUESTER_ID_PLACEHOLDER");
						startActivity (newIntent);
						return true;
					}
				}
			} else if (nPublish == 3) {
				return true;
			} else if (nPublish == 4) {
				return true;
			}
			// No store could be opened: show the web support page instead
			
		case R.id.website:
			strUrl = "file:///android_asset/CV Web CS_eng.htm";
			if (Locale.getDefault ().getLanguage ().equals ("ko")) {
				strUrl = "file:///android_asset/CV Web CS_kor.htm";
			}
			newIntent = new Intent (this, TPHelp.class);
    		newIntent.putExtra ("TPHELP", strUrl);
    		startActivity (newIntent);
			break;
			
		case R.id.credit:
			strUrl = "file:///android_asset/CVEV credit_eng.htm";
			if (Locale.getDefault ().getLanguage ().equals ("ko")) {
				strUrl = "file:///android_asset/CVEV credit_kor.htm";
			}
			newIntent = new Intent (this, TPHelp.class);
    		newIntent.putExtra ("TPHELP", strUrl);
    		startActivity (newIntent);
			break;
			
		case R.id.copylight:
			strUrl = "file:///android_asset/CV version copyright_eng.htm";
			if (Locale.getDefault ().getLanguage ().equals ("ko")) {
				strUrl = "file:///android_asset/CV version copyright_kor.htm";
			}
			newIntent = new Intent (this, TPHelp.class);
    		newIntent.putExtra ("TPHELP", strUrl);
    		startActivity (newIntent);
			break;

		default:
			// Returning false leaves unknown menu items unhandled.
			return false;
		}
		
		return true;
	}
	
	/**
	 * nIcon indexes R.array.objview_icon directly, and an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getIcon (int nIcon) {
		String lstIcon[] = getResources ().getStringArray (R.array.objview_icon);
		return lstIcon[nIcon];
	}
}
