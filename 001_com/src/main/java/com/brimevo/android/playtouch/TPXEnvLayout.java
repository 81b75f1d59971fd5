/*
 * Hosts a full-screen, untitled, translucent preview of the object-view layout. onCreate reads
 * TPFWDat from the TPFW_DAT extra, and reads the object-view, protected-by and guard settings from
 * the default shared preferences. It hands all of these to a TPXEnvLayoutView, which calls back
 * into loadUserTPDS for the user's image.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TPXEnvLayout extends Activity
{
	private Bitmap mBitmap;
	private Intent newIntent;
	private Intent retIntent;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEdit;
	private TPXEnvLayoutView mView;
	private TPFWDat mTPFWDat = new TPFWDat();
	private boolean bSound = true;
	private boolean bVibrate = true;
	private boolean bCursor = true;
	private boolean bUse = true;
	private String strMode = "0";
	private boolean bObjView = true;
	private boolean bProtectedByTP = true;
	private String strGuard = "7";
	
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		retIntent = getIntent();
		mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mEdit = mPref.edit();
		bObjView = mPref.getBoolean("TPX_OBJVIEW", true);
		bProtectedByTP = mPref.getBoolean("TPX_PROTECTEDBYTP", true);
		strGuard = mPref.getString("TPX_GUARD", "7");
		
		// The window feature must be requested before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		mView = new TPXEnvLayoutView(this, mTPFWDat, bObjView, bProtectedByTP, strGuard);
		setContentView(mView);

	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
	}
	
	@Override
	public boolean onKeyDown(int key_code, KeyEvent key_event) 
	{
		if(key_event.getAction() == KeyEvent.ACTION_DOWN) {
	    	 if((key_code == KeyEvent.KEYCODE_BACK) || (key_code == KeyEvent.KEYCODE_HOME)) {
	    		 // Back and Home are swallowed until the view has drawn its first frame. After
	    		 // that, the view recycles its bitmaps before the activity finishes.
	    		 if(!mView.enableKeyInput()) return false;
	    		 mView.finish();
	    		 TPXEnvLayout.this.finish();
	    	 }
		}
	    return super.onKeyDown(key_code, key_event);
	}

	/**
	 * Decodes user_tpds.png from the app's private files. Any open, read or decode failure leaves
	 * mBitmap as it was, which is null on first use, so the view falls back to its bundled image.
	 * A failed close returns null instead.
	 */
	public Bitmap loadUserTPDS(int w, int h, String strImage, int nOrientation)
	{
		FileInputStream fis = null;
	
		try
		{
			fis = openFileInput("user_tpds.png");
			mBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
		}
		catch(FileNotFoundException e)
		{
			// no user image: mBitmap is left as it was
		}
		catch(IOException e)
		{
			// read failure: mBitmap is left as it was
		}
		catch(Throwable e)
		{
			// decoding failures are swallowed as well
		}
		finally
		{
			try
			{
				if(fis != null) fis.close();
			} 
			catch (IOException e)
			{
				return null;
			}
		}
		
		return mBitmap;
	}
	
	
}
