/*
 * A settings screen built from an XML preference resource whose widgets save into the app's
 * default shared preferences. onCreate wires the widgets, sets titles that show the chosen value,
 * enables the device-admin checkbox only where that API exists, and titles the keeper entry by
 * whether the companion keeper package is installed and at the expected version.
 * onPreferenceTreeClick reacts after a click has already saved its new value. It starts the admin
 * request or the keeper screen, and onActivityResult then brings the checkbox and keeper title in
 * line with their outcome. The options menu opens bundled HTML pages through TPHelp, an email
 * composer, or a store listing.
 */
package com.brimevo.android.playtouch;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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
import android.view.WindowManager;

import java.util.Locale;

public class TPXEnvQuick extends PreferenceActivity {
    /**
     * Static and set only in onCreate on releases above Eclair MR1; on older releases it stays
     * null, and each use sits behind the same version check.
     */
    static DevicePolicyManager mDPM;
    ComponentName              mDeviceAdmin;
    /**
     * The two request codes let onActivityResult tell the admin activation result apart from the
     * return of the keeper screen.
     */
    static final int REQUEST_CODE_ENABLE_ADMIN    = 1;
    static final int REQUEST_TPXKEEPER            = 2;
    /**
     * The installed keeper's versionCode must equal this exactly to count as running; any other
     * value, higher or lower, gives the update title. TPXEnvQuickKeeper holds its own copy, and
     * the two must match.
     */
    static final int TPXKEEPER_LAST_VERSION       = 2;
    SharedPreferences            mTpxenvquick;
    SharedPreferences.Editor     mEdit;
    ListPreference               mTpxenvquick_period;
    ListPreference               mTpxenvquick_lockmode;
    ListPreference               mTpxenvquick_limite;
    CheckBoxPreference           mTpxenvquick_dam;
    PreferenceScreen             mTpxenvquick_keeper;
    /**
     * Reused for every activity this screen starts, so it only ever holds the most recent intent.
     */
    private Intent               newIntent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        addPreferencesFromResource(R.xml.tpxenvquick);
        // The same store the preference widgets write to, so reads here see the values the user
        // last chose.
        mTpxenvquick = PreferenceManager.getDefaultSharedPreferences(this);
        mEdit        = mTpxenvquick.edit();

        mTpxenvquick_period = (ListPreference)findPreference("TPX_PERIOD");
        // The default "0" makes a fresh install show the first period label.
        mTpxenvquick_period.setTitle(this.getResources().getText(R.string.period)+" : "+this.getPeriod(mTpxenvquick.getString("TPX_PERIOD", "0")));
        
        // The period list can only be edited while TPX_USE is on; onPreferenceTreeClick keeps this
        // in step when the checkbox changes.
        if(mTpxenvquick.getBoolean("TPX_USE", false) == false) {
            mTpxenvquick_period.setEnabled(false);
        } else {
            mTpxenvquick_period.setEnabled(true);
        }
        
        mTpxenvquick_period.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // TPX_TIMER is derived as "period is not 0", so "15000" stores true and "0" stores
                // false. This listener runs before the list saves its own value, and returning
                // true lets TPX_PERIOD be saved afterwards.
                mEdit.putBoolean("TPX_TIMER", !((String)newValue).equals("0"));
                mEdit.commit();
                // Built from newValue because the stored TPX_PERIOD still holds the old value at
                // this point.
                mTpxenvquick_period.setTitle(TPXEnvQuick.this.getResources().getText(R.string.period)+" : "+TPXEnvQuick.this.getPeriod((String)newValue));
                return true;
            }
        });

        mTpxenvquick_lockmode = (ListPreference)findPreference("TPX_MODE");
        // TPX_MODE is stored as a string and parsed to an index into the lockmode array; a
        // non-numeric value throws NumberFormatException here.
        mTpxenvquick_lockmode.setTitle(this.getResources().getText(R.string.lockmode)+" : "+this.getLockMode(Integer.parseInt(mTpxenvquick.getString("TPX_MODE", "0"))));
        
        mTpxenvquick_lockmode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mTpxenvquick_lockmode.setTitle(TPXEnvQuick.this.getResources().getText(R.string.lockmode)+" : "+TPXEnvQuick.this.getLockMode(Integer.parseInt((String)newValue)));
                return true;
            }
        });

        mTpxenvquick_dam   = (CheckBoxPreference)findPreference("TPX_DAM");
        // Device administration exists only above API 7. Below that the checkbox is disabled, and
        // mDeviceAdmin and mDPM are left null.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
            mDeviceAdmin = new ComponentName(this, TPXEnvQuickDAM.class);
            mDPM         = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The checkbox shows whether the admin is really active, not the stored TPX_DAM value,
            // which can disagree after the user deactivates it in system settings.
            mTpxenvquick_dam.setChecked(mDPM.isAdminActive(mDeviceAdmin));
        } else {
        	mTpxenvquick_dam.setEnabled(false);
        }
        
        // getPackageInfo throws NameNotFoundException when the keeper is absent, which selects the
        // install title.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo("com.brimevo.android.ptxkeeper", 0);
            mTpxenvquick_keeper = (PreferenceScreen)findPreference("TPX_KEEPER"); 
            if(pinfo.versionCode != TPXKEEPER_LAST_VERSION) {
                mTpxenvquick_keeper.setTitle(this.getResources().getText(R.string.keeperupdate));
            } else {
                mTpxenvquick_keeper.setTitle(this.getResources().getText(R.string.keeperrunning));
            }
        } catch(PackageManager.NameNotFoundException e) {
            mTpxenvquick_keeper = (PreferenceScreen)findPreference("TPX_KEEPER"); 
            mTpxenvquick_keeper.setTitle(this.getResources().getText(R.string.keeperinstall));
        }
    }
    
    /**
     * For a checkbox, the framework has already toggled it and saved the new state before this
     * runs, so reading the preference gives the value just chosen.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference.equals(findPreference("TPX_USE"))) {
            mTpxenvquick_period.setEnabled(mTpxenvquick.getBoolean("TPX_USE", false));
        } else if (preference.equals(findPreference("TPX_DAM"))) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
                // True means the user just checked the box, so the system is asked to activate the
                // admin and the answer arrives in onActivityResult. Unchecking removes the admin
                // at once.
                if(mTpxenvquick.getBoolean("TPX_DAM", false) == true) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
                    startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
                } else {
                    mDPM.removeActiveAdmin(mDeviceAdmin);
                }
            }
        } else if (preference.equals(findPreference("TPX_KEEPER"))) {
            newIntent = new Intent(TPXEnvQuick.this, TPXEnvQuickKeeper.class);
            // Started for a result so the keeper title can be refreshed on return, whatever the
            // keeper screen did.
            startActivityForResult(newIntent, REQUEST_TPXKEEPER);
        }
        // Passing on to super keeps the framework's default handling, such as opening nested
        // screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
	public void onDestroy()
	{
    	super.onDestroy();
	}	

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// On key down, Back or Home hands the launching intent back with RESULT_OK before
		// finishing.
		if(event.getAction() == KeyEvent.ACTION_DOWN
				&& ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))) {
		    this.setResult(RESULT_OK, getIntent());
		    finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_ADMIN:
                // If the user declines activation, the stored flag and the checkbox are both reset
                // to false so they do not claim an inactive admin.
                if(resultCode == RESULT_CANCELED && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
                    mEdit.putBoolean("TPX_DAM", false);
                    mEdit.commit();
                    mTpxenvquick_dam.setChecked(false);
                }
                break;
            case REQUEST_TPXKEEPER:
                // The same check as in onCreate, repeated because the user may have installed or
                // removed the keeper. The result code is not consulted.
                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo("com.brimevo.android.ptxkeeper", 0);
                    mTpxenvquick_keeper = (PreferenceScreen)findPreference("TPX_KEEPER"); 
                    if(pinfo.versionCode != TPXKEEPER_LAST_VERSION) {
                        mTpxenvquick_keeper.setTitle(this.getResources().getText(R.string.keeperupdate));
                    } else {
                        mTpxenvquick_keeper.setTitle(this.getResources().getText(R.string.keeperrunning));
                    }
                } catch(PackageManager.NameNotFoundException e) {
                    mTpxenvquick_keeper = (PreferenceScreen)findPreference("TPX_KEEPER"); 
                    mTpxenvquick_keeper.setTitle(this.getResources().getText(R.string.keeperinstall));
                }
                break;
            default:
                // Unrecognised request codes go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Items from this menu are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu, menu);  
        return true;
    }

	public boolean onOptionsItemSelected(MenuItem item)
	{	String urlHelp;
		int    publish;
	
	    switch (item.getItemId()) {
			case R.id.quickguide:
				// Each page is a bundled asset URL passed to TPHelp in the "TPHELP" extra. A
				// default language of "ko" picks the Korean file.
				urlHelp = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
				if ( Locale.getDefault().getLanguage().equals("ko")) {				
					urlHelp = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
				} 
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", urlHelp);
				startActivity(newIntent);
				return true;
			case R.id.help:
				urlHelp = "file:///android_asset/help_02_qSetting.htm";
				if ( Locale.getDefault().getLanguage().equals("ko")) {				
					urlHelp = "file:///android_asset/help_02_qSetting.htm";
				} 
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", urlHelp);
				startActivity(newIntent);
				return true;
			case R.id.error:
				// ACTION_SENDTO with a mailto URI opens an email composer with the subject taken
				// from the error string.
				newIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
				newIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error));
				startActivity(newIntent);
				return true;
			case R.id.buyguide:
                // TPX_PUBLISH defaults to 1. Values 0, 3 and 4 consume the click and do nothing,
                // and 1 opens this package's market listing. Value 2 launches a store client when
                // it is installed. If that client is missing, or the value is any other number,
                // control falls into the website case.
                publish = mTpxenvquick.getInt("TPX_PUBLISH", 1);
                if(publish == 0) {
                    return true;
                } else if(publish == 1) {
                    Uri uri = Uri.parse("market://details?id=com.brimevo.android.playtouch");
                    newIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(newIntent);
                    return true;
                } else if(publish == 2) {
                    PackageManager pm = getPackageManager();
                    if(pm != null) {
                        // getLaunchIntentForPackage returns null when that package is not
                        // installed, which leads to the fall-through below.
                        newIntent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                        if (newIntent != null) {
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The launch intent's component, action and extras are replaced so the
                            // client opens on a product view rather than its start screen.
                            newIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                            newIntent.setAction("COLLAB_ACTION");
                            newIntent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/TSTORE_PRODUCT_ID/0").getBytes());
                            newIntent.putExtra("com.skt.skaf.COL.REQUESTER", "TSTORE_APP_ID");
                            startActivity(newIntent);
                            return true;
                        }
                    }
                } else if(publish == 3) {
                    return true;
                } else if(publish == 4) {
                    return true;
                }
                // Store not available: fall through to the web support page
			case R.id.website:
				urlHelp = "file:///android_asset/CV Web CS_eng.htm";
				if ( Locale.getDefault().getLanguage().equals("ko")) {				
					urlHelp = "file:///android_asset/CV Web CS_kor.htm";
				} 
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", urlHelp);
				startActivity(newIntent);
				return true;
			case R.id.copylight:
				urlHelp = "file:///android_asset/CV version copyright_eng.htm";
				if ( Locale.getDefault().getLanguage().equals("ko")) {				
					urlHelp = "file:///android_asset/CV version copyright_kor.htm";
				} 
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", urlHelp);
				startActivity(newIntent);
				return true;
			case R.id.credit:		      
				urlHelp = "file:///android_asset/CVEV credit_eng.htm";
				if ( Locale.getDefault().getLanguage().equals("ko")) {				
					urlHelp = "file:///android_asset/CVEV credit_kor.htm";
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
	 * Maps a stored period string to its label by position, so the period array needs at least
	 * eight entries. For example, "30000" returns entry 3, and any unlisted value returns entry 0.
	 */
	public String getPeriod(String period) {
        String[] lstPeriod = this.getResources().getStringArray(R.array.period);
        
        if(period.equals("0"))
            return lstPeriod[0];
        else if(period.equals("300"))
            return lstPeriod[1];
        else if(period.equals("15000"))
            return lstPeriod[2];
        else if(period.equals("30000"))
            return lstPeriod[3];
        else if(period.equals("60000"))
            return lstPeriod[4];
        else if(period.equals("120000"))
            return lstPeriod[5];
        else if(period.equals("300000"))
            return lstPeriod[6];
        else if(period.equals("600000"))
            return lstPeriod[7];
        else
            return lstPeriod[0];
	}

	/**
	 * Same pattern for limit values: "-1" returns entry 6, and unlisted values fall back to entry
	 * 0.
	 */
	public String getLimite(String limite) {
        String[] lstLimite = this.getResources().getStringArray(R.array.limite);
        
        if(limite.equals("0"))
            return lstLimite[0];
        else if(limite.equals("300000"))
            return lstLimite[1];
        else if(limite.equals("600000"))
            return lstLimite[2];
        else if(limite.equals("1800000"))
            return lstLimite[3];
        else if(limite.equals("3600000"))
            return lstLimite[4];
        else if(limite.equals("7200000"))
            return lstLimite[5];
        else if(limite.equals("-1"))
            return lstLimite[6];
        else
            return lstLimite[0];
	}
	
	/**
	 * The index is not bounds-checked, so a value outside the lockmode array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getLockMode(int index) {
        String[] lstLockMode = this.getResources().getStringArray(R.array.lockmode);
        return lstLockMode[index];
	}
	
    /**
     * The receiver named by mDeviceAdmin. Its callbacks do nothing except onDisableRequested.
     */
    public static class TPXEnvQuickDAM extends DeviceAdminReceiver {
        
        static SharedPreferences getSamplePreferences(Context context) {
            // Opens a private preferences file named after the DeviceAdminReceiver class, separate
            // from the screen's default preferences.
            return context.getSharedPreferences(DeviceAdminReceiver.class.getName(), 0);
        }
        @Override
        public void onEnabled(Context context, Intent intent) {
        }
        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            // The system shows this text to the user as a warning before the admin is deactivated.
            return context.getResources().getString(R.string.dam_error);
        }        
        @Override
        public void onDisabled(Context context, Intent intent) {
        }
        @Override
        public void onPasswordChanged(Context context, Intent intent) {
        }        
        @Override
        public void onPasswordFailed(Context context, Intent intent) {
        }        
        @Override
        public void onPasswordSucceeded(Context context, Intent intent) {
        }
    }
}
