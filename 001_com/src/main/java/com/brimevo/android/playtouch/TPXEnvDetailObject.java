/*
 * Shows the object-view settings screen from the tpxenvdetailobject preference XML and keeps its
 * dependent entries in step with the stored TPX_OBJVIEW flag. onCreate takes the TPFWDat passed
 * under TPFW_DAT and reads TPX_VERSION from the default shared preferences. It then titles the
 * guard and delay lists with their current choice, and change listeners refresh those titles as
 * the user picks. A click on the object-view checkbox enables or disables the dependent entries,
 * and the layout entry opens TPXEnvLayout with the same TPFWDat. The options menu opens a store
 * page, a feedback mail, or bundled HTML help pages through TPHelp.
 */
package com.brimevo.android.playtouch;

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

public class TPXEnvDetailObject extends PreferenceActivity
{
	/**
	 * Default shared preferences; every TPX_ key read in this class comes from this store, and the
	 * keyed preference widgets persist their values into it.
	 */
	SharedPreferences mTpxenvdetailobject;
	ListPreference mTpxenvdetailobject_delay;
	ListPreference mTpxenvdetailobject_guard;
	PreferenceScreen mTpxenvdetailobject_layout;
	CheckBoxPreference mTpxenvdetailobject_objview;
	CheckBoxPreference mTpxenvdetailobject_protectedbytp;
	PreferenceScreen mTpxenvdetailobject_transimg;
	private Intent newIntent;
	private Intent retIntent;
	/**
	 * Replaced in onCreate by the object from the TPFW_DAT extra, then forwarded to TPXEnvLayout
	 * under the same key.
	 */
	private TPFWDat mTPFWDat = new TPFWDat();
	private int nVersion = 3;
	
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		addPreferencesFromResource(R.xml.tpxenvdetailobject);
		
		retIntent = getIntent();
		mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");
		
		mTpxenvdetailobject = PreferenceManager.getDefaultSharedPreferences(this);
		// Version 2 disables both the object-view checkbox and the protected-by checkbox outright.
		// Any other version, including the fallback 3, leaves the checkbox usable and ties the
		// protected-by entry to the stored object-view flag.
		nVersion = mTpxenvdetailobject.getInt("TPX_VERSION", 3);
		if(nVersion == 2){
			mTpxenvdetailobject_objview = (CheckBoxPreference)findPreference("TPX_OBJVIEW");
			mTpxenvdetailobject_objview.setEnabled(false);
			mTpxenvdetailobject_protectedbytp = (CheckBoxPreference)findPreference("TPX_PROTECTEDBYTP");
			mTpxenvdetailobject_protectedbytp.setEnabled(false);
		}
		else
		{
			mTpxenvdetailobject_protectedbytp = (CheckBoxPreference)findPreference("TPX_PROTECTEDBYTP");
			mTpxenvdetailobject_protectedbytp.setEnabled(mTpxenvdetailobject.getBoolean("TPX_OBJVIEW", false));
		}
		// The guard and delay lists are usable only while object view is on; with nothing stored
		// the flag reads false here, so both start disabled.
		mTpxenvdetailobject_guard = (ListPreference)findPreference("TPX_GUARD");
		// TPX_GUARD is stored as a string and parsed to an array index; the default "7" gives the
		// title guard label + " : " + objview_guard[7].
		mTpxenvdetailobject_guard.setTitle(getResources().getText(R.string.guard) + " : " + getGuard(Integer.parseInt(mTpxenvdetailobject.getString("TPX_GUARD", "7"))));
		mTpxenvdetailobject_guard.setEnabled(mTpxenvdetailobject.getBoolean("TPX_OBJVIEW", false));
		mTpxenvdetailobject_guard.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The listener runs before the new value is saved, so the title is built from
				// newValue rather than from the preferences; returning true lets the change be
				// stored.
				mTpxenvdetailobject_guard.setTitle(getResources().getText(R.string.guard) + " : " + getGuard(Integer.parseInt((String)newValue)));
				return true;
			}			
		});
		mTpxenvdetailobject_delay = (ListPreference)findPreference("TPX_DELAY");
		// The delay is stored as a millisecond string and turned into a label by getDelay, reading
		// "0" when unset.
		mTpxenvdetailobject_delay.setTitle(getResources().getText(R.string.delay) + " : " + getDelay(mTpxenvdetailobject.getString("TPX_DELAY", "0")));
		mTpxenvdetailobject_delay.setEnabled(mTpxenvdetailobject.getBoolean("TPX_OBJVIEW", false));
		mTpxenvdetailobject_delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mTpxenvdetailobject_delay.setTitle(getResources().getText(R.string.delay) + " : " + getDelay((String)newValue));
				return true;
			}			
		});

		
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
	}
	
	/**
	 * Reacts to two specific preferences, but every click, including these two, still reaches the
	 * default handling through super.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if(preference.equals(findPreference("TPX_OBJVIEW")))
		{
			// By the time this runs the checkbox has already stored its new state, so the three
			// dependents follow it; the true default applies only if the key is absent.
			mTpxenvdetailobject_protectedbytp.setEnabled(mTpxenvdetailobject.getBoolean("TPX_OBJVIEW", true));
			mTpxenvdetailobject_guard.setEnabled(mTpxenvdetailobject.getBoolean("TPX_OBJVIEW", true));
			mTpxenvdetailobject_delay.setEnabled(mTpxenvdetailobject.getBoolean("TPX_OBJVIEW", true));
		}
		else if(preference.equals(findPreference("TPX_LAYOUT"))){
			// The layout preview receives the same firmware data so it can draw the user's image
			// and the chosen guard.
			newIntent = new Intent(this, TPXEnvLayout.class);
			newIntent.putExtra("TPFW_DAT", mTPFWDat);
			startActivity(newIntent);
		}
	
		return super.onPreferenceTreeClick(preferenceScreen,preference);
	}
	
	@Override
	public boolean onKeyDown(int key_code, KeyEvent key_event) 
	{
		// Back and Home both close this screen, and the key event is still handed to the
		// superclass afterwards.
		if(key_event.getAction() == KeyEvent.ACTION_DOWN) {
	    	 if((key_code == KeyEvent.KEYCODE_BACK) || (key_code == KeyEvent.KEYCODE_HOME)) {
	    		 TPXEnvDetailObject.this.finish();
	    	 }
		}
	    return super.onKeyDown(key_code, key_event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		// TPX_PUBLISH selects the store. Values 0, 3 and 4 consume the item without acting, 1
		// opens a store details page through a market: URI, and 2 tries to launch a separate store
		// app by package name.
		case R.id.buyguide:
			int publish = mTpxenvdetailobject.getInt("TPX_PUBLISH", 1);
			if(publish == 0)
			{
				return true;
			}
			else if(publish == 1)
			{
				Uri uri = Uri.parse("market://details?id=com.brimevo.android.playtouch");
				newIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(newIntent);
				
				return true;
			}
			else if(publish == 2)
			{
				Intent intent = null;		        
		        // getLaunchIntentForPackage returns null when that app is not installed, and the
		        // block below is then skipped. Otherwise the intent is retargeted to an explicit
		        // class with a custom action and request extras.
		        PackageManager pkgMgr = getPackageManager();
		        
		        if( pkgMgr != null ) {
		            intent = pkgMgr.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
		            
		            if( intent != null ) {
		                intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );      	                
		                intent.setClassName( "com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
		                intent.setAction( "COLLAB_ACTION" );
		                intent.putExtra( "com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes() );
		                intent.putExtra( "com.skt.skaf.COL.REQUESTER", "YOUR_APP_ID" );
		                startActivity( intent );
		                
		                return true;
		            }            
		        }
			}
			else if(publish == 3)
			{
				return true;
			}
			else if(publish == 4)
			{
				return true;
			}
			// an unknown store or a missing store app falls through to the web help page

		case R.id.website:
		{
			// Each help item picks the Korean asset when the default locale's language is "ko" and
			// otherwise the English one, then opens it in TPHelp through the TPHELP extra.
			String helpWebEng = "file:///android_asset/CV Web CS_eng.htm";
			String helpWebKor = "file:///android_asset/CV Web CS_kor.htm";
			String helpWeb = helpWebEng;
			
			if(Locale.getDefault().getLanguage().equals("ko")){
				helpWeb = helpWebKor;
			}
			else{
				helpWeb = helpWebEng;
			}

			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", helpWeb);
			startActivity(newIntent);
			
			return true;
			
		}

		case R.id.credit:
		{
			String helpCreditEng = "file:///android_asset/CVEV credit_eng.htm";
			String helpCreditKor = "file:///android_asset/CVEV credit_kor.htm";
			String helpCredit = helpCreditEng;
			
			if(Locale.getDefault().getLanguage().equals("ko")){
				helpCredit = helpCreditKor;
			}
			else{
				helpCredit = helpCreditEng;
			}

			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", helpCredit);
			startActivity(newIntent);
			
			return true;
		}
	
		case R.id.copylight:
		{
			String helpCopylightEng = "file:///android_asset/CV version copyright_eng.htm";
			String helpCopylightKor = "file:///android_asset/CV version copyright_kor.htm";
			String helpCopylight = helpCopylightEng;
			
			if(Locale.getDefault().getLanguage().equals("ko")){
				helpCopylight = helpCopylightKor;
			}
			else{
				helpCopylight = helpCopylightEng;
			}

			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", helpCopylight);
			startActivity(newIntent);
			
			return true;
		}
	
		
		case R.id.error:
		{
			// ACTION_SENDTO with a mailto: URI limits the handlers to mail apps; the subject comes
			// from the error string resource.
			newIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@vendor.example"));
			newIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error));
			startActivity(newIntent);
			
			return true;
		}
		case R.id.help:
		{
	    	String helpEng = "file:///android_asset/help_03-1advSetting_object.htm";
			String helpKor = "file:///android_asset/help_03-1advSetting_object.htm";
	    	String help = helpEng;

			if(Locale.getDefault().getLanguage().equals("ko")){
				help = helpKor;
			}
			else{
				help = helpEng;
			}

			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", help);
			startActivity(newIntent);

			return true;
		}
		case R.id.quickguide:
		{
	    	String helpQuickEng = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
			String helpQuickKor = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
	    	String helpQuick = helpQuickEng;

			if(Locale.getDefault().getLanguage().equals("ko")){
				helpQuick = helpQuickKor;
			}
			else{
				helpQuick = helpQuickEng;
			}

			newIntent = new Intent(this, TPHelp.class);
			newIntent.putExtra("TPHELP", helpQuick);
			startActivity(newIntent);

			return true;
		}
		}
		// Unhandled menu ids report false so that other handlers can still process them.
		return false;
	}

	/**
	 * Returns entry nIcon of the objview_icon array, so the index must fall inside that array.
	 */
	public String getIcon(int nIcon)
	{
		String[] lstIcon = getResources().getStringArray(R.array.objview_icon);
		
		return lstIcon[nIcon];
	}

	/**
	 * nGuard must be a valid index into the objview_guard array; the caller parses it from the
	 * TPX_GUARD string.
	 */
	public String getGuard(int nGuard)
	{
		String[] lstGuard = getResources().getStringArray(R.array.objview_guard);
		
		return lstGuard[nGuard];
	}
	
	/**
	 * Maps the stored millisecond string to a delay label by position: "0", "500", "1000", "1500",
	 * "2000" and "3000" give indexes 0 to 5, and any other value, such as "750", gives index 0.
	 */
	public String getDelay(String delay)
	{
		String[] lstDelay = getResources().getStringArray(R.array.delay);
		
		return delay.equals("0") ?
				lstDelay[0] : delay.equals("500") ?
				lstDelay[1] : delay.equals("1000") ?
				lstDelay[2] : delay.equals("1500") ?
				lstDelay[3] : delay.equals("2000") ?
				lstDelay[4] : delay.equals("3000") ?
				lstDelay[5] : lstDelay[0];
	}
}
