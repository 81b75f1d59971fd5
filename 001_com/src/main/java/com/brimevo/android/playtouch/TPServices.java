/*
 * Runs as a sticky background service that locks chosen apps. Every WATCH_PERIOD ms the
 * main-thread handler calls watch, which reads the front task, asks isLock and isUnlock whether
 * that app needs the TouchPassX lock screen, and starts the lock screen once per pending package.
 * The lock screen reports back through the ITPServices binder: ok records the unlock time and
 * plays the confirm sound, and cancel only clears the pending package. Settings are cached in
 * fields, and loadTPX reloads them whenever another screen sets TPX_CFG. The screen-off and SMS
 * receivers are registered in onCreate and removed in onDestroy.
 */
package com.brimevo.android.playtouch;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Random;

/**
 * Watches the front app and puts TouchPassX over every locked one that is not unlocked. TPX and
 * TPXKey bind it to report the answer of that lock screen. While it runs it also answers the SMS
 * commands of the emergency settings.
 */
public class TPServices extends Service
{
	/**
	 * TPX_CFG_NOT marks the settings as already read. TPX_LOCK_NOT in TPX_LOCK turns all locking
	 * off, and TPX_LOCK_MAX is the default used when TPX_LOCK is unset.
	 */
	private static final int TPX_CFG_NOT		= 0;
	private static final int TPX_LOCK_NOT		= 0;
	private static final int TPX_LOCK_MAX		= 2;

	private static final int WATCH_PERIOD		= 500;		// ms between two looks at the front app
	private static final int CERTI_LENGTH		= 11;		// letters of a one-time certification code

	private SharedPreferences mPref;
	/**
	 * One editor is shared by loadTPX and the SMS receiver; each commit writes whatever those
	 * calls have put.
	 */
	private SharedPreferences.Editor mEdit;

	/**
	 * loadTPXCfg fills this; when the file can't be read, the previous list is kept.
	 */
	private TPXCfg mTPXCfg = new TPXCfg();

	/**
	 * Read again whenever the settings screens leave TPX_CFG other than TPX_CFG_NOT.
	 */
	private boolean bUse = true;
	/**
	 * Compared only with TPX_LOCK_NOT, in isLock.
	 */
	private int nLock = TPX_LOCK_MAX;
	private String strMode = "0";
	private boolean bScreen = true;
	private boolean bTimer = false;
	/**
	 * TPX_PERIOD and TPX_LIMITE, in milliseconds; both are stored as strings and parsed in
	 * loadTPX.
	 */
	private long lPeriod = 0;
	private long lLimite = 0;
	/**
	 * Only the low 32 bits of each mask are used. Entry i takes bit i%32 of mask i/32, so entry 70
	 * is bit 6 of lCfgUse096.
	 */
	private long lCfgUse032 = 0;
	private long lCfgUse064 = 0;
	private long lCfgUse096 = 0;
	private long lCfgUse128 = 0;
	private String strSound = "";

	/**
	 * The time of each unlock, under unlockKey: mode "0" has one for every locked app, modes "1"
	 * and "2" one per package. mAway holds when a look first found the unlocked app (mode "0":
	 * every locked app) away from the front; a look that finds it at the front drops it.
	 */
	private HashMap<String, Long> mUnlock = new HashMap<String, Long>();
	private HashMap<String, Long> mAway = new HashMap<String, Long>();

	/**
	 * The package whose lock screen was started and has not come to the front yet. It is cleared
	 * by ok/cancel, or when any other app comes to the front: this one (the lock screen is up, so
	 * the package locks again if it closes unanswered) or another (e.g. Home).
	 */
	private String strLockPkg = null;

	/**
	 * After loadTPX, at most one player exists: mSoundPool for the default sound, mSound for a
	 * media path, or neither for "".
	 */
	private SoundPool mSoundPool;
	private int nSndId;
	private MediaPlayer mSound;

	/**
	 * Runs on the main thread; each message looks at the front app once and queues the next look.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			watch();
			// The next look is queued from inside the handler, which keeps one message of what 0
			// in flight; onDestroy removes it to stop the loop.
			sendEmptyMessageDelayed(0, WATCH_PERIOD);
		}
	};

	private final ITPServices.Stub mBinder = new ITPServices.Stub()
	{
		public void okTPService(String pkg, boolean sound)
		{
			// With no lock screen pending, watch is free to start one for the next locked app it
			// finds.
			strLockPkg = null;

			// Storing a new time and dropping the away mark restarts both limits in isUnlock.
			// Because the key is "" in mode "0", a single ok unlocks every locked app.
			mUnlock.put(unlockKey(pkg), SystemClock.elapsedRealtime());
			mAway.remove(unlockKey(pkg));

			// As TPXView: only in normal ringer mode, the default-sound string plays the bundled
			// effect, "" plays nothing, any other text is a media path.
			if(sound)
			{
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				{
					if(getResources().getString(R.string.defaultsound).equals(strSound))
						mSoundPool.play(nSndId, 1, 1, 0, 0, 1);
					else if(!"".equals(strSound))
						mSound.start();
				}
			}
		}

		public void canceledTPService(String pkg, boolean vibrate)
		{
			// mUnlock is left untouched, so the package stays locked, and the next look that finds
			// it at the front starts a new lock screen.
			strLockPkg = null;

			if(vibrate)
				((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(100);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mEdit = mPref.edit();

		loadTPX();

		// Registered at run time, so these receivers get broadcasts only while the service lives;
		// onDestroy removes them.
		registerReceiver(mScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(mSmsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		// The first look comes WATCH_PERIOD ms after creation, and each look queues the following
		// one.
		mHandler.sendEmptyMessageDelayed(0, WATCH_PERIOD);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mHandler.removeMessages(0);

		unregisterReceiver(mScreenReceiver);
		unregisterReceiver(mSmsReceiver);

		releaseSound();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// reloads the settings and restarts the loop.
		return Service.START_STICKY;
	}

	/**
	 * One look at the front app. This app (its lock and settings screens) is never locked.
	 */
	public void watch()
	{
		// Settings screens set TPX_CFG to another value, and loadTPX sets it back, so each change
		// is read once, within one look.
		if(mPref.getInt("TPX_CFG", TPX_CFG_NOT) != TPX_CFG_NOT)
			loadTPX();

		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		String strTop = am.getRunningTasks(1).get(0).topActivity.getPackageName();

		// When this app is at the front, the pending lock screen has reached the front, so the
		// pending mark is cleared and nothing is locked.
		if(strTop.equals(getPackageName()))
		{
			strLockPkg = null;
			return;
		}

		if(strLockPkg != null && !strLockPkg.equals(strTop))
			strLockPkg = null;

		// Mode "2": another app at the front ends the unlock.
		if(strMode.equals("2") && !mUnlock.containsKey(strTop))
			mUnlock.clear();

		// The relock time counts from the first look that finds the unlocked app away; this app's
		// own screens, its lock screens among them, are not counted as away.
		String strFront = isLock(strTop) ? unlockKey(strTop) : null;
		// A key already in mAway keeps its first time. With looks every 500 ms and the app away
		// from 10000 ms on, the mark stays at 10000, and isUnlock measures from it.
		for(String strKey : mUnlock.keySet())
			if(!strKey.equals(strFront) && !mAway.containsKey(strKey))
				mAway.put(strKey, SystemClock.elapsedRealtime());

		// The front app is not locked; the away marks above are all that a look needs to do.
		if(strFront == null)
			return;

		if(isUnlock(strTop))
			mAway.remove(strFront);
		else if(strLockPkg == null)
		{
			// Started only while no lock screen is pending, which keeps the 500 ms loop from
			// starting a second TouchPassX before the first reaches the front.
			Intent intent = new Intent(this, TouchPassX.class);
			intent.putExtra("PackageName", strTop);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			strLockPkg = strTop;
		}
	}

	/**
	 * Entry i of touchpassx.cfg is locked when bit i of the TPX_CFGUSE masks is set, 32 entries a
	 * mask, as TPXEnv and TPXQuick write them (entries from 128 on have no bit).
	 */
	private boolean isLock(String strPkg)
	{
		// With TPX_USE off or TPX_LOCK at TPX_LOCK_NOT, no app is ever locked.
		if(!bUse || nLock == TPX_LOCK_NOT)
			return false;

		if(mPref.getBoolean("TPX_ALLAPPS", false))
		{
			// In all-apps mode, every package except the default home app is locked; watch has
			// already excluded this app.
			ResolveInfo home = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
			return !strPkg.equals(home.activityInfo.packageName);
		}

		// Entries are checked in order, and the first entry whose bit is set and whose compare
		// accepts strPkg decides.
		for(int i=0; i<mTPXCfg.size() && i<128; i++)
		{
			long lBit;
			// 1L keeps the shift in long arithmetic. Entry 40, for example, tests bit 8 of
			// lCfgUse064.
			if(i < 32)			lBit = lCfgUse032 & (1L << i);
			else if(i < 64)	lBit = lCfgUse064 & (1L << (i - 32));
			else if(i < 96)	lBit = lCfgUse096 & (1L << (i - 64));
			else				lBit = lCfgUse128 & (1L << (i - 96));

			if(lBit != 0 && mTPXCfg.get(i).compare(strPkg))
				return true;
		}
		return false;
	}

	private String unlockKey(String strPkg)
	{
		return strMode.equals("0") ? "" : strPkg;
	}

	/**
	 * An unlock ends TPX_LIMITE ms after it when that is above 0, even while its app is in use. In
	 * modes "0" and "1", while TPX_TIMER is on, it also ends once its app has been away from the
	 * front for TPX_PERIOD ms.
	 */
	private boolean isUnlock(String strPkg)
	{
		long lNow = SystemClock.elapsedRealtime();
		Long lTime = mUnlock.get(unlockKey(strPkg));
		Long lAway = mAway.get(unlockKey(strPkg));

		// No time means never unlocked, or cleared. With TPX_LIMITE at 60000, an unlock at 100000
		// ms ends at 160000 ms whether or not the app is at the front.
		if(lTime == null || (lLimite > 0 && lNow - lTime >= lLimite))
			return false;
		// Mode "1", timer on, TPX_PERIOD 30000, app away from 100000: at 125000 it is still
		// unlocked, and at 130000 it locks. Mode "2" skips the timer because leaving the app
		// already clears its unlock in watch.
		return strMode.equals("2") || !(bTimer && lAway != null && lNow - lAway >= lPeriod);
	}

	/**
	 * Reads touchpassx.cfg and the settings, then marks them read with TPX_CFG_NOT.
	 */
	public void loadTPX()
	{
		loadTPXCfg();

		bUse		= mPref.getBoolean("TPX_USE"		, true);
		nLock		= mPref.getInt    ("TPX_LOCK"		, TPX_LOCK_MAX);
		strMode		= mPref.getString ("TPX_MODE"		, "0");
		bScreen		= mPref.getBoolean("TPX_SCREEN"		, true);
		bTimer		= mPref.getBoolean("TPX_TIMER"		, false);
		// A missing preference reads as "0", which turns that limit off in isUnlock.
		lPeriod		= Long.parseLong  (mPref.getString("TPX_PERIOD", "0"));
		lLimite		= Long.parseLong  (mPref.getString("TPX_LIMITE", "0"));
		lCfgUse032	= mPref.getLong   ("TPX_CFGUSE032"	, 0);
		lCfgUse064	= mPref.getLong   ("TPX_CFGUSE064"	, 0);
		lCfgUse096	= mPref.getLong   ("TPX_CFGUSE096"	, 0);
		lCfgUse128	= mPref.getLong   ("TPX_CFGUSE128"	, 0);

		// Old players are released first, so only the player for the current sound holds
		// resources.
		releaseSound();
		strSound	= mPref.getString ("TPFW_CONFIRMSOUND", getResources().getString(R.string.defaultsound));
		if(getResources().getString(R.string.defaultsound).equals(strSound))
		{
			// A pool of one stream playing on the music stream. ok plays the sample with the id
			// that load returns.
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			nSndId = mSoundPool.load(this, R.raw.effect, 1);
		}
		else if(!"".equals(strSound))
		{
			try
			{
				mSound = new MediaPlayer();
				mSound.setDataSource(strSound);
				// The stream type is set before prepare, as MediaPlayer requires; prepare is
				// synchronous, so start in ok can play at once.
				mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mSound.setLooping(false);
				mSound.prepare();
			}
			catch(IllegalArgumentException | IllegalStateException | IOException e)
			{
				// A sound that can't be played is dropped, as if none were chosen.
				releaseSound();
				strSound = "";
			}
		}

		// Resetting the flag keeps watch from reloading on every look, until a settings screen
		// sets it again.
		mEdit.putInt("TPX_CFG", TPX_CFG_NOT);
		mEdit.commit();
	}

	private void releaseSound()
	{
		if(mSoundPool != null)
		{
			mSoundPool.release();
			mSoundPool = null;
		}
		if(mSound != null)
		{
			mSound.release();
			mSound = null;
		}
	}

	/**
	 * Returns 0 on success, -1 for a missing file, -2 for a bad stream header, -3 for other read
	 * errors, -4 for an unknown class and -5 for a failed close. mTPXCfg changes only on success.
	 */
	public int loadTPXCfg()
	{
		int nRet = -5;

		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try
		{
			fis = openFileInput("touchpassx.cfg");
			ois = new ObjectInputStream(fis);

			// mTPXCfg is replaced only when both readObject and the cast succeed.
			mTPXCfg = (TPXCfg)ois.readObject();

			nRet = 0;
		}
		catch(FileNotFoundException e)
		{
			nRet = -1;
		}
		catch(StreamCorruptedException e)
		{
			nRet = -2;
		}
		catch(IOException e)
		{
			nRet = -3;
		}
		catch(ClassNotFoundException e)
		{
			nRet = -4;
		}
		finally
		{
			try
			{
				// fis is closed on its own as well, which covers an ObjectInputStream constructor
				// that failed and left ois null.
				if(ois != null) ois.close();
				if(fis != null) fis.close();
			}
			catch(IOException e)
			{
				// a failed close overrides any other result
				return -5;
			}
		}

		return nRet;
	}

	/**
	 * Screen off ends the unlocks of modes "0" and "1" while TPX_SCREEN is on.
	 */
	BroadcastReceiver mScreenReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Mode "2" is left alone because its unlock already ends when another app comes to the
			// front.
			if(bScreen && !strMode.equals("2"))
				mUnlock.clear();
		}
	};

	/**
	 * Each command whose text equals the whole message, with its check on, runs.
	 */
	BroadcastReceiver mSmsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			// Each PDU is one part of a message, and each part's body is compared on its own, with
			// exact, case-sensitive matching.
			Object[] pdus = (Object[])bundle.get("pdus");

			for(int i=0; i<pdus.length; i++)
			{
				SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i]);
				String strBody = msg.getMessageBody();
				String strSender = msg.getOriginatingAddress();

				// The commands are checked one after another, so a text set for two commands runs
				// both.
				if(mPref.getBoolean("TPX_BLOCKMSGCHK", false) && strBody.equals(mPref.getString("TPX_BLOCKMSGEDT", "block")))
				{
					// The lock screens show their block dialog from now on.
					mEdit.putBoolean("TPX_BLOCK", true);
					mEdit.commit();

					Toast.makeText(TPServices.this, getResources().getString(R.string.receive_blockmsg), Toast.LENGTH_LONG).show();
				}

				if(mPref.getBoolean("TPX_BEEPMSGCHK", false) && strBody.equals(mPref.getString("TPX_BEEPMSGEDT", "beep")))
				{
					Intent alert = new Intent(TPServices.this, TPXAlert.class);
					alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(alert);

					Toast.makeText(TPServices.this, getResources().getString(R.string.receive_beepmsg), Toast.LENGTH_LONG).show();
				}

				if(mPref.getBoolean("TPX_GEOMSGCHK", false) && strBody.equals(mPref.getString("TPX_GEOMSGEDT", "geo")))
				{
					LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
					// The last GPS fix is preferred and the network fix is used only when GPS has
					// none; with neither, the reply is the geoerror text.
					Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if(location == null)
						location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					String strText = getResources().getString(R.string.geoerror);
					if(location != null)
						strText = location.getLatitude() + "," + location.getLongitude();

					// The reply goes back to the address the command came from.
					SmsManager.getDefault().sendTextMessage(strSender, null, strText, null, null);
				}

				if(mPref.getBoolean("TPFW_CERTIMSGCHK", false) && strBody.equals(mPref.getString("TPFW_CERTIMSGEDT", "certi")))
				{
					// TPXKey takes this code instead of the password and resets it when it closes.
					Random random = new Random();
					String strCerti = "";
					for(int j=0; j<CERTI_LENGTH; j++)
						strCerti += (char)('A' + random.nextInt(26));

					// The code is stored before the reply is sent, so TPXKey can accept it as soon
					// as it arrives.
					mEdit.putString("TPFW_CERTINUMBER", strCerti);
					mEdit.commit();

					SmsManager.getDefault().sendTextMessage(strSender, null, strCerti, null, null);
				}
			}
		}
	};
}
