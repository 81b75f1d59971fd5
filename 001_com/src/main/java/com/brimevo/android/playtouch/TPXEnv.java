/*
 * Edits the list of apps held in a TPXCfg. Each entry is shown in a grid with the icon of the
 * installed app it matches, and tapping a cell removes that entry. onCreate takes a TPFWDat and a
 * TPXCfg from the launching intent, snapshots a set of preference values, and starts a background
 * loader that drops entries with no installed match while filling mDrawables in the same order; it
 * then posts to mHandler, which unlocks input. mTPXCfg and mDrawables are shared by the UI thread,
 * the loader threads and the grid adapter, and must stay index-aligned, with position k in one
 * describing position k in the other. Leaving through the exit button or the back or home key runs
 * the same branch logic: it compares the snapshot with the stored preferences, writes a bitmask
 * and state flags, starts or stops two services when TPX_USE differs, rewrites touchpassx.cfg when
 * bRequireSave is set, and finishes.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//#####################################################################
//## --> TPX
//#####################################################################
public class TPXEnv extends Activity {
/**
 * Request codes given to startActivityForResult and matched in onActivityResult; every value is
 * distinct, so a result can be routed by its code alone. Only REQ_TPXENVQUICK, REQ_TPXENVDETAIL,
 * REQ_TPFW and REQ_TPXHELP are used to start screens from this class.
 */
private static final int REQ_TPFW			= 0;
private static final int REQ_TPFWIMG		= 1;
private static final int REQ_TPFWENV		= 2;
private static final int REQ_TPFWENVPASSWORD	= 3;
private static final int REQ_TPX				= 4;
private static final int REQ_TPXKEY			= 5;

private static final int REQ_TPXENV			= 6;		// TPX environment
private static final int REQ_TPXENVQUICK		= 7;
private static final int REQ_TPXENVDETAIL	= 8;
private static final int REQ_TPXENVPKG		= 9;
private static final int REQ_TPXENVLAYOUT	= 10;
private static final int REQ_TPXENVTRANSIMG	= 11;
private static final int REQ_TPXQUICK		= 12;
private static final int REQ_TPXHELP			= 13;

/***************************************************************************
 * saveState 값..
 *----------------------------------------------------------------------- */
private static final int TPX_CFG_NOT			= 0;
/**
 * Values written under the TPX_CFG preference key at exit: TPX_CFG when only the preference
 * bitmask is refreshed, TPX_ALL when touchpassx.cfg was rewritten as well.
 */
private static final int TPX_CFG				= 1;
private static final int TPX_CFG_MAX			= 8;
/**
 * Values written under the TPX_LOCK key, chosen from bUse. TPX_LOCK_MAX is never written; it is
 * only the default when the key is read, so a missing key compares unequal to TPX_LOCK and forces
 * a write.
 */
private static final int TPX_LOCK_NOT			= 0;
private static final int TPX_LOCK				= 1;
private static final int TPX_LOCK_MAX			= 2;
private static final int TPX_PKG				= 2;
private static final int TPX_ALL				= 4;

/**
 * Default shared preferences, read both at create time and again at exit. mEdit is one editor kept
 * for the life of the activity, and each group of puts ends in commit, which writes synchronously.
 */
private SharedPreferences mPref;
private SharedPreferences.Editor mEdit;

/**
 * The instance created here is overwritten in onCreate by the caller's TPFW_DAT extra. A differing
 * result from the TPFW screen replaces it again and is written to touchpass.dat at once.
 */
private TPFWDat mTPFWDat = new TPFWDat();
/**
 * Holds a TPFW screen result only long enough to compare it with mTPFWDat; on a difference it
 * becomes mTPFWDat.
 */
private TPFWDat mTMPDat = new TPFWDat();

/**
 * Entry list shown by the grid. The loader threads remove entries from it in place, the grid
 * removes entries by position, and a differing detail result replaces the whole object. Its size
 * at exit determines the TPX_CFGUSE bitmask.
 */
private TPXCfg mTPXCfg = new TPXCfg();
/**
 * Holds a detail screen result for comparison; on a difference it becomes mTPXCfg and the loader
 * runs over it again.
 */
private TPXCfg mTMPCfg = new TPXCfg();

/**
 * Set when the list changes: by a grid removal, by a differing detail result, or when the loader
 * drops an app no longer installed. It decides whether touchpassx.cfg is rewritten on exit.
 */
private boolean bRequireSave		= false;
/**
 * Icons in the same order as mTPXCfg. The loader appends an icon only when an entry matches, and a
 * grid tap removes from both lists at the same position, so mDrawables.get(k) is the icon for
 * mTPXCfg.get(k).
 */
private ArrayList<Drawable> mDrawables = new ArrayList<Drawable>();

/**
 * Long loading notice, created once in onCreate. It is shown whenever input is refused, and it is
 * cancelled by the handler, by the quick, detail and TPFW buttons, and by the options menu.
 */
private Toast mToast;
private GridView mGridView = null;

//-------------------------------------------------------------------------
// Grid Adapter..
//-------------------------------------------------------------------------
private PkgGridAdapter mPkgGridAdapter;

/**
 * Scratch field reused for every outgoing intent; each use builds a new Intent before starting it,
 * so no extras carry over from an earlier screen.
 */
private Intent newIntent;
/**
 * Intent that launched this activity; it is read once in onCreate for the two data extras.
 */
private Intent retIntent;

/**
 * Becomes true after the first confirmed removal; from then on a grid tap removes at once with no
 * dialog. Cancelling the dialog leaves it false, so the next tap asks again.
 */
private boolean bRemoveQuestion = false;
/**
 * Stays false until a loader thread posts its message. While false, exit, back, the detail button
 * and grid taps only show the loading toast, and the grid shows no entry, since the loader is
 * still changing the list.
 */
private boolean bKeyInput = false;

/**
 * Snapshot of preference values taken in onCreate. At exit each one is compared with the value
 * stored then, so a change made to any of these keys while this screen is open is detected. The
 * initial values here are overwritten before any use.
 */
private boolean bUse = true;
private boolean bScreen = true;
private String strMode = "0";
private boolean bTimer = false;
private String strPeriod = "0";
private String strLimite = "0";
private String strIcon = "0";
private boolean bIconShow = true;
private String strRingtone = "0";

/**
 * Created during construction on the main thread, so each sendEmptyMessage from a loader thread
 * runs handleMessage on the main thread, where the adapter and the toast may be touched.
 */
Handler mHandler = new Handler()
{
	@Override
	public void handleMessage(Message msg)
	{
		// Any message unlocks input; this class only ever sends what == 0. It is set first, so the
		// notify below counts the loaded list.
		bKeyInput = true;

		// A what of 0 is the loader's done signal: the grid is refreshed from the now stable list
		// and the loading toast is closed.
		if(msg.what == 0)
		{
			mPkgGridAdapter.notifyDataSetChanged();
			mToast.cancel();
		}
	}
};

//#####################################################################
//## 
//## --> onCreate
//## 
//#####################################################################
@Override
public void onCreate(Bundle savedInstanceState)
{
	// Builds the screen, wires the buttons and the grid, starts the package loader and, on a first
	// run or after an update, opens a help page. The loader runs in parallel with any help screen,
	// and input stays blocked until it posts.
	super.onCreate(savedInstanceState);

	//////////////////////////////////////////////////////////////////////////////
	//	Always LCD Turn on..
	//////////////////////////////////////////////////////////////////////////////
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	//////////////////////////////////////////////////////////////////////////////
	//	Process Start..
	//////////////////////////////////////////////////////////////////////////////
	setContentView(R.layout.tpxenv);

	//////////////////////////////////////////////////////////////////////////////
	//	Data passed by the caller..
	//////////////////////////////////////////////////////////////////////////////
	retIntent = getIntent();
	// The rest of the class dereferences both objects without a check, so the caller must supply
	// both TPFW_DAT and TPX_CFG.
	mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");
	mTPXCfg = (TPXCfg)retIntent.getSerializableExtra("TPX_CFG");

	//////////////////////////////////////////////////////////////////////////////
	//					Preference data load start..
	//////////////////////////////////////////////////////////////////////////////
	mPref = PreferenceManager.getDefaultSharedPreferences(this);
	mEdit = mPref.edit();
	
	// These reads use the same keys and defaults as the comparison in the exit paths, so a
	// preference nobody touched always compares equal.
	bUse				= mPref.getBoolean("TPX_USE"			, true);
	bScreen			= mPref.getBoolean("TPX_SCREEN"			, true);
	strMode			= mPref.getString ("TPX_MODE"			, "0");
	bTimer			= mPref.getBoolean("TPX_TIMER"			, false);
	strPeriod		= mPref.getString ("TPX_PERIOD"			, "0");
	strLimite		= mPref.getString ("TPX_LIMITE"			, "0");
	strIcon			= mPref.getString("TPX_ICON"			, "0");
	// TPX_ICONSHOW is stored inverted: a stored false, or a missing key, gives bIconShow true. The
	// exit check inverts the stored value the same way before it compares.
	bIconShow		= !mPref.getBoolean("TPX_ICONSHOW"		, false);
	strRingtone 	= mPref.getString("TPFW_CONFIRMSOUND"	, getResources().getString(R.string.defaultsound));

	////////////////////////////////////////////////////////////////////////////
	//	Quick menu..
	////////////////////////////////////////////////////////////////////////////
	ImageButton setquick = (ImageButton)findViewById(R.id.setquick);
	// Opens the quick settings screen with no extras; onActivityResult takes no action for
	// REQ_TPXENVQUICK.
	setquick.setOnClickListener(new Button.OnClickListener()
	{
		public void onClick(View v)
		{
			mToast.cancel();

			newIntent = new Intent(TPXEnv.this, TPXEnvQuick.class);
            startActivityForResult(newIntent, REQ_TPXENVQUICK);
		}
	});
	
	////////////////////////////////////////////////////////////////////////////
	//	Detail menu..
	////////////////////////////////////////////////////////////////////////////
	ImageButton setdetail = (ImageButton)findViewById(R.id.setdetail);
	// Sends the current data and list to the detail screen. A RESULT_OK with a differing list
	// replaces mTPXCfg and restarts the loader in onActivityResult.
	setdetail.setOnClickListener(new Button.OnClickListener()
	{
		public void onClick(View v)
		{
			// The detail screen's list would replace mTPXCfg under the loader thread.
			if(!bKeyInput)
			{
				mToast.show();
				return;
			}
			mToast.cancel();

			newIntent = new Intent(TPXEnv.this, TPXEnvDetail.class);
			newIntent.putExtra("TPFW_DAT", mTPFWDat);
			newIntent.putExtra("TPX_CFG", mTPXCfg);

            startActivityForResult(newIntent, REQ_TPXENVDETAIL);
		}
	});
	
	////////////////////////////////////////////////////////////////////////////
	// TPFW..
	////////////////////////////////////////////////////////////////////////////
	ImageButton settpfw = (ImageButton)findViewById(R.id.settpfw);
	// Unlike the detail button, this one is not blocked while loading. The TPFW screen receives
	// mTPXCfg as it stands, and its result only affects mTPFWDat.
	settpfw.setOnClickListener(new Button.OnClickListener()
	{
		public void onClick(View v)
		{
			mToast.cancel();

			newIntent = new Intent(TPXEnv.this, TPFW.class);
			newIntent.putExtra("TPFW_DAT", mTPFWDat);
			newIntent.putExtra("TPX_CFG", mTPXCfg);

            startActivityForResult(newIntent, REQ_TPFW);
		}
	});
	
	////////////////////////////////////////////////////////////////////////
	//	Save and exit
	////////////////////////////////////////////////////////////////////////
	ImageButton setexit = (ImageButton)findViewById(R.id.setexit);
	// Save and exit. onKeyDown repeats this same logic for back and home, so a change to one path
	// must be mirrored in the other.
	setexit.setOnClickListener(new Button.OnClickListener()
	{
		public void onClick(View v)
		{
			// Leaving before the loader posts is refused, because the list is still being pruned
			// and saving it now would record a partly checked mTPXCfg and bitmask.
			if(!bKeyInput)
			{
				// Package list is still loading..
				mToast.show();
			}
			else
			{
				/////////////////////////////////////////////////////////////////
				// 1. 스위치 변경 없음..
				/////////////////////////////////////////////////////////////////
				if(bUse == mPref.getBoolean("TPX_USE", true))
				{
					/////////////////////////////////////////////////////////////////
					// 1-1. 설정이 변경된 경우..
					/////////////////////////////////////////////////////////////////
					if(bScreen	!= mPref.getBoolean("TPX_SCREEN"			, true)  ||
						!strMode.equals	   (mPref.getString ("TPX_MODE"			, "0"))  ||
						bTimer	!= mPref.getBoolean("TPX_TIMER"			, false) ||
						!strPeriod.equals  (mPref.getString ("TPX_PERIOD"	, "0"))  ||
						!strLimite.equals  (mPref.getString ("TPX_LIMITE"	, "0"))  ||
						!strIcon.equals	   (mPref.getString ("TPX_ICON"			, "0"))  ||
						bIconShow != !mPref.getBoolean("TPX_ICONSHOW"		, false) ||
						!strRingtone.equals(mPref.getString ("TPFW_CONFIRMSOUND", getResources().getString(R.string.defaultsound))))
					{
						////////////////////////////////////////////////////////////////////////////
						//	save requirement check..
						////////////////////////////////////////////////////////////////////////////
						if(bRequireSave)
						{
							// Settings changed and the list changed: touchpassx.cfg is rewritten
							// and TPX_CFG is set to TPX_ALL. The else branch writes the same keys
							// with TPX_CFG and leaves the file alone.
							saveTPXCfg(mTPXCfg);

							// One bit per list entry, 32 bits to each long. For a list of 35
							// entries, bits 0 to 31 of lCfgUse032 and bits 0 to 2 of lCfgUse064
							// are set, giving 4294967295 and 7, and the other two stay 0. Only the
							// entry count is encoded, not which entries they are.
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;

							for(int i=0; i<mTPXCfg.size(); i++)
							{
								// Index i goes to word i / 32 at bit i % 32, so the upper 32 bits
								// of each long stay clear; entries from index 128 on set no bit.
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							// bUse equals the stored TPX_USE in this branch, so TPX_LOCK records
							// the current switch: 1 when on, 0 when off.
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_ALL);
							mEdit.commit  ();
						}
						else
						{
							// Settings changed but the list did not: the bitmask and lock are
							// refreshed with TPX_CFG, and touchpassx.cfg is left as it is.
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;

							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_CFG);
							mEdit.commit  ();
						}
					}
					else
					{
						/////////////////////////////////////////////////////////////////
						// 1-2. 바뀌지 않음 --> state만 저장하면 된다.
						/////////////////////////////////////////////////////////////////
						if(bRequireSave)
						{
							/////////////////////////////////////////////////////////////////
							// 1-2) 1>1. 패키지의 변경이 발생한 경우... --> 재저장..
							/////////////////////////////////////////////////////////////////
							saveTPXCfg(mTPXCfg);
							
							// Settings unchanged but the list changed; the file is rewritten, and
							// the writes match the TPX_ALL branch above.
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;
							
							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_ALL);
							mEdit.commit  ();
						}
						else
						{
							/////////////////////////////////////////////////////////////////
							// 1-2) 1>2. 패키지의 변경이 발생하지 않은 경우...
							/////////////////////////////////////////////////////////////////
							if(TPX_LOCK != mPref.getInt("TPX_LOCK", TPX_LOCK_MAX))
							{
								long lCfgUse032 = 0;
								long lCfgUse064 = 0;
								long lCfgUse096 = 0;
								long lCfgUse128 = 0;
								
								for(int i=0; i<mTPXCfg.size(); i++)
								{
									if(i < 32)			lCfgUse032 |= 1L << i;
									else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
									else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
									else if(i < 128)lCfgUse128 |= 1L << (i - 96);
								}
	
								mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
								mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
								mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
								mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
								mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
								mEdit.putInt  ("TPX_CFG"			, TPX_CFG);
								mEdit.commit  ();
							}
						}
					}
				}
				else
				{
					//////////////////////////////////////////////////////////////////////////////////////////
					// 2. 스위치가 변경됨.. --> 서비스 시작/종료..
					//////////////////////////////////////////////////////////////////////////////////////////
					bUse = mPref.getBoolean("TPX_USE", true);

					// Turned on: the main service starts, plus the keeper service when
					// KEEPER_ENABLE is set, and then the list state is written as in case 1.
					if(bUse)
					{
	    				//////////////////////////////////////////////////////////////////////////////
	    				//	TPFW..
	    				//////////////////////////////////////////////////////////////////////////////
	    				startService(new Intent().setAction("com.brimevo.android.TPServices"));

	    				//////////////////////////////////////////////////////////////////////////////
	    				//	Screen keeper..
	    				//////////////////////////////////////////////////////////////////////////////
	    				if(mPref.getBoolean("KEEPER_ENABLE", false))
	    				{
	    					startService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
	    				}

						// Same split as case 1-1: TPX_ALL with a file rewrite when the list
						// changed, TPX_CFG otherwise. TPX_LOCK is 1 on both paths here because
						// bUse is true.
						if(bRequireSave)
						{
							/////////////////////////////////////////////////////////////////
							// 2>1. 패키지의 변경이 발생한 경우... --> 재저장..
							/////////////////////////////////////////////////////////////////
							saveTPXCfg(mTPXCfg);
							
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;
							
							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_ALL);
							mEdit.commit  ();
						}
						else
						{
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;
							
							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_CFG);
							mEdit.commit  ();
						}
					}
					else
					{
	    				//////////////////////////////////////////////////////////////////////////////
	    				// TPFW..
	    				//////////////////////////////////////////////////////////////////////////////
	    				stopService(new Intent().setAction("com.brimevo.android.TPServices"));

	    				//////////////////////////////////////////////////////////////////////////////
	    				// Screen keeper..
	    				//////////////////////////////////////////////////////////////////////////////
	    				if(mPref.getBoolean("KEEPER_ENABLE", false)) 
	    				{
	    					stopService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
	    				}

	    				////////////////////////////////////////////////////////////////////////////
	    				//	save requirement check..
	    				////////////////////////////////////////////////////////////////////////////
	    				if(bRequireSave)
	    				{
	    					// Turned off: the services stop and only the list file is rewritten
	    					// when needed. No TPX_CFGUSE, TPX_LOCK or TPX_CFG value is written on
	    					// this path.
	    					saveTPXCfg(mTPXCfg);
						}
	    			}
    			}
    			
	    		// Both objects are emptied only after all saving is done. The order matters
	    		// because mTPXCfg.size() feeds the bitmask and saveTPXCfg serializes the live
	    		// list.
	    		mTPFWDat.clear();
				mTPXCfg.clear();

				finish();
			}
        }
    });

	////////////////////////////////////////////////////////////////////////////
	//	Package list init..
	////////////////////////////////////////////////////////////////////////////
	mGridView = (GridView)findViewById(R.id.setgrd);
	// The adapter reads mTPXCfg, mDrawables and bKeyInput from this activity directly, so it
	// reports no cells until the loader posts.
	mPkgGridAdapter = new PkgGridAdapter(this, R.layout.tpxenvgrd);
	mGridView.setAdapter(mPkgGridAdapter);
	// A tap removes the tapped entry. The position comes from the adapter, which matches both
	// lists once loading is done.
	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View v, final int position, long id)
		{
			// Taps during loading only show the toast, which also keeps the two lists away from
			// the UI thread while the loader still removes entries and appends icons.
			if(!bKeyInput)
			{
				mToast.show();
			}
			else
			{
				///////////////////////////////////////////////////////////////////////////
				//	If you repeat it, we don't inform you once more.
				///////////////////////////////////////////////////////////////////////////
				if(!bRemoveQuestion)
				{
					///////////////////////////////////////////////////////////////////////////
					//	삭제 확인..
					///////////////////////////////////////////////////////////////////////////
					new AlertDialog.Builder(TPXEnv.this)
					.setTitle(getResources().getString(R.string.warning))
					.setMessage(getResources().getString(R.string.setenvpkgremove))
					.setPositiveButton(getResources().getString(R.string.ok) , new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Set before removing, so later taps skip this dialog. The final
							// position captured by the tap is used after the dialog closes.
							bRemoveQuestion = true;
							
			   		 		///////////////////////////////////////////////////////////////////////////
							//	Remove..
							///////////////////////////////////////////////////////////////////////////
					    	mDrawables.remove(position);
	
							///////////////////////////////////////////////////////////////////////////
							//	Package remove..
							///////////////////////////////////////////////////////////////////////////
				    		mTPXCfg.remove(position);
	
				    		// Marks the list for rewriting at exit; nothing is written to disk
				    		// here.
				    		bRequireSave = true;
			   		 		// Entries after the removed one shift down by one in both lists, and
			   		 		// the notify redraws the grid with the smaller count.
			   		 		mPkgGridAdapter.notifyDataSetChanged();	
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							/* User clicked Cancel */
						}
					})
					.show();					
				}
				else
				{
					///////////////////////////////////////////////////////////////////////////
					//	Remove..
					///////////////////////////////////////////////////////////////////////////
			    	mDrawables.remove(position);

					///////////////////////////////////////////////////////////////////////////
					//	Package remove..
					///////////////////////////////////////////////////////////////////////////
		    		mTPXCfg.remove(position);

		    		// Same removal as the dialog's OK path, without asking.
		    		bRequireSave = true;
			   		 mPkgGridAdapter.notifyDataSetChanged();
				}
			}
		}
	});
	
	// Created here, before the loader starts, because every path that shows or cancels it, the
	// handler included, runs after this point.
	mToast = Toast.makeText(TPXEnv.this, getResources().getString(R.string.apploading), Toast.LENGTH_LONG);

	// On a first run the toast is held back because the quick help screen opens over this one; the
	// REQ_TPXHELP result shows it later if loading is still going on.
	if(!mPref.getBoolean("TPX_FIRST", true))
	{
		mToast.show();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//	Package loading..
	//////////////////////////////////////////////////////////////////////////////
	final Thread loaderThread = new Thread(new Runnable()
	{
		// Package queries and the label and icon loads run here, off the main thread; the only
		// link back to the UI is the message at the end.
		public void run()
		{
			// TPX_SYSTEM chooses the source: every installed package when true, otherwise only
			// activities that appear in the launcher.
			if(mPref.getBoolean("TPX_SYSTEM", false))
			{
				//////////////////////////////////////////////////////////////////////////
				//	1. Get package list..
				//////////////////////////////////////////////////////////////////////////
				List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
			
				// j advances only on a match; unmatched entries are removed in place
				for(int j=0; j<mTPXCfg.size(); )
				{
					// bfound records whether entry j matched some package during this pass.
					boolean bfound = false;
									   
					for(int i=0; i<packs.size(); )
					{
					  PackageInfo p = packs.get(i);
					  // Packages with a null versionName are skipped and can never match an entry.
					  if(p.versionName == null)
					  {
					  	i++;
					    continue;
					  }
					    					 
					  // The match test is left to the entry's compare, given the package's label
					  // and name. The first package for which it returns true wins, and that
					  // package's icon is taken.
					  if(mTPXCfg.get(j).compare(p.applicationInfo.loadLabel(getPackageManager()).toString(), p.packageName))
					  {
						//////////////////////////////////////////////////////////////////////
						//	Package found on S/W Stack
						//////////////////////////////////////////////////////////////////////
						bfound = true;
						
						// Since j advances only here, j counts matched entries and equals the size
						// of mDrawables after the add, so each icon lands at the same index as its
						// entry.
						j++;									
						mDrawables.add(p.applicationInfo.loadIcon(getPackageManager()));
					  }
					  else
					  {
					  	i++;
					  }
	
					  // i was not advanced on a match, so without this break the next pass would
					  // test the same package against the next entry.
					  if(bfound)
					  {
					    break;
					  }
					}
	
					// Nothing found
					if(!bfound)
					{
					  // For entries A, B, C with B not installed: A matches, its icon is appended
					  // and j becomes 1; B matches nothing and is removed, so C moves to index 1
					  // while j stays 1; C matches and j becomes 2, which ends the loop with two
					  // entries and two icons.
					  mTPXCfg.remove(j);							
					  bRequireSave = true;
					}
				}
			  
				// Only the returned package list is cleared; mTPXCfg and mDrawables hold the
				// result.
				packs.clear();
			}
			else
			{
				///////////////////////////////////////////////////////////////////////////
				//	package List
				///////////////////////////////////////////////////////////////////////////
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Launcher query: one ResolveInfo per launchable activity, matched by the label
				// loaded from that ResolveInfo and by its activity's package name.
				List<ResolveInfo> packs = getPackageManager().queryIntentActivities(mainIntent, 0);
			    
				// j advances only on a match; unmatched entries are removed in place
				for(int j=0; j<mTPXCfg.size(); )
				{
					boolean bfound = false;
									   
					for(int i=0; i<packs.size(); i++)
					{
					  ResolveInfo p = packs.get(i);

					  if(mTPXCfg.get(j).compare(p.loadLabel(getPackageManager()).toString(), p.activityInfo.packageName))
					  {
					    bfound = true;
						j++;									
				    	mDrawables.add(p.loadIcon(getPackageManager()));
					    break;
					  }
					}
	
					// Nothing found
					if(bfound == false)
					{
					  // As in the other branch, a removal keeps j in place so the next entry is
					  // tested at the same index.
					  mTPXCfg.remove(j);							
					  bRequireSave = true;
					}
				}
			  
				packs.clear();
			}

			//////////////////////////////////////////////////////////////////////////////
			// Refresh the interface
			//////////////////////////////////////////////////////////////////////////////
			mHandler.sendEmptyMessage(0);
		}
	});

	// The adapter and the handler both exist by now, so the loader's final message can safely
	// notify the grid.
	loaderThread.start();

	//////////////////////////////////////////////////////////////////////////////
	// Help view..
	//////////////////////////////////////////////////////////////////////////////
	String urlHelp;
	
	// TPX_FIRST defaults to true, so a fresh install opens the quick help. The flag is cleared
	// only when that help returns RESULT_OK, so a cancelled help is shown again on the next start.
	if(mPref.getBoolean("TPX_FIRST", true))
	{
		// Asset pages come in English and Korean; the Korean one is chosen only when the default
		// locale's language is ko.
		urlHelp = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
		if (Locale.getDefault().getLanguage().equals("ko"))
		{
			urlHelp = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
		}

		newIntent = new Intent(TPXEnv.this, TPHelp.class);
		newIntent.putExtra("TPHELP", urlHelp);

		startActivityForResult(newIntent, REQ_TPXHELP);
	}
	else
	{
		// Not a first run: a pending update note is shown once.
		if(mPref.getBoolean("TPX_UPDATEPOPUP", false))
		{
			// The flag is committed false before the note opens, so the note's own REQ_TPXHELP
			// result does not open it again.
			mEdit.putBoolean("TPX_UPDATEPOPUP", false);
			mEdit.commit  ();

			urlHelp = "file:///android_asset/Pop-up Update note EVCV_eng.htm";
			if (Locale.getDefault().getLanguage().equals("ko"))
			{
				urlHelp = "file:///android_asset/Pop-up Update note EVCV_kor.htm";
			}

			newIntent = new Intent(TPXEnv.this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);

			startActivityForResult(newIntent, REQ_TPXHELP);
		}
	}
}

//#####################################################################
//## 
//## --> onDestroy
//## 
//#####################################################################
@Override
public void onDestroy()
{
	// isFinishing separates a real close from a destroy for a configuration change; only a real
	// close drops the icons and resets TPX_SETTING.
	super.onDestroy();

	//////////////////////////////////////////////////////////////////////////////
	// Finishing..
	//////////////////////////////////////////////////////////////////////////////
	if(isFinishing())
	{
		mDrawables.clear();
		
		//////////////////////////////////////////////////////////////////////////////
		//	Initializing..
		//////////////////////////////////////////////////////////////////////////////
		mEdit.putBoolean("TPX_SETTING", false);
		mEdit.commit();
	}
}

//#####################################################################
//## 
//## --> onActivityResult
//## 
//#####################################################################
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// Only three results are acted on here: the detail list, the TPFW data and the help pages.
	// Every other request code falls straight to break.
	switch (requestCode)
	{
	case REQ_TPXENVQUICK:
		break;
	case REQ_TPXENVDETAIL:
		if(resultCode != RESULT_CANCELED)
		{
            if(resultCode == RESULT_OK)
            {
            	// The detail screen's list; compare decides whether anything needs reloading.
            	mTMPCfg  = (TPXCfg)data.getSerializableExtra("TPX_CFG");
            	
        		// An equal list changes nothing, so bRequireSave keeps whatever value it had.
        		if(!mTPXCfg.compare(mTMPCfg))
    			{
					/////////////////////////////////////////////////////////////////
					// 초기화 진행..환경설정이 변경되었다..
					/////////////////////////////////////////////////////////////////
					mDrawables.clear();
					// The old list is emptied and then replaced. bKeyInput goes false so the grid
					// empties, and input stays blocked while mDrawables is rebuilt from zero.
					mTPXCfg.clear();

					mTPXCfg = mTMPCfg; 
					bRequireSave = true;
					bKeyInput = false;
					mPkgGridAdapter.notifyDataSetChanged();
					
					// Shown until the new loader posts; the handler cancels it.
					mToast.show();

					////////////////////////////////////////////////////////////////
					//	Package loading..
					////////////////////////////////////////////////////////////////
		        	final Thread loaderThread = new Thread(new Runnable()
		        	{
						public void run()
						{
							// Same matching pass as the loader in onCreate, now over the new list.
							// mDrawables was cleared above, so it refills from index 0.
							if(mPref.getBoolean("TPX_SYSTEM", false))
							{
								///////////////////////////////////////////////////////////////////////////
								//	package List
								///////////////////////////////////////////////////////////////////////////
								List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
							 
								// j advances only on a match; unmatched entries are removed in place
								for(int j=0; j<mTPXCfg.size(); )
								{
								boolean bfound = false;
								
								for(int i=0; i<packs.size(); )
								{
								  PackageInfo p = packs.get(i);
								  if(p.versionName == null)
									{
									  i++;
									continue;
								  }
								 
								  if(mTPXCfg.get(j).compare(p.applicationInfo.loadLabel(getPackageManager()).toString(), p.packageName))
								  {
									bfound = true;
									
										j++;									
										mDrawables.add(p.applicationInfo.loadIcon(getPackageManager()));
										break;
								  }
								  else
								  {
								  	i++;
								  }
								}
	
								// Nothing found
								if(bfound == false)
								{
								  // bRequireSave is already true from this result, so removals
								  // here need not set it again.
								  mTPXCfg.remove(j);							
								}
								}
							  
								packs.clear();
							}
							else
							{
								///////////////////////////////////////////////////////////////////////////
								//	package List
								///////////////////////////////////////////////////////////////////////////
								Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
								mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								List<ResolveInfo> packs = getPackageManager().queryIntentActivities(mainIntent, 0);
							 
								// j advances only on a match; unmatched entries are removed in place
								for(int j=0; j<mTPXCfg.size(); )
								{
									boolean bfound = false;
									
									for(int i=0; i<packs.size(); i++)
									{
									  ResolveInfo p = packs.get(i);
									  if(mTPXCfg.get(j).compare(p.loadLabel(getPackageManager()).toString(), p.activityInfo.packageName))
									  {
										bfound = true;
										
											j++;									
											mDrawables.add(p.loadIcon(getPackageManager()));
											break;
									  }
									}
	
									// Nothing found
									if(bfound == false)
									{
									  mTPXCfg.remove(j);							
									}
								  }
							  
								packs.clear();
							}
		
							//////////////////////////////////////////////////////////////////////////////
							// Refresh the interface
							//////////////////////////////////////////////////////////////////////////////
						  mHandler.sendEmptyMessage(0);
						}
		        	});
		
		        	loaderThread.start();					
    			}
            }
		}
		break;
	case REQ_TPXENVPKG:
		break;
	case REQ_TPXENVLAYOUT:
		break;
	case REQ_TPXENVTRANSIMG:
		break;
	case REQ_TPXQUICK:
		break;
	// TPFW data is saved as soon as it arrives, unlike the list, whose save waits for exit.
	case REQ_TPFW:
		if(resultCode != RESULT_CANCELED)
		{
            if(resultCode == RESULT_OK)
            {
        		mTMPDat  = (TPFWDat)data.getSerializableExtra("TPFW_DAT");
        		if(!mTPFWDat.compare(mTMPDat))
        		{
        			mTPFWDat.clear();
        			mTPFWDat = mTMPDat;
        			
        			// Writes touchpass.dat now, overwriting the previous copy.
        			saveTPFWDat(mTPFWDat);
        		}
            }
        }
		break;
	case REQ_TPFWIMG:
		break;
	case REQ_TPFWENV:
		break;
	case REQ_TPFWENVPASSWORD:
		break;
	case REQ_TPX:
		break;
	case REQ_TPXKEY:
		break;
	case REQ_TPXENV:
		break;
	// Result of a help page. RESULT_OK chains the update note when one is pending, then ends the
	// first run.
	case REQ_TPXHELP:
        if(resultCode != RESULT_CANCELED)
        {
            if(resultCode == RESULT_OK)
            {
				//////////////////////////////////////////////////////////////////////////////
				// Help view..
				//////////////////////////////////////////////////////////////////////////////
				String urlHelp;
				
				// Both checks run on each OK result. On a first run with a pending update, the
				// note opens now and TPX_FIRST is cleared in the same pass.
				if(mPref.getBoolean("TPX_UPDATEPOPUP", false))
				{
					mEdit.putBoolean("TPX_UPDATEPOPUP", false);
					mEdit.commit  ();

					urlHelp = "file:///android_asset/Pop-up Update note EVCV_eng.htm";
					if (Locale.getDefault().getLanguage().equals("ko"))
					{
						urlHelp = "file:///android_asset/Pop-up Update note EVCV_kor.htm";
					}

					newIntent = new Intent(TPXEnv.this, TPHelp.class);
					newIntent.putExtra("TPHELP", urlHelp);

					startActivityForResult(newIntent, REQ_TPXHELP);
				}

				if(mPref.getBoolean("TPX_FIRST", true))
				{
					mEdit.putBoolean("TPX_FIRST", false);
					mEdit.commit  ();
					
					// The loading toast held back in onCreate is shown now if the loader has not
					// posted yet.
					if(!bKeyInput)
					{
						mToast.show();
					}
				}
            }
        }
		break;
	}
}

//#####################################################################
//## 
//## --> onKeyDown
//## 
//#####################################################################
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	// Back and home run the same save and exit logic as the exit button. While loading, the key is
	// refused by returning false without passing it to super.onKeyDown.
	if (event.getAction() == KeyEvent.ACTION_DOWN)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			if(!bKeyInput)
			{
				// Package list is still loading..
				mToast.show();
				return false;
			}
			else
			{
				/////////////////////////////////////////////////////////////////
				// 1. 스위치 변경 없음..
				/////////////////////////////////////////////////////////////////
				if(bUse == mPref.getBoolean("TPX_USE", true))
				{
					/////////////////////////////////////////////////////////////////
					// 1-1. 설정이 변경된 경우..
					/////////////////////////////////////////////////////////////////
					if(bScreen	!= mPref.getBoolean("TPX_SCREEN"			, true)  ||
						!strMode.equals	   (mPref.getString ("TPX_MODE"			, "0"))  ||
						bTimer	!= mPref.getBoolean("TPX_TIMER"			, false) ||
						!strPeriod.equals  (mPref.getString ("TPX_PERIOD"	, "0"))  ||
						!strLimite.equals  (mPref.getString ("TPX_LIMITE"	, "0"))  ||
						!strIcon.equals	   (mPref.getString ("TPX_ICON"			, "0"))  ||
						bIconShow != !mPref.getBoolean("TPX_ICONSHOW"		, false) ||
						!strRingtone.equals(mPref.getString ("TPFW_CONFIRMSOUND", getResources().getString(R.string.defaultsound))))
					{
						////////////////////////////////////////////////////////////////////////////
						//	save requirement check..
						////////////////////////////////////////////////////////////////////////////
						if(bRequireSave)
						{
							saveTPXCfg(mTPXCfg);

							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;

							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_ALL);
							mEdit.commit  ();
						}
						else
						{
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;

							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_CFG);
							mEdit.commit  ();
						}
					}
					else
					{
						/////////////////////////////////////////////////////////////////
						// 1-2. 바뀌지 않음 --> state만 저장하면 된다.
						/////////////////////////////////////////////////////////////////
						if(bRequireSave)
						{
							/////////////////////////////////////////////////////////////////
							// 1-2) 1>1. 패키지의 변경이 발생한 경우... --> 재저장..
							/////////////////////////////////////////////////////////////////
							saveTPXCfg(mTPXCfg);
							
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;
							
							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_ALL);
							mEdit.commit  ();
						}
						else
						{
							/////////////////////////////////////////////////////////////////
							// 1-2) 1>2. 패키지의 변경이 발생하지 않은 경우...
							/////////////////////////////////////////////////////////////////
							if(TPX_LOCK != mPref.getInt("TPX_LOCK", TPX_LOCK_MAX))
							{
								long lCfgUse032 = 0;
								long lCfgUse064 = 0;
								long lCfgUse096 = 0;
								long lCfgUse128 = 0;
								
								for(int i=0; i<mTPXCfg.size(); i++)
								{
									if(i < 32)			lCfgUse032 |= 1L << i;
									else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
									else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
									else if(i < 128)lCfgUse128 |= 1L << (i - 96);
								}
	
								mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
								mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
								mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
								mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
								mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
								mEdit.putInt  ("TPX_CFG"			, TPX_CFG);
								mEdit.commit  ();
							}
						}
					}
				}
				else
				{
					//////////////////////////////////////////////////////////////////////////////////////////
					// 2. 스위치가 변경됨.. --> 서비스 시작/종료..
					//////////////////////////////////////////////////////////////////////////////////////////
					bUse = mPref.getBoolean("TPX_USE", true);

					if(bUse)
					{
	    				//////////////////////////////////////////////////////////////////////////////
	    				//	TPFW..
	    				//////////////////////////////////////////////////////////////////////////////
	    				startService(new Intent().setAction("com.brimevo.android.TPServices"));

	    				//////////////////////////////////////////////////////////////////////////////
	    				//	Screen keeper..
	    				//////////////////////////////////////////////////////////////////////////////
	    				if(mPref.getBoolean("KEEPER_ENABLE", false)) 
	    				{
	    					startService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
	    				}

						if(bRequireSave)
						{
							/////////////////////////////////////////////////////////////////
							// 2>1. 패키지의 변경이 발생한 경우... --> 재저장..
							/////////////////////////////////////////////////////////////////
							saveTPXCfg(mTPXCfg);
							
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;
							
							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_ALL);
							mEdit.commit  ();
						}
						else
						{
							long lCfgUse032 = 0;
							long lCfgUse064 = 0;
							long lCfgUse096 = 0;
							long lCfgUse128 = 0;
							
							for(int i=0; i<mTPXCfg.size(); i++)
							{
								if(i < 32)			lCfgUse032 |= 1L << i;
								else if(i < 64)	lCfgUse064 |= 1L << (i - 32);
								else if(i < 96)	lCfgUse096 |= 1L << (i - 64);
								else if(i < 128)lCfgUse128 |= 1L << (i - 96);
							}

							mEdit.putLong ("TPX_CFGUSE032"		, lCfgUse032);
							mEdit.putLong ("TPX_CFGUSE064"		, lCfgUse064);
							mEdit.putLong ("TPX_CFGUSE096"		, lCfgUse096);
							mEdit.putLong ("TPX_CFGUSE128"		, lCfgUse128);
							mEdit.putInt  ("TPX_LOCK"			, bUse?TPX_LOCK:TPX_LOCK_NOT);
							mEdit.putInt  ("TPX_CFG"			, TPX_CFG);
							mEdit.commit  ();
						}
					}
					else
					{
	    				//////////////////////////////////////////////////////////////////////////////
	    				// TPFW..
	    				//////////////////////////////////////////////////////////////////////////////
	    				stopService(new Intent().setAction("com.brimevo.android.TPServices"));

	    				//////////////////////////////////////////////////////////////////////////////
	    				// Screen keeper..
	    				//////////////////////////////////////////////////////////////////////////////
	    				if(mPref.getBoolean("KEEPER_ENABLE", false)) 
	    				{
	    					stopService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
	    				}

	    				////////////////////////////////////////////////////////////////////////////
	    				//	save requirement check..
	    				////////////////////////////////////////////////////////////////////////////
	    				if(bRequireSave)
	    				{
	    					saveTPXCfg(mTPXCfg);
	    				}
	    			}
    			}
    			
	    		mTPFWDat.clear();
				mTPXCfg.clear();

				finish();
			}
		}
	}

	// Reached for every other key, for any event that is not ACTION_DOWN, and for back and home
	// after finish has been called.
	return super.onKeyDown(keyCode, event);
}

//###########################################################
// Menu
//###########################################################
//#####################################################################
//## 
//## --> onCreateOptionsMenu
//## 
//#####################################################################
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	// Options come from the menu resource; onOptionsItemSelected maps their ids.
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.menu, menu);
	return true;
}

//#####################################################################
//## 
//## --> onOptionsItemSelected
//## 
//#####################################################################
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	String urlHelp;
	
	// Any visible loading toast is closed before another screen opens.
	mToast.cancel();

	switch (item.getItemId())
	{
		case R.id.error:
			// Opens a mail composer addressed to support, with the error string as the subject.
			newIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
	        newIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error));
			startActivity(newIntent);

			return true;
		case R.id.copylight:
			urlHelp = "file:///android_asset/CV version copyright_eng.htm";
			if (Locale.getDefault().getLanguage().equals("ko"))
			{
				urlHelp = "file:///android_asset/CV version copyright_kor.htm";
			}

			newIntent = new Intent(TPXEnv.this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);

			startActivity(newIntent);
			return true;
		case R.id.credit:
			urlHelp = "file:///android_asset/CVEV credit_eng.htm";
			if (Locale.getDefault().getLanguage().equals("ko"))
			{
				urlHelp = "file:///android_asset/CVEV credit_kor.htm";
			}

			newIntent = new Intent(TPXEnv.this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);

			startActivity(newIntent);
			return true;
		case R.id.buyguide:
			/////////////////////////////////////////////////////////////////////////////////////////////////
			// 배포처마다 방법이 다름..
			/////////////////////////////////////////////////////////////////////////////////////////////////
			int publish = mPref.getInt("TPX_PUBLISH", 1);
			// TPX_PUBLISH, default 1, picks how to reach the purchase page: 0, 3 and 4 do nothing,
			// 1 opens the store details page and 2 launches a specific store app. Any other value,
			// or a case 2 that cannot launch, falls through to the website case.
			if(publish == 0)
			{
				return true;
			}
			else if(publish == 1)
			{
				///////////////////////////////////////////////////////////////////////////
				//	Android Market
				///////////////////////////////////////////////////////////////////////////
				Uri uri = Uri.parse("market://details?id=com.brimevo.android.playtouch");
				// The store details URI is opened with ACTION_VIEW, leaving the system to pick an
				// app that handles it.
				newIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(newIntent);
				return true;
			}
			else if(publish == 2)
			{
				///////////////////////////////////////////////////////////////////////////
				//	T store..
				///////////////////////////////////////////////////////////////////////////
				PackageManager pm = this.getPackageManager();
				if(pm != null)
				{
					// getLaunchIntentForPackage returns null when that store app is not installed,
					// which sends control on to the website case.
					newIntent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
					if(newIntent != null)
					{
						newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The launch intent is retargeted to a fixed activity and action, with the
						// product path passed as bytes and the requester as a string.
						newIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
						newIntent.setAction("COLLAB_ACTION");
						newIntent.putExtra("com.skt.skaf.COL.URI", new String("PRODUCT_VIEW/PRODUCT_ID_PLACEHOLDER/0").getBytes());
						newIntent.putExtra("com.skt.skaf.COL.REQUESTER", "REQUESTER_ID_PLACEHOLDER" );	
						startActivity(newIntent);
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

			// Store not available --> falls through to the web page
		case R.id.website:
			// Shown for the website item and as the fallback from the buy guide.
			urlHelp = "file:///android_asset/CV Web CS_eng.htm";
			if (Locale.getDefault().getLanguage().equals("ko"))
			{
				urlHelp = "file:///android_asset/CV Web CS_kor.htm";
			}

			newIntent = new Intent(TPXEnv.this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);

			startActivity(newIntent);

			return true;
		case R.id.quickguide:
			urlHelp = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
			if (Locale.getDefault().getLanguage().equals("ko"))
			{
				urlHelp = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
			}

			newIntent = new Intent(TPXEnv.this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);

			startActivity(newIntent);
			return true;
		case R.id.help:
			urlHelp = "file:///android_asset/help_01_PTXhome.htm";
			if (Locale.getDefault().getLanguage().equals("ko"))
			{
				urlHelp = "file:///android_asset/help_01_PTXhome.htm";
			}

			newIntent = new Intent(TPXEnv.this, TPHelp.class);
			newIntent.putExtra("TPHELP", urlHelp);

			startActivity(newIntent);
			return true;
		// Unknown ids return false so the framework can handle them.
		default:
			return false;
	}
}

//#####################################################################
//## 
//## --> saveTPFWDat
//##
//##	--> Display touchpass setting file.
//## 
//#####################################################################
public int saveTPFWDat(TPFWDat dat)
{
	// Serializes dat into the private file touchpass.dat, replacing any earlier content, and
	// returns 0 on success or a negative code. A class in the graph that is not Serializable
	// raises NotSerializableException, an IOException, which gives -2.
	FileOutputStream		fos = null;
	ObjectOutputStream		oos = null;
	
	// 0: ok, -1: file not found, -2: io error, -3: close failed
	int 				nRet = -3;
	
	try
	{
		////////////////////////////////////////////////////////////////////////////
		//	Create pdb file
		////////////////////////////////////////////////////////////////////////////
		fos = openFileOutput("touchpass.dat", MODE_PRIVATE);
		oos = new ObjectOutputStream(fos);
		oos.writeObject(dat);

		// flush pushes buffered object data to the file before success is recorded.
		oos.flush();
		nRet = 0;
	}
	catch (FileNotFoundException e)
	{
		nRet = -1;
	}
	catch (IOException e)
	{
		nRet = -2;
    }
	finally
	{
		try
		{
			// Closing oos also closes fos, so the second close has nothing left to do.
			if(oos != null) oos.close();
			if(fos != null) fos.close();

		}
		catch (IOException e)
		{
			// A failed close returns -3 from finally, replacing any code set above, 0 included.
			return -3;
		}
    }

	return nRet;
}

//#####################################################################
//## 
//## --> saveTPXCfg
//##
//##	--> TPXCfg
//## 
//#####################################################################
public int saveTPXCfg(TPXCfg cfg)
{
	// Same pattern as saveTPFWDat, writing the list to touchpassx.cfg; this is the file that
	// bRequireSave controls.
	FileOutputStream		fos = null;
	ObjectOutputStream		oos = null;
	
	// 0: ok, -1: file not found, -2: io error, -3: close failed
	int 				nRet = -3;
	
	try
	{
		////////////////////////////////////////////////////////////////////////////
		//	Create pdb file
		////////////////////////////////////////////////////////////////////////////
		fos = openFileOutput("touchpassx.cfg", MODE_PRIVATE);
		oos = new ObjectOutputStream(fos);
		oos.writeObject(cfg);

		oos.flush();
		nRet = 0;
	}
	catch (FileNotFoundException e)
	{
		nRet = -1;
	}
	catch (IOException e)
	{
		nRet = -2;
    }
	finally
	{
		try
		{
			if(oos != null) oos.close();
			if(fos != null) fos.close();

		}
		catch (IOException e)
		{
			return -3;
		}
    }

	return nRet;
}

//##############################################################################
//## 
//## --> PkgGridAdapter: Package grid adapter..
//## 
//##############################################################################
public class PkgGridAdapter extends BaseAdapter {
	
	/**
	 * Inflater and layout id are fixed at construction and used for each new cell.
	 */
	private LayoutInflater	mInflater;
	private int nLayout;

	public PkgGridAdapter(Context context, int layout)
	{
	 	super();

		mInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		nLayout = layout;
	}
	
	public int getCount()
	{
		// The count follows mTPXCfg once it is loaded, so removals by the grid shrink the grid
		// after the next notify. While the loader still removes entries, the grid is empty.
		return bKeyInput ? mTPXCfg.get().size() : 0;
	}

	public Object getItem(int position)
	{
		// Returns the entry's app name at that position.
		return mTPXCfg.get(position).getAppName();
	}

	public long getItemId(int position)
	{
	    // The position serves as the id, so an id moves to another entry after a removal.
	    return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A recycled cell is reused as is. Both child views are reset below, so nothing from an
		// earlier position remains.
		if (convertView == null)
	    {
	     	convertView = mInflater.inflate(nLayout, parent, false);
        }

    	////////////////////////////////////////////////////////////////////////////
    	// Icon..
    	////////////////////////////////////////////////////////////////////////////
		ImageView image = (ImageView)convertView.findViewById(R.id.pkgicn);
	    // mDrawables is indexed only once bKeyInput is true; getCount has no entry before that.
	    image.setImageDrawable(bKeyInput?mDrawables.get(position):
	    			   		   getResources().getDrawable(R.drawable.icon));

    	////////////////////////////////////////////////////////////////////////////
    	// Application name..
    	////////////////////////////////////////////////////////////////////////////
		TextView  text  = (TextView)convertView.findViewById(R.id.pkgtxt);
        // The name comes from mTPXCfg at the same position as the icon, which relies on the two
        // lists staying aligned.
        text.setText(mTPXCfg.get(position).getAppName());

	    return convertView;
	}
}

}
