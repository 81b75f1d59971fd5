/*
 * A screen that installs or removes the companion keeper package and records the outcome in the
 * default shared preferences under KEEPER_INSTALL and KEEPER_ENABLE. Installing copies the keeper
 * APK from the assets into the app's files area and hands it to the system installer, while
 * uninstalling sends ACTION_DELETE. When either returns, onActivityResult checks whether the
 * package is now present, not the result code. It writes both flags and sets the buttons from that
 * check. Install stays enabled while the package is missing or at a version other than
 * TPXKEEPER_LAST_VERSION, and uninstall is enabled whenever the package is present.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TPXEnvQuickKeeper extends Activity {
    private static final int REQ_INSTALL    = 0;
    private static final int REQ_UNINSTALL  = 1;             
    /**
     * Must match the constant of the same name in TPXEnvQuick, or the two screens will disagree on
     * whether an update is needed.
     */
    static final int TPXKEEPER_LAST_VERSION = 2;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEdit;
    Button btnInstall, btnUninstall, btnEnable, btnDisable;
    	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tpxenvquickkeeper);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);         
		mEdit = mPref.edit();         
		btnInstall = (Button)findViewById(R.id.install);
	    btnInstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			  	  
			     try {
			          // Copied in 1 KB chunks until read returns -1. The output is opened
			          // world-readable so the installer process can read it through the file URI
			          // built below.
			          InputStream is = getAssets().open("PTXKeeper.apk");
			          FileOutputStream fos = openFileOutput("PTXKeeper.apk",
			                                             Context.MODE_WORLD_READABLE);
			          int byteRead;
			          byte[] buffer = new byte[1024];
			          while ((byteRead = is.read(buffer)) != -1) {
			        	  fos.write(buffer, 0, byteRead);
			          }
			          fos.close();
			          is.close();
			          
			          File file = getFileStreamPath("PTXKeeper.apk");
				      Uri uri = Uri.fromFile(file);     
				   
				      Intent intent = new Intent(Intent.ACTION_VIEW);
				      intent.setDataAndType(uri, "application/vnd.android.package-archive");
			          startActivityForResult(intent, REQ_INSTALL);
			     } catch (Exception e) {
			          e.printStackTrace();
			     }
			}
	    });
		  
		btnUninstall = (Button)findViewById(R.id.uninstall);
		btnUninstall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  	Uri packageUri = Uri.fromParts("package", "com.brimevo.android.ptxkeeper", null);
			  	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			    startActivityForResult(uninstallIntent, REQ_UNINSTALL);
			 }
		});				  
		Button exit = (Button)findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			      finish();
			}
		});	      
	
		// Initial button state: installed at the expected version enables only uninstall,
		// installed at another version enables both, and absent enables only install.
		try {
            PackageInfo pinfo = getPackageManager().getPackageInfo("com.brimevo.android.ptxkeeper", 0);
            if(pinfo.versionCode != TPXKEEPER_LAST_VERSION) {
                btnInstall.setEnabled(true);
                btnUninstall.setEnabled(true);
            } else {
                btnInstall.setEnabled(false);
                btnUninstall.setEnabled(true);
            }
	      } catch(PackageManager.NameNotFoundException e) {
            btnInstall.setEnabled(true);
            btnUninstall.setEnabled(false);
	           	          
    	    // Keeper is recorded as installed but is gone: clear the stale state
    	    if(mPref.getBoolean("KEEPER_INSTALL", false)) {
    	        mEdit.putBoolean("KEEPER_INSTALL", false);
    	        mEdit.putBoolean("KEEPER_ENABLE",  false);
    	        mEdit.commit();
    	    }
		} 
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	} 
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      // The result code is ignored because a cancelled or finished installer is told apart
	      // only by whether the package now exists.
	      if(requestCode == REQ_INSTALL) {
              try {
                  PackageInfo pinfo = getPackageManager().getPackageInfo("com.brimevo.android.ptxkeeper", 0);
    	          mEdit.putBoolean("KEEPER_INSTALL", true);
    	          mEdit.putBoolean("KEEPER_ENABLE",  true);
    	          mEdit.commit();
    	          // The keeper service is started by its action name right after a successful
    	          // install.
    	          startService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
    	          // Install stays enabled when the installed version differs from the expected
    	          // one.
    	          btnInstall.setEnabled(pinfo.versionCode != TPXKEEPER_LAST_VERSION);
    	          btnUninstall.setEnabled(true);
              } catch(PackageManager.NameNotFoundException e) {
    	          mEdit.putBoolean("KEEPER_INSTALL", false);
    	          mEdit.putBoolean("KEEPER_ENABLE",  false);
    	          mEdit.commit();
    	          btnInstall.setEnabled(true);
    	          btnUninstall.setEnabled(false);	 
              }
	      } else if(requestCode == REQ_UNINSTALL) {
	           try {
                  PackageInfo pinfo = getPackageManager().getPackageInfo("com.brimevo.android.ptxkeeper", 0);
      	          // The package is still present, for example because the user cancelled the
      	          // uninstall, so both flags stay true.
      	          mEdit.putBoolean("KEEPER_INSTALL", true);
      	          mEdit.putBoolean("KEEPER_ENABLE",  true);
    	          mEdit.commit();
                  btnInstall.setEnabled(pinfo.versionCode != TPXKEEPER_LAST_VERSION);
                  btnUninstall.setEnabled(true);
               } catch(PackageManager.NameNotFoundException e) {
                  mEdit.putBoolean("KEEPER_INSTALL", false);
                  mEdit.putBoolean("KEEPER_ENABLE",  false);
      	          mEdit.commit();
                  btnInstall.setEnabled(true);
                  btnUninstall.setEnabled(false);	           	   
               }
	      }
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// Back or Home finishes without a result code. That still works, because TPXEnvQuick
		// refreshes the keeper title on any return.
		if(event.getAction() == KeyEvent.ACTION_DOWN
				&& ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))) {
    		  finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
