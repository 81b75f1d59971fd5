/*
 * Restores saved state from app-private files, forwards the user to one of two screens, and closes
 * itself once it is paused. onCreate first deserializes TPFWDat from "touchpass.dat"; if that
 * fails it goes straight to the TPXKey screen, otherwise isView picks TPX or TPXKey from the
 * stored image setting and whether "user_tpds.png" can be opened. It then loads TPXCfg from
 * "touchpassx.cfg", may start the service, and launches the chosen activity with an ENVQ_* start
 * code and both objects as extras. The save methods write the same two files that the load methods
 * read.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class TouchPassQ extends Activity {
	
	/**
	 * Screen choices for the switch in onCreate; only VIEW_TPX, VIEW_TPXKEY and VIEW_TPXENV are
	 * ever assigned to nView here, so one activity is always launched.
	 */
	private final static int VIEW_NONE = 0;
	private final static int VIEW_TPFW = 1;
	private final static int VIEW_TPFWIMG = 2;
	private final static int VIEW_TPFWENV = 3;
	private final static int VIEW_TPX = 4;
	private final static int VIEW_TPXKEY = 5;
	private final static int VIEW_TPXENV = 6;
	
	/**
	 * Start codes sent as the "TPX_START" extra; this entry point sends only ENVQ_TPX and
	 * ENVQ_TPXKEY.
	 */
	private final static int APP_TPX = 0;
	private final static int APP_TPXKEY = 1;
	private final static int ENV_TPX = 2;
	private final static int ENV_TPXKEY = 3;
	private final static int ENVQ_TPX = 4;
	private final static int ENVQ_TPXKEY = 5;

	private SharedPreferences mPref = null;
	
	private Intent newIntent;
	private Intent retIntent;
	
	/**
	 * These start as default instances, so when a load fails the intents still carry non-null
	 * objects.
	 */
	private TPFWDat mTPFWDat = new TPFWDat();
	private TPXCfg mTPXCfg = new TPXCfg();
	
	private int nView = VIEW_NONE;
	private boolean bWidget = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Any load failure, codes -1 to -5, becomes VIEW_TPXENV, which the switch sends to the
        // same TPXKey screen as VIEW_TPXKEY.
        if( initializeTPFW() != 0 ) nView = VIEW_TPXENV;
        else nView = isView();

        // Loaded after the view is chosen but before the intents are built, so TPX_CFG holds the
        // stored config when the file reads cleanly; on failure the default TPXCfg stays in place.
        initializeTPX();

        // A widget launch starts the service even when the user preference is off.
        bWidget = getIntent().getBooleanExtra("TPX_WIDGET", false);

        // The preference defaults to true, so the service starts unless TPX_USE has been stored as
        // false.
        if(bWidget || mPref.getBoolean("TPX_USE", true) ) {
        	startService( new Intent().setAction("com.brimevo.android.TPServices") );
        }
        
        switch( nView ) {
          case VIEW_TPX:
			newIntent = new Intent(TouchPassQ.this, TPX.class);
			// No package is forwarded from this entry point; the extra is still present, with a
			// null value.
			newIntent.putExtra("PackageName", (String)null);
			newIntent.putExtra("TPX_START", ENVQ_TPX);
			newIntent.putExtra("TPFW_DAT", mTPFWDat);
			newIntent.putExtra("TPX_CFG", mTPXCfg);
			newIntent.putExtra("TPX_RETRY", 0);
			TouchPassQ.this.startActivity(newIntent);
			break;
          case VIEW_TPXKEY:
  		  case VIEW_TPXENV:
			newIntent = new Intent(TouchPassQ.this, TPXKey.class);
			newIntent.putExtra("PackageName", (String)null);
			newIntent.putExtra("TPX_START", ENVQ_TPXKEY);
			newIntent.putExtra("TPFW_DAT", mTPFWDat);
			newIntent.putExtra("TPX_CFG", mTPXCfg);
			newIntent.putExtra("TPX_RETRY", 0);
			TouchPassQ.this.startActivity(newIntent);
			break;
          }
    }
    
    @Override
	public void onDestroy() {
    	
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	
    	// Finishing on pause removes this activity once the launched screen covers it, so Back
    	// does not return to it.
    	super.onPause();
    	
    	this.finish();
    }
    
	public int initializeTPFW() {
		
		int nRet = -1;
		
		if( loadTPFWDat() == 0 ) nRet = 0;
		
		return nRet;
	}
	
	/**
	 * Returns 0 on success, -1 if the file is missing, -2 for a corrupt stream header, -3 for
	 * other read errors and -4 if a stored class cannot be resolved; mTPFWDat changes only on
	 * success.
	 */
	public int loadTPFWDat() {
		
		int nRet = -5;
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
	    // FileNotFoundException and StreamCorruptedException are IOException subclasses, so they
	    // must be caught before the general IOException to keep their own codes.
	    try{
	        fis = openFileInput("touchpass.dat");
	        ois = new ObjectInputStream(fis);
	
	        mTPFWDat = (TPFWDat)ois.readObject();
	        
	        nRet = 0;
	    }catch( FileNotFoundException e ) {
	    	nRet = -1;
	    }catch( StreamCorruptedException e ) {
	    	nRet = -2;
	    }catch( IOException e ) {
	    	nRet = -3;
	    }catch( ClassNotFoundException e ) {
	    	nRet = -4;
	    }finally{
	        try{
	            // Closing the object stream also closes the file stream under it; the direct fis
	            // close covers the case where the ObjectInputStream constructor threw and ois
	            // stayed null.
	            if( ois != null ) ois.close();
	            if( fis != null ) fis.close();
	        }catch( IOException e ) {
	            // a failed close overrides any other result
	            return -5;
	        }
	    }
	
		return nRet;
	}
	
	/**
	 * Overwrites touchpass.dat in private mode; returns 0 on success, -1 if the file cannot be
	 * opened and -2 on a write error.
	 */
	public int saveTPFWDat(TPFWDat dat) {
	    int nRet = -3;

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try{
		    fos = openFileOutput("touchpass.dat", Activity.MODE_PRIVATE);
		    oos = new ObjectOutputStream(fos);
	
		    oos.writeObject(dat);
		    // Buffered object data is flushed before success is recorded, so an error during the
		    // flush yields -2 rather than 0.
		    oos.flush();
		    
		    nRet = 0;
		}catch( FileNotFoundException e ) {
		    nRet = -1;
		}catch( IOException e ) {
		    nRet = -2;
		}finally{
		    try{
		        if( oos != null ) oos.close();
		        if( fos != null ) fos.close();
		    }catch( IOException e ) {
		        // a failed close overrides any other result
		        return -3;
		    }
		}

	    return nRet;
	}
	
	/**
	 * Defaults to VIEW_TPXKEY, which is kept for empty data; non-empty data with an empty image
	 * name gives VIEW_TPX, and a non-empty image name gives VIEW_TPX only if user_tpds.png opens
	 * and closes. Example: image name set but no file gives VIEW_TPXKEY.
	 */
	public int isView() {
		
		int nRet = VIEW_TPXKEY;
		
		if( mTPFWDat.isEmpty() == false ) {
			if( mTPFWDat.getImage().length() == 0 )
				nRet = VIEW_TPX;
			else {
				FileInputStream fis = null;
				
				try	{
					fis = this.openFileInput("user_tpds.png");
				} catch (FileNotFoundException e) {
					// nRet stays at its VIEW_TPXKEY default on this path.
					getApplicationContext().deleteFile("user_tpds.png");
					fis = null;
				} finally {
			        try{
			            if( fis != null ) {
			            	fis.close();
			            	
			            	nRet = VIEW_TPX;
			            }
			        }catch( IOException e ) {
			        	// A file that opened but failed to close is removed, so the next call
			        	// finds it missing and again returns VIEW_TPXKEY.
			        	getApplicationContext().deleteFile("user_tpds.png");
			        	
			        	nRet = VIEW_TPXKEY;
			        }
				}
			}
		}

	    return nRet;
	}
	
	/**
	 * Reduces loadTPXCfg's codes to 0 or -1.
	 */
	public int initializeTPX() {
		
		int nRet = -1;
		
		if( loadTPXCfg() == 0 ) nRet = 0;
		
		return nRet;
	}
	
	/**
	 * Same codes and catch order as loadTPFWDat, applied to touchpassx.cfg and mTPXCfg.
	 */
	public int loadTPXCfg() {
		
		int nRet = -5;
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
	    try{
	        fis = openFileInput("touchpassx.cfg");
	        ois = new ObjectInputStream(fis);
	
	        mTPXCfg = (TPXCfg)ois.readObject();
	        
	        nRet = 0;
	    }catch( FileNotFoundException e ) {
	    	nRet = -1;
	    }catch( StreamCorruptedException e ) {
	    	nRet = -2;
	    }catch( IOException e ) {
	    	nRet = -3;
	    }catch( ClassNotFoundException e ) {
	    	nRet = -4;
	    }finally{
	        try{
	            if( ois != null ) ois.close();
	            if( fis != null ) fis.close();
	        }catch( IOException e ) {
	            // a failed close overrides any other result
	            return -5;
	        }
	    }
	
		return nRet;
	}
	
	/**
	 * Same codes and close order as saveTPFWDat, written to touchpassx.cfg.
	 */
	public int saveTPXCfg(TPXCfg cfg) {
	    int nRet = -3;

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try{
		    fos = openFileOutput("touchpassx.cfg", Activity.MODE_PRIVATE);
		    oos = new ObjectOutputStream(fos);
	
		    oos.writeObject(cfg);
		    oos.flush();
		    
		    nRet = 0;
		}catch( FileNotFoundException e ) {
		    nRet = -1;
		}catch( IOException e ) {
		    nRet = -2;
		}finally{
		    try{
		        if( oos != null ) oos.close();
		        if( fos != null ) fos.close();
		    }catch( IOException e ) {
		        // a failed close overrides any other result
		        return -3;
		    }
		}

	    return nRet;
	}
}
