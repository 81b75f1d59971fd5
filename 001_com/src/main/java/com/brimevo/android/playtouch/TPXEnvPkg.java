/*
 * Lets the user choose which installed apps belong to a TPXCfg list that arrives in the launching
 * intent and is handed back as the result. onCreate reads preferences, shows a blocking progress
 * dialog and starts a worker thread that builds mLists from either every installed package or
 * every launcher activity, marking entries already in the config. The worker then sends message 0
 * to mHandler, which attaches the adapter, dismisses the dialog and unlocks the back key. Each
 * row's checkbox edits both its mLists entry and mTPXCfg, and the back key returns the edited
 * config with RESULT_OK.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TPXEnvPkg extends Activity {
	
	private TPXCfg mTPXCfg = new TPXCfg();		
	private ArrayList<TPPkg> mLists = new ArrayList<TPPkg>();
	/**
	 * Cap on selected apps, enforced only when nVersion is 2.
	 */
	private int nMaxAPPs = 5;
	private SharedPreferences mPref;    
	private SharedPreferences.Editor mEdit;
	private Intent retIntent, newIntent;
	private boolean bUse;
	private ListView mListView = null;
	private TPXEnvPkgList mTPXEnvPkgLst = null;
	private ProgressDialog mLoad;
	/**
	 * Stays false until mHandler has handled a message, so the back key cannot return a config
	 * before the list has loaded.
	 */
	private boolean bKeyInput = false;	
	private Toast mToast;
	/**
	 * Chooses the worker's source: all installed packages when true, launcher activities when
	 * false.
	 */
	private boolean bSystem = false;
	private int nVersion = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tpxenvpkg);
		retIntent = getIntent();
		// Replaces the default instance; this same object is edited by the checkboxes and put back
		// on retIntent in onKeyDown.
		mTPXCfg =(TPXCfg) retIntent.getSerializableExtra("TPX_CFG");
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
	    mEdit = mPref.edit();
	    bUse = mPref.getBoolean("TPX_USE", true);
	    bSystem = mPref.getBoolean("TPX_SYSTEM", false);
	    nVersion = mPref.getInt("TPX_VERSION", 3);
	    // Indeterminate and not cancelable, so it stays up until mHandler or onDestroy dismisses
	    // it.
	    mLoad = ProgressDialog.show(this, getResources().getString(R.string.information),
	    		getResources().getString(R.string.pkgloading), true, false);
		// Labels and icons are loaded off the UI thread; mLists is filled only here, and the
		// adapter is created after the message, so the UI does not read the list while it grows.
		Thread th = new Thread(new Runnable()
		{		
			public void run()
			{	
				if(bSystem)
				{
					List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);				
					TPPkg newPkg;
					PackageInfo pkg;
					// Counts this app's own package plus each config match; once it reaches
					// size+1, every entry is taken and the inner search is skipped. Example: with
					// 2 config entries, after the own package and two matches match is 3, so later
					// packages are added unchecked without comparing.
					int match = 0;
					
					// The index advances inside the body so that each continue still moves to the
					// next package.
					for(int nIndex = 0; nIndex < packs.size(); )
					{
						pkg = packs.get(nIndex++);
						// Packages with no versionName are left out of the list.
						if (pkg.versionName == null) 
						{
							continue;
						}
						
						// This app never appears in its own list.
						if(pkg.packageName.equals(getApplicationContext().getPackageName()))
						{
							match++;
							continue;
						}
										
						// Entries start unchecked; the first config entry whose compare accepts it
						// marks it used.
						newPkg = new TPPkg(pkg.applicationInfo.loadLabel(getPackageManager()).toString(), 
								pkg.packageName, pkg.applicationInfo.loadIcon(getPackageManager()), false);
						
						for(int nCfgIndex = 0; nCfgIndex < mTPXCfg.size(); nCfgIndex++)
						{
							if(match >= mTPXCfg.size() + 1)
								break;
							
							if(mTPXCfg.get(nCfgIndex).compare(newPkg))
							{
								newPkg.setUse(true);
								match++;
								break;
							}
						}
						mLists.add(newPkg);
					}
					packs.clear();
				}
				else
				{
					// The query yields one entry per launcher activity, so a package with several
					// launcher activities can appear more than once.
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			        List<ResolveInfo> packs = getPackageManager().queryIntentActivities(mainIntent, 0);				
					TPPkg newPkg;
					ResolveInfo pkg;
					int match = 0;
					
					for(int nIndex = 0; nIndex < packs.size(); )
					{
						pkg = packs.get(nIndex++);
						if(pkg.activityInfo.packageName.equals(getApplicationContext().getPackageName()))
						{
							match++;
							continue;
						}
										
						newPkg = new TPPkg(pkg.loadLabel(getPackageManager()).toString(), 
										pkg.activityInfo.packageName, 
										pkg.loadIcon(getPackageManager()), false);
						
						for(int nCfgIndex = 0; nCfgIndex < mTPXCfg.size(); nCfgIndex++)
						{
							if(match >= mTPXCfg.size() + 1)
								break;
							
							if(mTPXCfg.get(nCfgIndex).compare(newPkg))
							{
								newPkg.setUse(true);
								match++;
								break;
							}
						}
						mLists.add(newPkg);
					}
					packs.clear();
				}
				mHandler.sendEmptyMessage(0);
			}
		});
		th.start();	
		mToast = Toast.makeText(this, getResources().getString(R.string.pkgavailable), Toast.LENGTH_LONG);
	}
 
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The loading dialog goes with this window, even while the list is still loading.
		mLoad.dismiss();
		
		// The list is cleared only when the activity is really finishing.
		if (isFinishing()) 
		{
			mLists.clear();
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
    	// After loading, the edited config goes back on the launching intent as the result and the
    	// activity finishes. While loading, returning false skips super, so the key does not close
    	// the window.
    	if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) 
	    {
    		if(bKeyInput)
    		{
    			mToast.cancel();
    			retIntent.putExtra("TPX_CFG", mTPXCfg);
    			setResult(RESULT_OK, retIntent);
    			finish();
    		}
    		else
    		{
    			return false;
    		}
	    }
    	
    	return super.onKeyDown(keyCode, event);
    }
	
    /**
     * Created during construction on the UI thread, so handleMessage runs there and may touch
     * views. What 0 builds the list view and what 1 only refreshes it.
     */
    Handler mHandler = new Handler()
    {
		public void handleMessage(Message msg) 
		{			
			if (msg.what == 0)
			{
				mListView = (ListView)findViewById(R.id.pkglst);
				mTPXEnvPkgLst = new TPXEnvPkgList(TPXEnvPkg.this, R.layout.tpxenvpkglst);			
				mListView.setAdapter(mTPXEnvPkgLst);
				mLoad.dismiss();							
			}
			else if(msg.what == 1)
			{
				mTPXEnvPkgLst.notifyDataSetChanged();
			}
			bKeyInput = true;
		}	
    };

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch(item.getItemId()) 
	    {
	        case R.id.help:	
	        {
	        	String strUrl = "file:///android_asset/help_04_lockinglist.htm";
	        	
	        	if(Locale.getDefault().getLanguage().equals("ko")) 
	        		strUrl = "file:///android_asset/help_04_lockinglist.htm";
	        	
	        	newIntent = new Intent(this, TPHelp.class);
	        	newIntent.putExtra("TPHELP", strUrl);
	    		startActivity(newIntent);
	            return true;
	        }
	        case R.id.quickguide:
	        {
	        	String strUrl = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
	        	
	        	if(Locale.getDefault().getLanguage().equals("ko")) 
	        		strUrl = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
	        	
	        	newIntent = new Intent(this, TPHelp.class);
	        	newIntent.putExtra("TPHELP", strUrl);
	    		startActivity(newIntent);
	            return true;
	        }
	        case R.id.error:
	        {
	        	// Opens a mail app addressed to support with the error string as the subject.
	        	newIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"));
	        	newIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error));
	    		startActivity(newIntent);
	            return true;
	        }
	        case R.id.buyguide:
	        {
	        	// This local value reads TPX_PUBLISH, not TPX_VERSION as the field nVersion does.
	        	// Values 0, 3 and 4 do nothing. Value 2 opens the store app only when
	        	// it is installed; otherwise, and for any other value, control reaches the website
	        	// case.
	        	int nPublish = mPref.getInt("TPX_PUBLISH", 1);
	        	
	        	if(nPublish == 0)
	        	{
	        		return true;
	        	}
	        	else if(nPublish == 1) // google wold wide market
	        	{
	        		Uri uri = Uri.parse("market://details?id=com.brimevo.android.playtouch");
		        	newIntent = new Intent(Intent.ACTION_VIEW, uri);
		    		startActivity(newIntent);
		    		return true;
	        	}
	        	else if(nPublish == 2) // skt tstore
	        	{
	        		PackageManager pm = getPackageManager();
	        		
	        		if (pm != null) 
	        		{
	        			// Returns null when the store app is not installed, which leads on to the
	        			// website case.
	        			newIntent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");

	        			if (newIntent != null) 
	        			{
	        				newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        				newIntent.setClassName("com.skt.skaf.A000Z00040","com.skt.skaf.A000Z00040.A000Z00040");
	        				newIntent.setAction("COLLAB_ACTION");
	        				// The product URI is passed as bytes, not as a string.
	        				newIntent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
	        				newIntent.putExtra("com.skt.skaf.COL.REQUESTER", "YOUR_REQUESTER_ID");
	        				startActivity(newIntent);                
	        				return true;
	        			}
	        		}
	        	}
	        	else if(nPublish == 3)
	        	{
	        		return true;
	        	}
	        	else if(nPublish == 4)
	        	{
	        		return true;
	        	}
	        	// no store could be opened: fall through to the web support page
	        }
	        case R.id.website:
	        {
	        	String strUrl = "file:///android_asset/CV Web CS_eng.htm";
	        	
	        	if(Locale.getDefault().getLanguage().equals("ko")) 
	        		strUrl = "file:///android_asset/CV Web CS_kor.htm";
	        	
	        	newIntent = new Intent(this, TPHelp.class);
	        	newIntent.putExtra("TPHELP", strUrl);
	    		startActivity(newIntent);
	            return true;
	        }
	        case R.id.credit:
	        {
	        	String strUrl = "file:///android_asset/CVEV credit_eng.htm";
	        	
	        	if(Locale.getDefault().getLanguage().equals("ko")) 
	        		strUrl = "file:///android_asset/CVEV credit_kor.htm";
	        	
	        	newIntent = new Intent(this, TPHelp.class);
	        	newIntent.putExtra("TPHELP", strUrl);
	    		startActivity(newIntent);
	            return true;
	        }
	        case R.id.copylight:
	        {
	        	String strUrl = "file:///android_asset/CV version copyright_eng.htm";
	        	
	        	if(Locale.getDefault().getLanguage().equals("ko")) 
	        		strUrl = "file:///android_asset/CV version copyright_kor.htm";
	        	
	        	newIntent = new Intent(this, TPHelp.class);
	        	newIntent.putExtra("TPHELP", strUrl);
	    		startActivity(newIntent);
	            return true;
	        }
	        default:
	            return false;
	    }
	}
    
	/**
	 * Shows mLists rows directly from the outer activity; getItem gives the app name and the id is
	 * just the position.
	 */
	class TPXEnvPkgList extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private int nLayout;
		
		public TPXEnvPkgList(Context context, int nResource)
		{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			nLayout = nResource;
		}

		public int getCount() 
		{
			return mLists.size();
		}

		public String getItem(int nPosition) 
		{
			return mLists.get(nPosition).getAppName();
		}
		
		public long getItemId(int nPosition)
		{
			return nPosition;
		}

		public View getView(int nPosition, View convertView, ViewGroup vGroup) 
		{
			// Captured so the click listener acts on the row this view was bound for, since
			// recycled views get a new listener each bind.
			final int pos = nPosition;
			
			if (convertView == null) 
			{
				convertView = mInflater.inflate(nLayout, vGroup, false);
			}
			
			ImageView image = (ImageView)convertView.findViewById(R.id.pkgimg);
			// Falls back to the app's own icon when the entry has none.
			image.setImageDrawable(mLists.get(nPosition).getIcon() == null ? 
									getResources().getDrawable(R.drawable.icon) :
									mLists.get(nPosition).getIcon());
			
			TextView text = (TextView)convertView.findViewById(R.id.pkgtxt);
			text.setText(mLists.get(nPosition).getAppName());
				
			final CheckBox chkbox = (CheckBox)convertView.findViewById(R.id.pkgchk);
			chkbox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					// Unchecking removes the first config entry with the same app and package
					// name, then clears the flag and syncs the box.
					if(mLists.get(pos).getUse())
					{
						for(int n = 0; n < mTPXCfg.size(); n++)
						{	
							if (mTPXCfg.get(n).compare(mLists.get(pos).getAppName(), 
													  mLists.get(pos).getPkgName()))
							{
								mTPXCfg.remove(n);
								break;
							}					
						}
						mLists.get(pos).setUse(false);
				    	chkbox.setChecked(mLists.get(pos).getUse());
					}
					else
					{
						// A click has already ticked the box, so only the rejected case must
						// untick it. Example: in version 2 with 5 apps chosen, a sixth click
						// unticks the box and shows the limit toast.
						if(nVersion == 2 && 
						   mTPXCfg.size() >= nMaxAPPs)
						{
							chkbox.setChecked(false);
							mToast.show();
						}
						else
						{
							// The config gets a new name-and-package TPPkg rather than the list
							// entry with its icon.
							mTPXCfg.add(new TPPkg(mLists.get(pos).getAppName(), 
					   					  mLists.get(pos).getPkgName()));
					   		mLists.get(pos).setUse(true);
						}					
					}
				}		
			});
			// Restores the stored state on reused views; setChecked does not fire the click
			// listener.
			chkbox.setChecked(mLists.get(nPosition).getUse());			
			return convertView;
		}	
	}	
}
