/*
 * Forwards a launch for a given package to the TPX or TPXKey screen and finishes itself once
 * paused. onCreate reads the "PackageName" extra, restores TPFWDat from "touchpass.dat" and uses
 * isView to choose the screen, falling back to TPXKey when the load fails. Unlike TouchPassQ, it
 * sends the APP_* start codes, starts no service and never loads the config file, so TPX_CFG
 * always carries a default-constructed TPXCfg.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

public class TouchPassX extends Activity {
	
	private final static int VIEW_NONE = 0;
	private final static int VIEW_TPFW = 1;
	private final static int VIEW_TPFWIMG = 2;
	private final static int VIEW_TPFWENV = 3;
	private final static int VIEW_TPX = 4;
	private final static int VIEW_TPXKEY = 5;
	private final static int VIEW_TPXENV = 6;
	
	private final static int APP_TPX = 0;
	private final static int APP_TPXKEY = 1;
	private final static int ENV_TPX = 2;
	private final static int ENV_TPXKEY = 3;
	private final static int ENVQ_TPX = 4;
	private final static int ENVQ_TPXKEY = 5;

	private Intent retIntent;
	private Intent newIntent;
	
	private TPFWDat mTPFWDat = new TPFWDat();
	private TPXCfg mTPXCfg = new TPXCfg();
	
	private int nView = VIEW_NONE;
	private String strPackage = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		retIntent = this.getIntent();
		// This may be null when the caller sends no package; the value is passed on unchanged.
		strPackage = retIntent.getStringExtra("PackageName");
	    
	    // A load failure maps to VIEW_TPXENV, which the switch handles like VIEW_TPXKEY.
	    if( initializeTPFW() != 0 ) nView = VIEW_TPXENV;
	    else nView = isView();
	    
	    switch( nView ) {
	      case VIEW_TPX:
			newIntent = new Intent(TouchPassX.this, TPX.class);
			newIntent.putExtra("PackageName", strPackage);
			newIntent.putExtra("TPX_START", APP_TPX);
			newIntent.putExtra("TPFW_DAT", mTPFWDat);
			newIntent.putExtra("TPX_CFG", mTPXCfg);
			newIntent.putExtra("TPX_RETRY", 0);
			TouchPassX.this.startActivity(newIntent);
			break;
	      case VIEW_TPXKEY:
	      case VIEW_TPXENV:
			newIntent = new Intent(TouchPassX.this, TPXKey.class);
			newIntent.putExtra("PackageName", strPackage);
			newIntent.putExtra("TPX_START", APP_TPXKEY);
			newIntent.putExtra("TPFW_DAT", mTPFWDat);
			newIntent.putExtra("TPX_CFG", mTPXCfg);
			newIntent.putExtra("TPX_RETRY", 0);
			TouchPassX.this.startActivity(newIntent);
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
		super.onPause();
		
		// Finishing on pause keeps this pass-through activity out of the back stack after the next
		// screen opens.
		this.finish();
	}
	
	public int initializeTPFW() {
		
		int nRet = -1;
		
		if( loadTPFWDat() == 0 ) nRet = 0;
		
		return nRet;
	}
	
	/**
	 * Returns 0, or -1 to -4 for a missing file, corrupt header, other read error or unresolved
	 * class; mTPFWDat is replaced only on success.
	 */
	public int loadTPFWDat() {
		
		int nRet = -5;
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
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
	            // Closing ois also closes the file stream beneath it; fis is closed directly when
	            // the object stream was never built.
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
	 * Same rule as in TouchPassQ: VIEW_TPX for non-empty data with no image name, or with an image
	 * whose user_tpds.png opens and closes; otherwise VIEW_TPXKEY.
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
					this.getApplicationContext().deleteFile("user_tpds.png");
					fis = null;
				} finally {
			        try{
			            if( fis != null ) {
			            	fis.close();
			            	
			            	nRet = VIEW_TPX;
			            }
			        }catch( IOException e ) {
			        	// A close failure deletes the image file, so later launches take the
			        	// TPXKey path.
			        	this.getApplicationContext().deleteFile("user_tpds.png");
			        	
			        	nRet = VIEW_TPXKEY;
			        }
				}
			}
		}

	    return nRet;
	}
}
