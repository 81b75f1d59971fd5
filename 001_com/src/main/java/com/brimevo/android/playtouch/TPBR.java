/*
 * Starts background services by action name when the boot-completed broadcast arrives, based on
 * flags in the default SharedPreferences. TPX_USE, which defaults to true, decides whether
 * TPServices starts. KEEPER_ENABLE, which defaults to false, decides whether PTXKeeper starts.
 * When TPX_VERSION is 3, its default, those flags apply only if TPX_SIGNED is true or TPX_PUBLISH
 * equals 0.
 */
package com.brimevo.android.playtouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TPBR extends BroadcastReceiver {
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEdit;
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	//read shared data
			mPref=PreferenceManager.getDefaultSharedPreferences(context);
			mEdit = mPref.edit();
			// A missing key reads as 3, so installs that never stored a version take the
			// signed/publish branch.
			int iVr = mPref.getInt("TPX_VERSION", 3);
			
			if(iVr==3){
				//auto start when boot
				if(mPref.getBoolean("TPX_SIGNED", false)){
					if(mPref.getBoolean("TPX_USE", true)){
						context.startService(new Intent().setAction("com.brimevo.android.TPServices"));
					}
					//PTXKeeper
					if(mPref.getBoolean("KEEPER_ENABLE", false)){
						context.startService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
					}
					
					// Only the signed path records TPX_RESIGNED; commit writes it synchronously
					// before onReceive returns.
					mEdit.putBoolean("TPX_RESIGNED", true);
					mEdit.commit();
				}else{
					// Defaults to 1, so when the key is absent and the user is unsigned, neither
					// service is started.
					int iVal=mPref.getInt("TPX_PUBLISH", 1);
					
					if(iVal==0){
						if(mPref.getBoolean("TPX_USE", true)){
							context.startService(new Intent().setAction("com.brimevo.android.TPServices"));
						}
						//PTXKeeper
						if(mPref.getBoolean("KEEPER_ENABLE", false)){
							context.startService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
						}
					}
				}
			}else{
				// Any stored version other than 3 starts the services on the two flags alone,
				// without checking signing or publish state.
				if(mPref.getBoolean("TPX_USE", true)){
					context.startService(new Intent().setAction("com.brimevo.android.TPServices"));
				}
				//PTXKeeper
				if(mPref.getBoolean("KEEPER_ENABLE", false)){
					context.startService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
				}
			}
        }
    }
}
