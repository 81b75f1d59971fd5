/*
 * Shows a password screen that guards either a launched package or a settings screen, chosen by
 * the TPX_START mode in the starting intent. A match against the stored password or the
 * certification number does one of two things. It reports success to the bound ITPServices and
 * finishes, or it opens TPXEnv or TPXQuick, passing on the TPFWDat and TPXCfg it received. Wrong
 * entries raise nRetry; when TPX_ENBLOCK is on, a warning shows at the third miss and a block step
 * runs later, which may send a daily-capped SMS, restart the guarded package and set TPX_BLOCK.
 * Cancel, Back and the dialog cancel buttons either return to TPX with the retry count or send the
 * user home and restart the package. The service is bound from onResume to onPause, and onPause
 * always finishes the activity.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;

// Password key activity
public class TPXKey extends Activity {

	// Start modes passed in "TPX_START"
	private static final int APP_TPX = 0;
	/**
	 * Odd values open this screen directly and may show the block dialog. Each even value one
	 * below it is the paired mode that sends cancel back to TPX and skips that dialog.
	 */
	private static final int APP_TPXKEY = 1;
	private static final int ENV_TPX = 2;
	private static final int ENV_TPXKEY = 3;
	private static final int ENVQ_TPX = 4;
	private static final int ENVQ_TPXKEY = 5;

	/**
	 * Starts from the TPX_RETRY extra, so misses made before a round trip through TPX still count
	 * toward the thresholds below.
	 */
	private int nRetry = 0;								// Retry count
	/**
	 * Replaced in onCreate by the TPFW_DAT extra, and onCreate calls isEmpty on it, so every start
	 * is expected to carry this extra.
	 */
	private TPFWDat mTPFWDat = new TPFWDat();			// Process information
	private TPXCfg mTPXCfg = new TPXCfg();				// TPX Setting information
	/**
	 * One of the six start modes; onCreate uses APP_TPXKEY when the extra is absent.
	 */
	private int nStart = 0;
	private Intent retIntent;
	/**
	 * Reused by every handler to hold the next screen or call intent.
	 */
	private Intent newIntent;
	private Intent svcIntent;

	private SharedPreferences mPref;					// Shared preference
	/**
	 * One editor shared by all handlers; each group of changes is committed right away, so nothing
	 * waits for a later commit.
	 */
	private SharedPreferences.Editor mEdit;
	/**
	 * Null until the service connects and again after it disconnects; every call checks for null,
	 * so a click before binding simply skips the service notice.
	 */
	private ITPServices mITPSvc;						// Service interface 
	private String strPassword = "0000";				// TPX password value
	/**
	 * Accepted in place of the password. onCreate reads null when no number is stored, and equals
	 * against null is false, so then only the password matches.
	 */
	private String strCertification = "ABCDEFGHIJK";	// TPX certi number value
	private Boolean bUse = true;						// TPX use enable flag value
	private String strMode = "0";						// TPX usage value
	/**
	 * Passed to okTPService on a correct entry.
	 */
	private boolean bSound = true;						// Music play enable flag value
	/**
	 * Passed to canceledTPService whenever the guarded package is restarted.
	 */
	private boolean bVibrate = true;					// Vibrate enable flag value
	
	/**
	 * When null, the service is never bound and no restart or service call runs; only the local
	 * cleanup happens.
	 */
	private String strPackage = null;					// Process package value
	/**
	 * Example: with TPX_BLOCK off, miss 3 warns and miss 5 blocks; with TPX_BLOCK already on, miss
	 * 3 blocks at once and there is no warning.
	 */
	private static final int WARNING_RETRY = 3; 			// Retry count for the block warning
	private static final int SEND_RETRY = 3;
	private static final int MAX_RETRY = 5;				// Retry count that triggers the block
	/**
	 * Counted in TPX_MAXSEND for the calendar day stored in TPX_YEAR and TPX_DAYOFYEAR.
	 */
	private static final int MAX_SEND = 10;				// Max block SMS per day
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tpxkey);

		// Info about sender
		retIntent = getIntent(); 
		// A null package name means there is no process to notify or restart.
		strPackage = retIntent.getStringExtra("PackageName");
		nStart = retIntent.getIntExtra("TPX_START", APP_TPXKEY);
		mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");
		mTPXCfg = (TPXCfg)retIntent.getSerializableExtra("TPX_CFG");
		nRetry = retIntent.getIntExtra("TPX_RETRY", 0);
		
		// Direct-key modes warn with image_error when the process data passed in is not empty.
		if((nStart == APP_TPXKEY || nStart == ENV_TPXKEY || nStart == ENVQ_TPXKEY)
								&& mTPFWDat.isEmpty() == false){
				Toast.makeText(this, getResources().getString(R.string.image_error), Toast.LENGTH_LONG).show();
		}

		//-------- Application preference define
		//--- TPFW
		// TPFW_PASSWORD 						password value
		// TPFW_SOUND							sound option value
		// TPFW_VIBRATE	 						vibrate option value
		// TPFW_CERTINUMBER						certification number value
		//--- TPX
		// TPX_USE	 							TPX available flag value
		// TPX_MODE				 				TPX usage value
		// TPX_SENDTYPE		 					TPX send sms type value
		// TPX_SENDNUM			 				TPX send number value
		// TPX_DISPLAYNUM						TPX display number value
		// TPX_BLOCK							TPX block execution flag value
		// TPX_CALLBTN							TPX Call button type value
		// TPX_BLOCKMSG							TPX Block conform message display flag value
		// TPX_ENBLOCK							TPX block on wrong password flag value
		// TPX_PASSWORD							TPX Password window display flag value
			
		// Read information from shared preference
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Taken once and used by every handler below and by onDestroy.
		mEdit = mPref.edit();
		
		strPassword = mPref.getString("TPFW_PASSWORD", "0000");		// Password
		strCertification = mPref.getString("TPFW_CERTINUMBER", null);		// Certification number, none until one is sent
		bUse = mPref.getBoolean("TPX_USE", true);										// Usage
		strMode = mPref.getString("TPX_MODE", "0");									// Mode
		bSound = mPref.getBoolean("TPFW_SOUND", true);								// Sound
		bVibrate = mPref.getBoolean("TPFW_VIBRATE", true);								// Vibrate
 
		// OK button action
		Button ok = (Button)findViewById(R.id.ok);    
		// Compares the typed text with the password and with the certification number. Anything
		// else is a miss, except the fixed string below.
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText password = (EditText)TPXKey.this.findViewById(R.id.password);
				if(password.getText().toString().equals(strPassword) == false
					&& password.getText().toString().equals(strCertification) == false){	// Check password.
					// This string is neither accepted nor counted as a miss; it only shows the
					// app_version toast and leaves the field as typed.
					if (password.getText().toString().equals("soft7889") == true){
						Toast.makeText(TPXKey.this, getResources().getString(R.string.app_version), Toast.LENGTH_LONG).show();
					}
					else{
						// Clears the field before counting, so each miss starts from an empty
						// entry.
						password.setText("");	
						nRetry ++;
		    			
						// With TPX_ENBLOCK off, misses are counted but never lead to a warning or
						// a block.
						if(mPref.getBoolean("TPX_ENBLOCK", false)){
						
							// TPX Block alert message display
							if(mPref.getBoolean("TPX_BLOCK", false) == false && nRetry == WARNING_RETRY){
								// In this branch nRetry equals WARNING_RETRY, so the warning text
								// is the one shown.
								Toast.makeText(TPXKey.this, getResources().getString((nRetry == WARNING_RETRY) ? R.string.waring_block :R.string.mismatch) , Toast.LENGTH_LONG).show();
							}
							else if((mPref.getBoolean("TPX_BLOCK", false) == false && nRetry == MAX_RETRY)
								|| (mPref.getBoolean("TPX_BLOCK", false) == true && nRetry == SEND_RETRY)) { 											
							
								// Send SMS
								Toast.makeText(TPXKey.this, getResources().getString(R.string.send_blockmsg), Toast.LENGTH_LONG).show();
								// On a first block the SMS goes out only when TPX_SENDTYPE is "0".
								// Once TPX_BLOCK is set, every later block sends whatever the type
								// is.
								if((mPref.getBoolean("TPX_BLOCK", false) == false && mPref.getString("TPX_SENDTYPE", "1").equals("0"))
										|| (mPref.getBoolean("TPX_BLOCK", false) == true)){
										
									// The year and day of year form the key for the daily limit.
									Calendar calendar = Calendar.getInstance();
									int year,dayofyear,maxsend;
									
									year = calendar.get(Calendar.YEAR);
									dayofyear = calendar.get(Calendar.DAY_OF_YEAR);
									maxsend = mPref.getInt("TPX_MAXSEND", 0);
									
									// Same day: sends only while the count is below MAX_SEND. For
									// example, a stored 9 sends and becomes 10, and the next block
									// that day sends nothing.
									if(mPref.getInt("TPX_YEAR", 0) == year
											&& mPref.getInt("TPX_DAYOFYEAR", 0) == dayofyear){
										if(maxsend < MAX_SEND){
											String phoneNumber = null;
											TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
											SmsManager smsMgr = SmsManager.getDefault();
										
											// The SMS text starts with the device's own line
											// number; if getLine1Number returns null, string
											// concatenation writes the word null instead.
											phoneNumber = telephonyMgr.getLine1Number();
											// No sent or delivery intents are given, so the result
											// of sending is not checked here.
											smsMgr.sendTextMessage(mPref.getString("TPX_SENDNUM", null), null, phoneNumber+" "+getResources().getString(R.string.send_blockmsg), null, null);
											mEdit.putInt("TPX_MAXSEND", maxsend + 1);
											mEdit.commit();
										}
									}
									else{
										// A new day, or no day stored yet (0 and 0), always sends
										// and starts the day's count at 1.
										String phoneNumber = null;
										TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);	
										SmsManager smsMgr = SmsManager.getDefault();
							
										phoneNumber = telephonyMgr.getLine1Number();
										smsMgr.sendTextMessage(mPref.getString("TPX_SENDNUM", null), null, phoneNumber+" "+getResources().getString(R.string.send_blockmsg), null, null);
										mEdit.putInt("TPX_YEAR", year);
										mEdit.putInt("TPX_DAYOFYEAR", dayofyear);
										mEdit.putInt("TPX_MAXSEND", 1);
										mEdit.commit();
									}
								}							
							
								// Only APP modes with a known package restart that package; ENV
								// modes skip this and only set the block below.
								if((nStart == APP_TPX || nStart == APP_TPXKEY) // Kill Process
											&& strPackage != null){
									// On API levels above ECLAIR_MR1 the home screen is started in
									// a new task before the package is restarted.
									if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){ // > 2.1
										Intent intent = new Intent(Intent.ACTION_MAIN);
										intent.addCategory(Intent.CATEGORY_HOME);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								
									ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
									// Asks the ActivityManager to restart the guarded package by
									// name.
									am.restartPackage(strPackage);
									try {
										// A RemoteException is printed and the block still goes
										// ahead.
										if(mITPSvc != null)
										  mITPSvc.canceledTPService(strPackage, bVibrate);
									}catch(RemoteException e){
										e.printStackTrace();
									}	
								}

								// TPX block Enable
								mEdit.putBoolean("TPX_BLOCK", true);
								// TPX_RETRY in preferences is zeroed, but the live count is
								// nRetry, which ends when this activity finishes.
								mEdit.putInt("TPX_RETRY", 0);
								mEdit.commit();
								// Clears the process and setting data before finishing; the same
								// objects were received through the extras.
								mTPFWDat.clear();
								mTPXCfg.clear();
								finish();
							}
						}
					}	
				}
				else{
					// Hide soft keyboard
					InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before leaving, using the password field's window
					// token.
					im.hideSoftInputFromWindow(password.getWindowToken(), 0);
				    
					switch(nStart){
						case APP_TPX:
						case APP_TPXKEY:
							// Tells the service that the guarded package may go on; this needs
							// both a package name and a connected service.
							if(strPackage != null){
								try {
									if(mITPSvc != null)
									  mITPSvc.okTPService(strPackage, bSound);
								} catch(RemoteException e){
									e.printStackTrace();
								}
							}

							// A correct entry in an APP mode lifts the block, zeroes the retry
							// count and resets the daily SMS count. It then returns, so
							// TPX_SETTING below is never set.
							mEdit.putBoolean("TPX_BLOCK", false);
							mEdit.putInt("TPX_RETRY", 0);
							mEdit.putInt("TPX_MAXSEND", 0);
							mEdit.commit();
							mTPFWDat.clear();
							mTPXCfg.clear();
							finish();						
							return;
					
						case ENV_TPX:
						case ENV_TPXKEY:
							// The settings screen gets the same data objects that arrived with
							// this screen.
							newIntent = new Intent(TPXKey.this, TPXEnv.class);
							newIntent.putExtra("TPFW_DAT", mTPFWDat);
							newIntent.putExtra("TPX_CFG", mTPXCfg);
							startActivity(newIntent);
							break;
						case ENVQ_TPX:
						case ENVQ_TPXKEY:
							// The quick settings screen gets the same data objects.
							newIntent = new Intent(TPXKey.this, TPXQuick.class);
							newIntent.putExtra("TPFW_DAT", mTPFWDat);
							newIntent.putExtra("TPX_CFG", mTPXCfg);
							startActivity(newIntent);
							break;
					}
					    
					//--- Save password preference value 
					mEdit.putBoolean("TPX_SETTING", true);
					// Reached for the ENV and ENVQ modes and any other value. TPX_SETTING is set
					// and the block is lifted, but TPX_MAXSEND is left as it was.
					mEdit.putBoolean("TPX_BLOCK", false);
					mEdit.putInt("TPX_RETRY", 0);
					mEdit.commit();
					finish();
				}
			}
		});
             
		//--- Cancel button action
		Button cancel = (Button)findViewById(R.id.cancel);
		// Cancel never counts a miss; the keyboard is hidden first, then the mode decides where to
		// go.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText password = (EditText)findViewById( R.id.password );
				//--- Hidden soft keyboard
				InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(password.getWindowToken(), 0);
				    
				switch(nStart){
					case APP_TPX:
					case ENV_TPX:
					case ENVQ_TPX:
						// Paired modes return to TPX with the package, both data objects and
						// nRetry, so the miss count carries over.
						newIntent = new Intent(TPXKey.this, TPX.class);
						newIntent.putExtra("PackageName", strPackage);
						newIntent.putExtra("TPX_START", nStart);
						newIntent.putExtra("TPFW_DAT", mTPFWDat);
						newIntent.putExtra("TPX_CFG", mTPXCfg);
						newIntent.putExtra("TPX_RETRY", nRetry);
						startActivity(newIntent);
						finish();
						break;
					    
					// Direct-key modes leave: home screen, package restart and a cancel notice to
					// the service, then local cleanup.
					default:
						if(strPackage != null){ 
							if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){ // > 2.1
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}              
				
							ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							am.restartPackage(strPackage);
							try {
								if(mITPSvc != null)
								  mITPSvc.canceledTPService(strPackage, bVibrate);
							}catch (RemoteException e){
								e.printStackTrace();
							}
						}
						// Runs even when the package name is null, so the data is always cleared
						// before finishing.
						mTPFWDat.clear();
						mTPXCfg.clear();
						finish();
				}
			}
		});
	    
		// Envl quick start flag value check
		if((nStart != APP_TPX) && (nStart != ENV_TPX) && (nStart != ENVQ_TPX)){
			// Block warning dialog
			if(mPref.getBoolean("TPX_BLOCK", false) == true){
				// The block dialog depends on TPX_BLOCKMSG and TPX_CALLBTN. Both true: message
				// with number plus call button; message only: no call button; call only: fixed
				// text. Both false: no dialog.
				if(mPref.getBoolean("TPX_BLOCKMSG", true) == true && mPref.getBoolean("TPX_CALLBTN", false) == true){
					// Shown over the password screen; the buttons decide whether to call, go back
					// to typing, or leave.
					new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.warning))
						.setMessage(getResources().getString(R.string.callbtn_msg01) + "\n\""+mPref.getString("TPX_DISPLAYNUM", null)+"\"")
						.setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// ACTION_CALL dials the stored TPX_DISPLAYNUM at once rather than
								// opening the dialer, which on Android needs the CALL_PHONE
								// permission.
								newIntent = new Intent(Intent.ACTION_CALL);
								newIntent.setData(Uri.parse("tel:"+mPref.getString("TPX_DISPLAYNUM", null)));
								startActivity(newIntent); 
							}
						})
						.setNeutralButton(getResources().getString(R.string.input), new DialogInterface.OnClickListener()
						{
							// The empty handler only dismisses the dialog, leaving the password
							// field ready for input.
							public void onClick(DialogInterface dialog, int whichButton)
							{}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// The outer check excludes modes 0, 2 and 4, so from this dialog
								// the default branch is the one taken.
								switch(nStart){
									case APP_TPX:
									case ENV_TPX:
									case ENVQ_TPX:
										newIntent = new Intent(TPXKey.this, TPX.class);
										newIntent.putExtra("PackageName", strPackage);
										newIntent.putExtra("TPX_START", nStart);
										newIntent.putExtra("TPFW_DAT", mTPFWDat);
										newIntent.putExtra("TPX_CFG", mTPXCfg);
										newIntent.putExtra("TPX_RETRY", nRetry);
										startActivity(newIntent);
										finish();
										break;
					    			
									default:
										if(strPackage != null){ 
											if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){ // > 2.1
												Intent intent = new Intent(Intent.ACTION_MAIN);
												intent.addCategory(Intent.CATEGORY_HOME);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											}              
				
											ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
											am.restartPackage(strPackage);
											try {
												if(mITPSvc != null)
												  mITPSvc.canceledTPService(strPackage, bVibrate);
											}catch (RemoteException e){
												e.printStackTrace();  
											}
										}
				    			    			
										mTPFWDat.clear();
										mTPXCfg.clear();
										finish();
								}
							}
						}).show();	
				}
				else if(mPref.getBoolean("TPX_BLOCKMSG", true) == true && mPref.getBoolean("TPX_CALLBTN", false) == false){
					// Same message with the display number, but with only input and cancel
					// buttons.
					new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.warning))
						.setMessage(getResources().getString(R.string.callbtn_msg01) + "\n\""+mPref.getString("TPX_DISPLAYNUM", null)+"\"")
						.setPositiveButton(getResources().getString(R.string.input), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								switch(nStart){
									case APP_TPX:
									case ENV_TPX:
									case ENVQ_TPX:
										newIntent = new Intent(TPXKey.this, TPX.class);
										newIntent.putExtra("PackageName", strPackage);
										newIntent.putExtra("TPX_START", nStart);
										newIntent.putExtra("TPFW_DAT", mTPFWDat);
										newIntent.putExtra("TPX_CFG", mTPXCfg);
										newIntent.putExtra("TPX_RETRY", nRetry);
										startActivity(newIntent);
										finish();
										break;
  		    		    			    			 	  
									default:
										if(strPackage != null){ 
											if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){ // > 2.1
												Intent intent = new Intent(Intent.ACTION_MAIN);
												intent.addCategory(Intent.CATEGORY_HOME);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											}              
  		
											ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
											am.restartPackage(strPackage);
											try {
												if(mITPSvc != null)
												  mITPSvc.canceledTPService(strPackage, bVibrate);
											}catch (RemoteException e){
												e.printStackTrace();
											}
										}
    				    			
										mTPFWDat.clear();
										mTPXCfg.clear();
										finish();
								}
							}
						}).show();
				}
				else if(mPref.getBoolean("TPX_BLOCKMSG", true) == false && mPref.getBoolean("TPX_CALLBTN", false) == true){
					// Uses the fixed callbtn_msg02 text without the display number and still
					// offers the call button.
					new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.warning))
						.setMessage(getResources().getString(R.string.callbtn_msg02))
						.setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								newIntent = new Intent(Intent.ACTION_CALL);
								newIntent.setData(Uri.parse("tel:"+mPref.getString("TPX_DISPLAYNUM", null)));
								startActivity(newIntent); 
							}
						})
						.setNeutralButton(getResources().getString(R.string.input), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								switch(nStart){
									case APP_TPX:
									case ENV_TPX:
									case ENVQ_TPX:
										newIntent = new Intent(TPXKey.this, TPX.class);
										newIntent.putExtra("PackageName", strPackage);
										newIntent.putExtra("TPX_START", nStart);
										newIntent.putExtra("TPFW_DAT", mTPFWDat);
										newIntent.putExtra("TPX_CFG", mTPXCfg);
										newIntent.putExtra("TPX_RETRY", nRetry);
										startActivity(newIntent);
										finish();
										break;
    				    			
									default:
										if(strPackage != null){ 
											if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){ // > 2.1
												Intent intent = new Intent(Intent.ACTION_MAIN);
												intent.addCategory(Intent.CATEGORY_HOME);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											}              
    				
											ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
											am.restartPackage(strPackage);
											try {
												if(mITPSvc != null)
												  mITPSvc.canceledTPService(strPackage, bVibrate);
											}catch (RemoteException e){
												e.printStackTrace();
											}
										}
    				    			    			
										mTPFWDat.clear();
										mTPXCfg.clear();
										finish();
								}
							}
						}).show();
				}
			}
	    		
			// Password form check
			if(mPref.getBoolean("TPX_PASSWORD", true) == false){
				// Marks the password window as shown while this screen is up; onDestroy sets it
				// back to false when the activity finishes.
				mEdit.putBoolean("TPX_PASSWORD", true);
				mEdit.commit();
			}
		}		
	}	
	
	@Override    
	public void onDestroy() {
		// Clears the flags only when the activity is really finishing, not when it is destroyed to
		// be recreated.
		super.onDestroy();
    
		if(isFinishing()){
			// Initialize Password setting ok flag
			if(nStart != APP_TPX && nStart != ENV_TPX && nStart != ENVQ_TPX){
				// Only direct-key modes clear TPX_PASSWORD, matching where onCreate set it.
				mEdit.putBoolean("TPX_PASSWORD", false);
				mEdit.commit();
			}
    			
			// The certification number is used once: none is left
			mEdit.remove("TPFW_CERTINUMBER");
			// Runs on every finish, after a correct entry, a block or a cancel alike.
			mEdit.commit();
		}
	}
    
	@Override
	public void onResume() {
		// Binds each time the screen comes forward; onPause unbinds under the same strPackage
		// check, so bind and unbind stay paired.
		super.onResume();
	
		if(strPackage != null){
			svcIntent = new Intent(TPXKey.this, TPServices.class);
			// BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
			// through svcConn, not during this call.
			bindService(svcIntent, svcConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	public void onPause() {
		// Unbinds under the same condition used in onResume, then always finishes.
		super.onPause();
	
		if(strPackage != null){
			unbindService(svcConn);
		}
		// Any pause ends the screen, so leaving it in any way triggers the onDestroy cleanup, and
		// coming back needs a new start.
		finish();
	}
	
	/**
	 * Holds the service proxy for the click handlers; its callbacks set and clear mITPSvc.
	 */
	ServiceConnection svcConn = new ServiceConnection(){
		public void onServiceConnected(ComponentName className, IBinder binder){
			// Wraps the binder in the ITPServices proxy used for the ok and cancel notices.
			mITPSvc = ITPServices.Stub.asInterface(binder);
		}
		
		public void onServiceDisconnected(ComponentName className){
			// Clearing the proxy makes the null checks skip service calls after a disconnect.
			mITPSvc = null;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){	
		// Back and Home key presses do the same as the Cancel button, including going back to TPX
		// with nRetry in the paired modes.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
				EditText password = (EditText)findViewById(R.id.password);
				InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(password.getWindowToken(), 0);
			    
				switch(nStart){
					case APP_TPX:
					case ENV_TPX:
					case ENVQ_TPX:
						newIntent = new Intent(TPXKey.this, TPX.class);
						newIntent.putExtra("PackageName", strPackage);
						newIntent.putExtra("TPX_START", nStart);
						newIntent.putExtra("TPFW_DAT", mTPFWDat);
						newIntent.putExtra("TPX_CFG", mTPXCfg);
						newIntent.putExtra("TPX_RETRY", nRetry);
						startActivity(newIntent);
						finish();
						break;
			    
					default:
						if(strPackage != null){ 
							if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){ // > 2.1
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}              
						
							ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							// Restarts the guarded package exactly as Cancel does in direct-key
							// modes.
							am.restartPackage(strPackage);
			
							try {
								if(mITPSvc != null)
								  mITPSvc.canceledTPService(strPackage, bVibrate);
							}catch (RemoteException e){
								e.printStackTrace();
							}
						}
			    		
						// Clears the data even when no package name was passed in.
						mTPFWDat.clear();
						mTPXCfg.clear();
						finish();
				}
			}
		}
		
		// The key event is still passed to the default handling after the branch above has run.
		return super.onKeyDown(keyCode, event);
	}
}
