/*
 * Acts as the app's launch gate. It restores the saved TPFWDat and TPXCfg objects from private
 * files, picks the screen to open from the restored data, and puts that launch behind a license
 * check chosen by the publish mode: 1 uses the License Verification Library through
 * PTXLicenseCheckerCallback, 2 binds the ARM service through ArmServiceConnection, and 0 skips
 * checking. Shared preferences carry state between runs: TPX_SIGNED records a passed check,
 * TPX_RESIGNED asks for a recheck after launch, and TPX_USE decides whether the TPServices service
 * starts. Both callbacks repeat onCreate's launch switch, so the screen opens either at once when
 * already signed or only after a first check passes.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.skt.arm.aidl.IArmService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class TouchPass extends Activity {
	private static final int APP_TPX = 0;
	private static final int APP_TPXKEY = 1;
	private static final int ENV_TPX = 2;
	private static final int ENV_TPXKEY = 3;
	private static final int ENVQ_TPX = 4;
	private static final int ENVQ_TPXKEY = 5;
	private static final String BASE64_PUBLIC_KEY =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiGIZjeK6CaIMLkiFu4/6"
			+ "b0exE5vKeNjBfZc5MUeVuwiip72VWlb3LdifN93+HUAP9gNe4dlT6vXwW5SmPjEX"
			+ "ZZ1G2sqjQwjdPhFlU4OcXflTWvesqEvgOMfWJ68L43Q7A5RW/yrZBcAUuqRPeM5t"
			+ "NA/19eribU2ETwLqh3lGeq1YhFWQTPAKPvAmsCUHBsKmkuM/cLpopxfFeWKPgcgc"
			+ "nQuTipjrTFmxtR+oe8Bmuunnv4J04u/q5KdqMpCSOBZGllaq8EZrVvPKxqgwFKqg"
			+ "mt1Sqbs5anyM3xccOyZhvouikKQKcra7OBf4HuJA+0qNbDUjdhWIT4gDWa06L/QJ"
			+ "xQIDAQAB";
	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0 };
	private static final int VIEW_NONE = 0;
	private static final int VIEW_TPFW = 1;
	private static final int VIEW_TPFWIMG = 2;
	private static final int VIEW_TPFWENV = 3;
	private static final int VIEW_TPX = 4;
	private static final int VIEW_TPXKEY = 5;
	/**
	 * nView holds one of these values; isView's results ENVQ_TPX (4) and ENVQ_TPXKEY (5) are
	 * matched against VIEW_TPX (4) and VIEW_TPXKEY (5) by value.
	 */
	private static final int VIEW_TPXENV = 6;
	
	private ArmServiceConnection mArmCon;
	private IArmService mService;
	private ProgressDialog mSigning;
	
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEdit;
	
	private Intent retIntent, newIntent;
	
	/**
	 * Application id passed to executeArm once the ARM service connects.
	 */
	private String AID = "YOUR_ARM_AID";
	
	/**
	 * Publish mode selecting the check: 1 license library, 2 ARM, 0 none, 3 does nothing;
	 * initializeTPX stores it as TPX_PUBLISH and onCreate reads it back.
	 */
	private int nPublish = 1;
	/**
	 * Only the value 3 enables the licensing flow in onCreate and onDestroy; initializeTPX also
	 * writes it to TPX_VERSION.
	 */
	private int nVersion = 3;
	
	private TPFWDat mTPFWDat = new TPFWDat();
	private TPXCfg mTPXCfg = new TPXCfg();
	
	private int nView = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	mPref = PreferenceManager.getDefaultSharedPreferences(this);
    	mEdit = mPref.edit();

		// If touchpass.dat neither loads nor can be rewritten, initializeTPFW returns -1 and nView
		// becomes 5, which the launch switch treats as VIEW_TPXKEY; otherwise isView picks 4 or 5
		// from the restored data.
		nView = this.initializeTPFW() != 0?ENVQ_TPXKEY:this.isView();
		
		// Must run before the TPX_PUBLISH read below, because it writes that key.
		this.initializeTPX();
		
		if(nVersion==3){
			// initializeTPX has just stored this.nPublish under this key, so the read normally
			// returns that same mode.
			nPublish = mPref.getInt("TPX_PUBLISH", 1);
			// Already signed or mode 0: launch at once. A requested recheck (TPX_RESIGNED) then
			// runs without a progress dialog; its callbacks only revoke TPX_SIGNED and stop
			// TPServices on failure.
			if(nPublish == 0 || mPref.getBoolean("TPX_SIGNED", false)){
		    	if(mPref.getBoolean("TPX_USE", true)){
					startService(new Intent().setAction("com.brimevo.android.TPServices"));
		    	}
				// TPX_START tells the target how it was started: 2 for TPX, 3 for TPXKey;
				// VIEW_TPXENV shares the TPXKey path.
				switch(nView){
				case VIEW_TPX:
					newIntent = new Intent(this,TPX.class);
					newIntent.putExtra("PackageName", (String)null);
					newIntent.putExtra("TPX_START", 2);
					newIntent.putExtra("TPFW_DAT", mTPFWDat);
					newIntent.putExtra("TPX_CFG", mTPXCfg);
					newIntent.putExtra("TPX_RETRY", 0);
					startActivity(newIntent);
					break;
				case VIEW_TPXKEY:
				case VIEW_TPXENV:
					newIntent = new Intent(this,TPXKey.class);
					newIntent.putExtra("PackageName", (String)null);
					newIntent.putExtra("TPX_START", 3);
					newIntent.putExtra("TPFW_DAT", mTPFWDat);
					newIntent.putExtra("TPX_CFG", mTPXCfg);
					newIntent.putExtra("TPX_RETRY", 0);
					startActivity(newIntent);
					break;
				default:
					break;
				};
		    	if(mPref.getBoolean("TPX_RESIGNED", false)){
					switch(nPublish){
					case 1:

						String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						mLicenseCheckerCallback = new PTXLicenseCheckerCallback();
						mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), android_id)), BASE64_PUBLIC_KEY);
						mChecker.checkAccess(mLicenseCheckerCallback);
						
						break;
					case 2:						
						this.runArmService();
						break;
					case 3:
						break;
					default:
						break;
					}
		    	}
			} else {
				// Not yet signed: a non-cancelable progress dialog stays up until a callback
				// cancels it on its TPX_RESIGNED-false path, and the launch happens only in that
				// callback; mode 3 shows nothing and launches nothing.
				switch(nPublish){
				case 1:
					mSigning = ProgressDialog.show(this, getResources().getString(R.string.information), getResources().getString(R.string.signing), true, false);

					String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					mLicenseCheckerCallback = new PTXLicenseCheckerCallback();
					mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), android_id)), BASE64_PUBLIC_KEY);
					mChecker.checkAccess(mLicenseCheckerCallback);
					
					break;
				case 2:
					mSigning = ProgressDialog.show(this, getResources().getString(R.string.information), getResources().getString(R.string.signing), true, false);
					
					this.runArmService();
					break;
				case 3:
					break;
				default:
					break;
				}
			}
		}
    }
	/**
	 * Undoes onCreate's licensing setup along the same branches.
	 */
	public void onDestroy(){
		super.onDestroy();
		
		if(nVersion==3)
			if(nPublish == 0 || mPref.getBoolean("TPX_SIGNED", false)){
		    	// Clearing TPX_RESIGNED makes the recheck a one-time request; it runs again only
		    	// after the flag is set true once more.
		    	if(mPref.getBoolean("TPX_RESIGNED", false)){
			        mEdit.putBoolean("TPX_RESIGNED", false);
			        mEdit.commit();
			        
					switch(nPublish){
					case 1:
				        // Releases the license checker, mirroring the branch on which onCreate
				        // created mChecker.
				        mChecker.onDestroy();
				        break;
					case 2:
						break;
					case 3:
						break;
					default:
						break;
					}
		    	}
			} else {
				switch(nPublish){
				case 1:
			        mChecker.onDestroy();
					break;
				case 2:
					break;
				case 3:
					break;
				default:
					break;
				}
			}
		
		if(this.isFinishing()){
		}
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
		
		// Finishing on every pause closes this activity once it starts TPX, TPXKey or the market
		// page; the license callbacks check isFinishing and then do nothing.
		this.finish();
	}
	
	/**
	 * A failed load rewrites touchpass.dat from the object held since field initialisation,
	 * because mTPFWDat is assigned only after readObject succeeds; -1 only when both load and save
	 * fail.
	 */
	public int initializeTPFW(){
		if(loadTPFWDat() !=0){
    		if(saveTPFWDat(mTPFWDat)!=0)
    			return -1;
    		else
    			return 0;
    	} else
    		return 0;
	}
	/**
	 * Returns 0 loaded, -1 no file, -2 bad stream header, -3 other I/O error, -4 unknown class;
	 * StreamCorruptedException must be caught before its superclass IOException. Because the
	 * finally block returns, a close failure replaces any of these with -5.
	 */
	public int loadTPFWDat(){
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
		
		try{
			fis = openFileInput("touchpass.dat");
        	ois = new ObjectInputStream(fis);
        	mTPFWDat = (TPFWDat)ois.readObject();

			return 0;
		} catch(FileNotFoundException e){
			return -1;
		} catch(StreamCorruptedException e){
			return -2;
		} catch(IOException e){
			return -3;
		} catch(ClassNotFoundException e){
			return -4;
		} finally{
			try{
				if(ois != null) ois.close();
				if(fis != null) fis.close();
			} catch (IOException e){
				return -5;
			}
		}
	}
    /**
     * Overwrites touchpass.dat in private mode: 0 on success, -1 if it cannot be opened, -2 on a
     * write error, and -3 from finally when closing fails, overriding the earlier result.
     */
    public int saveTPFWDat(TPFWDat src){
    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
		
    	try{
    		fos = openFileOutput("touchpass.dat", MODE_PRIVATE);
        	oos = new ObjectOutputStream(fos);
        	oos.writeObject(src);
        	oos.flush();
			
			return 0;
		} catch(FileNotFoundException e){
			return -1;
		} catch(IOException e){
			return -2;
		} finally{
			try{
				if(oos != null) oos.close();
				if(fos != null) fos.close();
			} catch (IOException e){
				return -3;
			}
		}
    }

    /**
     * Examples: restored data with an empty image string gives ENVQ_TPX (4). A non-empty image
     * whose user_tpds.png cannot be opened gives ENVQ_TPXKEY (5) after deleteFile is called for
     * that name. Empty data also gives 5.
     */
    public int isView(){
    	if(!mTPFWDat.isEmpty()){
        	if(mTPFWDat.getImage().length()==0)
        		return ENVQ_TPX;
    		else {
				boolean nReturn = false;
    			FileInputStream fis = null;    		
				try{
					fis = openFileInput("user_tpds.png");
					nReturn = true;
				} catch (FileNotFoundException e){
					getApplicationContext().deleteFile("user_tpds.png");
					nReturn = false;
				}
				if(nReturn){
					try{
						// The stream was opened only to test that the file exists; a close failure
						// counts as an unusable image, so the file is deleted and 5 is returned.
						fis.close();
						return ENVQ_TPX;
					} catch (IOException e){
						getApplicationContext().deleteFile("user_tpds.png");
						return ENVQ_TPXKEY;
					}
				} else
					return ENVQ_TPXKEY;
    		}
    	} else
    		return ENVQ_TPXKEY;
    }

    /**
     * Makes the preferences hold the current version, the publish mode and TPX_SCREEN true. It
     * then loads touchpassx.cfg and rewrites it from mTPXCfg when loading fails; -1 only when both
     * fail.
     */
    public int initializeTPX(){
        if(this.nVersion != mPref.getInt("TPX_VERSION", 3)){
			mEdit.putInt("TPX_VERSION", this.nVersion);
	        mEdit.commit();
        }
        
        if(this.nVersion == 3){
			mEdit.putInt("TPX_PUBLISH", this.nPublish);
	        mEdit.commit();
        }

        if(mPref.getBoolean("TPX_SCREEN", true) == false){
	        mEdit.putBoolean("TPX_SCREEN", true);
	        mEdit.commit();
        }

		if(this.loadTPXCfg() != 0){
    		if(this.saveTPXCfg(mTPXCfg) != 0)
    			return -1;
    		else
    			return 0;
    	} else
    		return 0;
    }
	/**
	 * Same return codes and finally override as loadTPFWDat, for touchpassx.cfg into mTPXCfg.
	 */
	public int loadTPXCfg(){
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
		
		try{
			fis = openFileInput("touchpassx.cfg");
        	ois = new ObjectInputStream(fis);
        	mTPXCfg = (TPXCfg)ois.readObject();

			return 0;
		} catch(FileNotFoundException e){
			return -1;
		} catch(StreamCorruptedException e){
			return -2;
		} catch(IOException e){
			return -3;
		} catch(ClassNotFoundException e){
			return -4;
		} finally{
			try{
				if(ois != null) ois.close();
				if(fis != null) fis.close();
			} catch (IOException e){
				return -5;
			}
		}
	}
    /**
     * Same return codes and finally override as saveTPFWDat, for touchpassx.cfg.
     */
    public int saveTPXCfg(TPXCfg src){
    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
		
    	try{
    		fos = openFileOutput("touchpassx.cfg", MODE_PRIVATE);
        	oos = new ObjectOutputStream(fos);
        	oos.writeObject(src);
        	oos.flush();
			
			return 0;
		} catch(FileNotFoundException e){
			return -1;
		} catch(IOException e){
			return -2;
		} finally{
			try{
				if(oos != null) oos.close();
				if(fos != null) fos.close();
			} catch (IOException e){
				return -3;
			}
		}
    }
    
	/**
	 * The mArmCon guard stops a second bind while one exists; if bindService throws,
	 * releaseService unbinds and the result stays false.
	 */
	private boolean runArmService(){
		boolean rtn = false;
		
		try {
			if (mArmCon == null) {
				mArmCon = new ArmServiceConnection();
				bindService(new Intent(IArmService.class.getName()),
					mArmCon, BIND_AUTO_CREATE);
			}
			rtn = true;
		} catch (Exception e) {
			this.releaseService();
		}
		
		return rtn;
	}
	
	private void releaseService() {
		if (mArmCon != null){
			this.unbindService(mArmCon);
			mArmCon = null;
		}
	}
	
	/**
	 * Runs the ARM check when the binding connects and unbinds afterwards on both the normal and
	 * the exception path.
	 */
	class ArmServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName compname,
			IBinder service) {
			
			if (mService == null)
				mService = IArmService.Stub.asInterface(service);
			
			int result = 0;
			String resmsgResult = "";
			try {
				// Only a result of 1 counts as a pass.
				result = mService.executeArm(AID);
				if (result == 1) {
			    	// First signing (TPX_RESIGNED false) cancels onCreate's progress dialog,
			    	// records TPX_SIGNED and performs the same launch as onCreate's signed branch;
			    	// a passing recheck changes nothing.
			    	if(!mPref.getBoolean("TPX_RESIGNED", false)){
						mSigning.cancel();				
				        mEdit.putBoolean("TPX_SIGNED", true);
				        mEdit.commit();
				        
				    	if(mPref.getBoolean("TPX_USE", true)){
				    		startService(new Intent().setAction("com.brimevo.android.TPServices"));
				    	}

				    	switch(nView){
		    			case VIEW_TPX:
		    				newIntent = new Intent(TouchPass.this,TPX.class);
		    				newIntent.putExtra("PackageName", (String)null);
		    				newIntent.putExtra("TPX_START", 2);
		    				newIntent.putExtra("TPFW_DAT", mTPFWDat);
		    				newIntent.putExtra("TPX_CFG", mTPXCfg);
		    				newIntent.putExtra("TPX_RETRY", 0);
		    				startActivity(newIntent);
		    				break;
		    			case VIEW_TPXKEY:
		    			case VIEW_TPXENV:
		    				newIntent = new Intent(TouchPass.this,TPXKey.class);
		    				newIntent.putExtra("PackageName", (String)null);
		    				newIntent.putExtra("TPX_START", 3);
		    				newIntent.putExtra("TPFW_DAT", mTPFWDat);
		    				newIntent.putExtra("TPX_CFG", mTPXCfg);
		    				newIntent.putExtra("TPX_RETRY", 0);
		    				startActivity(newIntent);
		    				break;
				    	default:
				    		break;
				    	};
		    		};
				} else {
			    	// A failed recheck revokes TPX_SIGNED and stops TPServices without any UI; a
			    	// failed first signing shows a message chosen from the result code.
			    	if(mPref.getBoolean("TPX_RESIGNED", false)){
		    	        mEdit.putBoolean("TPX_SIGNED", false);
		    	        mEdit.commit();
	
		    	    	stopService(new Intent().setAction("com.brimevo.android.TPServices"));
			    	} else {
		    	    	mSigning.cancel();
		    	    	
		    	        mEdit.putBoolean("TPX_SIGNED", false);
		    	        mEdit.commit();
		    	        
						// Listed codes map to their own messages; any unlisted code falls back to
						// the signerror_04 text.
						switch (result) {
						case -268435452:
							resmsgResult = getResources().getString(R.string.signerror_04);
							break;
						case -268435448:
							resmsgResult = getResources().getString(R.string.signerror_08);
							break;
						case -268435447:
							resmsgResult = getResources().getString(R.string.signerror_09);
							break;
						case -268435446:
							resmsgResult = getResources().getString(R.string.signerror_0a);
							break;
						case -268435444:
							resmsgResult = getResources().getString(R.string.signerror_0c);
							break;
						case -268435443:
							resmsgResult = getResources().getString(R.string.signerror_0d);
							break;
						case -268435442:
							resmsgResult = getResources().getString(R.string.signerror_0e);
							break;
						case -268435439:
							resmsgResult = getResources().getString(R.string.signerror_11);
							break;
						case -268435438:
							resmsgResult = getResources().getString(R.string.signerror_12);
							break;
						case -268435437:
							resmsgResult = getResources().getString(R.string.signerror_13);
							break;
						case -268435436:
							resmsgResult = getResources().getString(R.string.signerror_14);
							break;
						default:
							resmsgResult = getResources().getString(R.string.signerror_04);
							break;
						}
						
						// Quit clears the in-memory data and config objects before finishing.
						new AlertDialog.Builder(TouchPass.this)
							.setMessage(resmsgResult)
							.setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									mTPFWDat.clear();
									mTPXCfg.clear();

    								TouchPass.this.finish();
								}
							}).show();
			    	}
				}
			} catch (Exception e) {
				// Unbinding here sets mArmCon to null, so the releaseService call after the try
				// block finds nothing left to unbind.
				TouchPass.this.releaseService();
			}
			
			TouchPass.this.releaseService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}

	/**
	 * License library callbacks, split on TPX_RESIGNED in the same way as ArmServiceConnection.
	 */
	private class PTXLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow() {
			// Skipped once the activity is finishing, for example after onPause, so nothing is
			// shown or started from a closing screen.
			if(isFinishing()){
			} else {
				if(!mPref.getBoolean("TPX_RESIGNED", false)){
					mSigning.cancel();

			        mEdit.putBoolean("TPX_SIGNED", true);
			        mEdit.commit();

			        if(mPref.getBoolean("TPX_USE", true)){
			        	startService(new Intent().setAction("com.brimevo.android.TPServices"));
			        }

			        switch(nView){
	    			case VIEW_TPX:
	    				newIntent = new Intent(TouchPass.this,TPX.class);
	    				newIntent.putExtra("PackageName", (String)null);
	    				newIntent.putExtra("TPX_START", 2);
	    				newIntent.putExtra("TPFW_DAT", mTPFWDat);
	    				newIntent.putExtra("TPX_CFG", mTPXCfg);
	    				newIntent.putExtra("TPX_RETRY", 0);
	    				startActivity(newIntent);
	    				break;
	    			case VIEW_TPXKEY:
	    			case VIEW_TPXENV:
	    				newIntent = new Intent(TouchPass.this,TPXKey.class);
	    				newIntent.putExtra("PackageName", (String)null);
	    				newIntent.putExtra("TPX_START", 3);
	    				newIntent.putExtra("TPFW_DAT", mTPFWDat);
	    				newIntent.putExtra("TPX_CFG", mTPXCfg);
	    				newIntent.putExtra("TPX_RETRY", 0);
	    				startActivity(newIntent);
	    				break;
			    	default:
			    		break;
			    	};
			    }
		    }
		}

		/**
		 * A denial revokes TPX_SIGNED. On a recheck it also stops TPServices; on first signing it
		 * offers Buy, which opens the market details page for this package before clearing and
		 * finishing, or Quit.
		 */
		public void dontAllow() {
			if(isFinishing()){
			} else {
		    	if(mPref.getBoolean("TPX_RESIGNED", false)){
	    	        mEdit.putBoolean("TPX_SIGNED", false);
	    	        mEdit.commit();

	    	    	stopService(new Intent().setAction("com.brimevo.android.TPServices"));
		    	} else {
	    	    	mSigning.cancel();
	    	    	
	    	        mEdit.putBoolean("TPX_SIGNED", false);
	    	        mEdit.commit();
	    	        
					new AlertDialog.Builder(TouchPass.this)
						.setMessage(getResources().getString(R.string.signerror))
						.setPositiveButton(getResources().getString(R.string.buy), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								newIntent =  new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.brimevo.android.playtouch"));
								TouchPass.this.startActivity(newIntent);

								mTPFWDat.clear();
								mTPXCfg.clear();
								
								TouchPass.this.finish();
							}
						}).setNegativeButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								mTPFWDat.clear();
								mTPXCfg.clear();

								TouchPass.this.finish();
							}
						}).show();
		    	}
		    }
		}

		/**
		 * Checker errors are ignored: no preference changes and no launch.
		 */
		public void applicationError(ApplicationErrorCode errorCode) {
		}
	}
}
