/*
 * Shows a full-screen alert. onCreate reads a serialized TPFWDat from app-private storage, passes
 * it to TPXAlertView and schedules a 60-second timeout on a shared Timer. If TPX_ALERTSOUND names
 * a sound, it saves the ring volume and ringer mode, forces full volume and normal mode, loops the
 * sound and starts a vibration that reschedules itself each second. Back or Home, a touch released
 * on the view, and the timeout each clear TPFWDat and call finish. Only when finishing does
 * onDestroy restore the audio settings, stop sound, vibration and the Timer, and have the view
 * recycle its bitmaps.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Timer;
import java.util.TimerTask;

public class TPXAlert extends Activity {
	
	private TPXAlertView mView;
    private TPFWDat mTPFWDat;
    private TPXAlertVibrateTask mVibrateTask;
    private TPXAlertTimeoutTask mTimeoutTask;
    private Timer mTimer;
    private String strRingtone;
    private MediaPlayer mSound;
    private int nVolume, nRingerMode;
    private Vibrator mVibrator;
    SharedPreferences mPref;
    private Bitmap mBitmap;
    
    public TPXAlert() {
    	// This default stays in place when loadTPFWDat fails, because that method assigns only
    	// after a successful read. An empty strRingtone means no sound was set up, and onDestroy
    	// relies on that.
    	mTPFWDat = new TPFWDat ();
    	mVibrateTask = null;
    	mTimeoutTask = null;
    	strRingtone = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPref = PreferenceManager.getDefaultSharedPreferences (this);
        
        // This must run before TPXAlertView is built, because the view reads the image name from
        // mTPFWDat. Its status code is ignored.
        loadTPFWDat ();
        
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        mView = new TPXAlertView (this, mTPFWDat);
        setContentView (mView);
        mTimer = new Timer ();
        mTimeoutTask = new TPXAlertTimeoutTask ();
		// 60000 ms is one minute. The vibration tasks use this same Timer, so cancelling it in
		// onDestroy discards them too.
		mTimer.schedule (mTimeoutTask, 60000);
        
        strRingtone = mPref.getString ("TPX_ALERTSOUND", "");
        if (!"".equals (strRingtone)) {
	        AudioManager am = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
	        // These are saved so onDestroy can put the ring volume and ringer mode back.
	        nVolume = am.getStreamVolume (AudioManager.STREAM_RING);
	        nRingerMode = am.getRingerMode ();
	        // Flags 0 change the volume without showing any UI or playing a feedback sound.
	        am.setStreamVolume (AudioManager.STREAM_RING, am.getStreamMaxVolume (AudioManager.STREAM_RING), 0);
	        am.setRingerMode (AudioManager.RINGER_MODE_NORMAL);
	
	    	try {
	    		// A playback failure drops the player; vibration and the repeating task still start.
	    		mSound = new MediaPlayer ();
	    		mSound.setDataSource (strRingtone);
	    		mSound.setAudioStreamType (AudioManager.STREAM_RING);
	    		mSound.setLooping (true);
	    		mSound.prepare ();
	    		mSound.start ();
	    	} catch (IllegalArgumentException | IllegalStateException | IOException e) {
	    		mSound.release ();
	    		mSound = null;
	    	}
	    	
	    	mVibrator = (Vibrator) getSystemService (Context.VIBRATOR_SERVICE);
	    	// The first 500 ms buzz fires now, and TPXAlertVibrateTask repeats it one second
	    	// later.
	    	mVibrator.vibrate (500);
	    	
	        mVibrateTask = new TPXAlertVibrateTask ();
			mTimer.schedule (mVibrateTask, 1000);
        }
    }

    @Override
    public void onDestroy () {
    	super.onDestroy ();
    	
    	// When the activity is not finishing, nothing is torn down.
    	if (isFinishing ()) {
	    	// The audio settings, sound and vibrator were set up only when strRingtone is
	    	// non-empty, so the same test guards their teardown; otherwise mVibrator was never
	    	// assigned.
	    	if (!"".equals (strRingtone)) {
		    	AudioManager am = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
		    	am.setStreamVolume (AudioManager.STREAM_RING, nVolume, 0);
		    	am.setRingerMode (nRingerMode);
		    	
		    	if (mVibrateTask != null) {
		    		mVibrateTask.cancel ();
		    		mVibrateTask = null;
		    	}
	    		if (mSound != null) {
	    			mSound.stop ();
	    			mSound.release ();
	    		}
	    		mVibrator.cancel ();
		    }
	    	
	    	if (mTimeoutTask != null) {
	    		mTimeoutTask.cancel ();
	    		mTimeoutTask = null;
	    	}
	    	mTimer.cancel ();
	    	
	    	mView.finish ();
    	}
    }
    
    @Override
    public void onResume () {
    	super.onResume ();
    }
    
    @Override
    public void onPause () {
    	super.onPause ();
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent msg) {
    	if (msg.getAction () == KeyEvent.ACTION_DOWN) {
    		if ( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ) {
    			// Until the view has drawn its first frame, Back and Home return false without
    			// calling super, so the alert cannot be dismissed before it appears.
    			if (!mView.enableKeyInput ()) {
    				return false;
    			}
    			
    			mTPFWDat.clear ();
    			finish ();
    		}
    	}

    	return super.onKeyDown (keyCode, msg);
    }
    
    /**
     * TPXAlertView calls this when a touch is released; it takes the same exit path as Back and
     * Home.
     */
    public void exit () {
    	mTPFWDat.clear ();
    	finish ();
    }
    
    /**
     * Return codes: 0 loaded, -1 no file, -2 bad stream header, -3 other I/O error, -4 unknown
     * class, -5 only when closing fails. StreamCorruptedException is an IOException, so it has to
     * be caught first.
     */
    public int loadTPFWDat () {
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
    	int nRet = -5;
    	
    	try {
    		fis = openFileInput ("touchpass.dat");
    		ois = new ObjectInputStream (fis);
    		mTPFWDat = (TPFWDat) ois.readObject ();
    		nRet = 0;
    	} catch (FileNotFoundException e) {
       		nRet = -1;
    	} catch (StreamCorruptedException e) {
    		nRet = -2;
    	} catch (IOException e) {
    		nRet = -3;
    	} catch (ClassNotFoundException e) {
    		nRet = -4;
    	} finally {
    		try {
	    		if (ois != null) {
	    			ois.close ();
	    		}
	    		if (fis != null) {
	    			fis.close ();
	    		}
    		} catch (IOException e) {
    			// A failed close overrides any other result
    			return -5;
    		}
    	}
    	
    	return nRet;
    }
    
    /**
     * Decodes user_tpds.png from app-private storage into mBitmap. The return inside finally wins:
     * a missing file returns whatever mBitmap already holds (null on first use), and a failed
     * decode returns null. The last return null is reached only when close throws.
     */
    public Bitmap loadUserTPDS (int nW, int nH, String image, int orientation) {
    	FileInputStream fis = null;
    	
    	try {
    		fis = openFileInput ("user_tpds.png");
    		mBitmap = BitmapFactory.decodeFileDescriptor (fis.getFD ());
    	} catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	} finally {
    		try {
	    		if (fis != null) {
	    			fis.close ();
	    		}
	    		return mBitmap;
    		} catch (IOException e) {
    		}
    	}
    	
    	return null;
    }
    
	/**
	 * Runs on a Timer thread. It stops once the activity is finishing; otherwise it vibrates for
	 * 500 ms and queues a fresh task one second later on the same Timer.
	 */
	private class TPXAlertVibrateTask extends TimerTask {
		public void run () {
			if (!isFinishing ()) {
				mVibrator.vibrate (500);
				
				// A TimerTask can be scheduled only once, so each round cancels the current task
				// and schedules a new instance on the same Timer.
				mVibrateTask.cancel ();
	    		mVibrateTask = null;
	    		
	    		mVibrateTask = new TPXAlertVibrateTask ();
	    		mTimer.schedule (mVibrateTask, 1000);
			}
		}
	}
	
	private class TPXAlertTimeoutTask extends TimerTask {
		/**
		 * Fires once, 60 s after onCreate, on the Timer thread, and does nothing if the alert is
		 * already finishing.
		 */
		public void run () {
			if (!isFinishing ()) {
				mTimeoutTask.cancel ();
				mTimeoutTask = null;
				mTPFWDat.clear ();
				finish ();
			}
		}
	}

}
