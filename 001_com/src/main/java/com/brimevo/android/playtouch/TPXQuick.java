/*
 * A preference screen for quick settings: it takes a TPFWDat and a TPXCfg from the launching
 * intent and shows the default SharedPreferences through R.xml.tpxquick. Entry values are
 * snapshotted in onCreate, and the period and lock-mode titles are kept in step with the current
 * choice. On Back or Home, onKeyDown compares the stored values with that snapshot. It may start
 * or stop the services, writes a per-entry bitmask and lock flags, clears TPX_SETTING and
 * finishes. Tapping TPX_ENV hands both objects to TPXEnv instead, and the options menu opens local
 * asset pages through TPHelp.
 */
package com.brimevo.android.playtouch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class TPXQuick extends PreferenceActivity {
	/**
	 * Values for the TPX_CFG preference; onKeyDown only ever writes TPX_CFG (1).
	 */
	private static final int TPX_CFG_NOT = 0;
	private static final int TPX_CFG = 1;
	private static final int TPX_PKG = 2;
	private static final int TPX_ALL = 4;
	private static final int TPX_CFG_MAX = 8;
	/**
	 * Values for the TPX_LOCK preference; TPX_LOCK_MAX is the default read in onKeyDown, so a
	 * missing key never equals TPX_LOCK and forces a rewrite.
	 */
	private static final int TPX_LOCK_NOT = 0;
	private static final int TPX_LOCK = 1;
	private static final int TPX_LOCK_MAX = 2;
	/**
	 * Both are replaced in onCreate by the intent extras, passed on to TPXEnv, and cleared when
	 * leaving through onKeyDown.
	 */
	private TPFWDat mTPFWDat = new TPFWDat();
	private TPXCfg mTPXCfg = new TPXCfg();
	/**
	 * Snapshot of the stored values taken in onCreate; the defaults match the ones used when
	 * reading, so onKeyDown sees a change only when the stored value really differs.
	 */
	private boolean bUse = true;
	private boolean bScreen = true;
	private String strMode = "0";
	private String strPeriod = "0";
	private String strLimite = "0";

	private Intent newIntent;
	private Intent retIntent;

	/**
	 * One editor shared by the listeners and onKeyDown; each batch of puts is committed at once.
	 */
	SharedPreferences.Editor mEdit;
	SharedPreferences mTpxquick;

	ListPreference mTpxquick_period;
	ListPreference mTpxquick_lockmode;
	ListPreference mTpxquick_limite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tpxquick);

		retIntent = getIntent();
		// Casts the serialized extras back; TPXEnv receives them under the same two keys.
		mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");
		mTPXCfg = (TPXCfg)retIntent.getSerializableExtra("TPX_CFG");
		
		mTpxquick = PreferenceManager.getDefaultSharedPreferences(this);
		mEdit = mTpxquick.edit();

		bUse = mTpxquick.getBoolean("TPX_USE", true);
		bScreen = mTpxquick.getBoolean("TPX_SCREEN", true);
		strMode = mTpxquick.getString("TPX_MODE", "0");
		strPeriod = mTpxquick.getString("TPX_PERIOD", "0");
		strLimite = mTpxquick.getString("TPX_LIMITE", "0");

		mTpxquick_period = (ListPreference) findPreference("TPX_PERIOD");
		mTpxquick_period.setTitle(getResources().getText(R.string.period) + " : " + this.getPeriod(strPeriod));

		// The period list can only be changed while TPX_USE is on; onPreferenceTreeClick keeps
		// this in step when TPX_USE is toggled.
		if (bUse == false) {
			mTpxquick_period.setEnabled(false);
		} else {
			mTpxquick_period.setEnabled(true);
		}

		mTpxquick_period.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// TPX_TIMER is derived from the new period: "0" gives false, any other value such
				// as "15000" gives true. Returning true lets the list save the new value under
				// TPX_PERIOD.
				mEdit.putBoolean("TPX_TIMER", ((String) newValue).equals("0") ? false : true);
				mEdit.commit();
				mTpxquick_period.setTitle(getResources().getText(R.string.period)
						+ " : " + TPXQuick.this.getPeriod((String) newValue));
				return true;
			}
		});

		mTpxquick_lockmode = (ListPreference) findPreference("TPX_MODE");
		// The stored mode string is used as an index into R.array.lockmode, so "2" shows the third
		// label; a non-numeric value would throw NumberFormatException here.
		mTpxquick_lockmode.setTitle(getResources().getText(R.string.lockmode)
				+ " : " + this.getLockMode(Integer.parseInt(strMode)));
		
		mTpxquick_lockmode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mTpxquick_lockmode.setTitle(getResources().getText(R.string.lockmode)
						 + " : " + TPXQuick.this.getLockMode(Integer.parseInt((String) newValue)));
				return true;
			}
		});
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
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Re-reads TPX_USE from preferences rather than from bUse, which still holds the onCreate
		// snapshot.
		if (preference.equals(findPreference("TPX_USE"))) {
			mTpxquick_period.setEnabled(mTpxquick.getBoolean("TPX_USE", true));
		} else {
			if (preference.equals(findPreference("TPX_ENV"))) {
				newIntent = new Intent(this, TPXEnv.class);
				newIntent.putExtra("TPFW_DAT", mTPFWDat);
				newIntent.putExtra("TPX_CFG", mTPXCfg);
				startActivity(newIntent);
				// Finishing here skips onKeyDown's exit handling, so no service start or stop and
				// no mask write happen on this path.
				finish();
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down action of Back or Home triggers the exit handling. At most one of the
		// three branches below runs, checked in order.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {

				// First branch: TPX_USE differs from the snapshot, so the services are started or
				// stopped to match. The keeper service is touched only when KEEPER_ENABLE is set.
				if (bUse != mTpxquick.getBoolean("TPX_USE", true)) {
					bUse = mTpxquick.getBoolean("TPX_USE", true);
					if (bUse == true) {
						startService(new Intent().setAction("com.brimevo.android.TPServices"));
						if (mTpxquick.getBoolean("KEEPER_ENABLE", false)) {
							startService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
						}
					} else {
						stopService(new Intent().setAction("com.brimevo.android.TPServices"));
						if (mTpxquick.getBoolean("KEEPER_ENABLE", false)) {
							stopService(new Intent().setAction("com.brimevo.android.PTXKeeper"));
						}
					}
					// Builds a 128-bit mask over four longs with one bit per TPXCfg entry. For
					// size 40, lCfgUse032 gets bits 0–31 and lCfgUse064 gets bits 0–7 (0xFF).
					// Indexes from 128 up set no bit.
					long lCfgUse032 = 0x00000000;
					long lCfgUse064 = 0x00000000;
					long lCfgUse096 = 0x00000000;
					long lCfgUse128 = 0x00000000;
					for (int i = 0; i < mTPXCfg.size(); i++) {
						if (i < 32) {
							lCfgUse032 |= (1L << i);
						} else if (i < 64) {
							lCfgUse064 |= (1L << (i-32));
						} else if (i < 96) {
							lCfgUse096 |= (1L << (i-64));
						} else if (i < 128) {
							lCfgUse128 |= (1L << (i-96));
						}
					}
					mEdit.putLong("TPX_CFGUSE032", lCfgUse032);
					mEdit.putLong("TPX_CFGUSE064", lCfgUse064);
					mEdit.putLong("TPX_CFGUSE096", lCfgUse096);
					mEdit.putLong("TPX_CFGUSE128", lCfgUse128);
					// TPX_LOCK records whether use is on (1) or off (0), and TPX_CFG is always set
					// to 1.
					mEdit.putInt("TPX_LOCK", bUse ? TPX_LOCK : TPX_LOCK_NOT);
					mEdit.putInt("TPX_CFG", TPX_CFG);
					mEdit.commit();
				} else if ((bScreen != mTpxquick.getBoolean("TPX_SCREEN", true))
						|| (!strMode.equals(mTpxquick.getString("TPX_MODE", "0")))
						|| (!strPeriod.equals(mTpxquick.getString("TPX_PERIOD", "0")))
						|| (!strLimite.equals(mTpxquick.getString("TPX_LIMITE", "0")))) {
					// Second branch: use is unchanged but the screen, mode, period or limit
					// differs from the snapshot. The same mask and flags are written without
					// touching the services.
					long lCfgUse032 = 0x00000000;
					long lCfgUse064 = 0x00000000;
					long lCfgUse096 = 0x00000000;
					long lCfgUse128 = 0x00000000;
					for (int i = 0; i < mTPXCfg.size(); i++) {
						if (i < 32) {
							lCfgUse032 |= (1L << i);
						} else if (i < 64) {
							lCfgUse064 |= (1L << (i-32));
						} else if (i < 96) {
							lCfgUse096 |= (1L << (i-64));
						} else if (i < 128) {
							lCfgUse128 |= (1L << (i-96));
						}
					}
					mEdit.putLong("TPX_CFGUSE032", lCfgUse032);
					mEdit.putLong("TPX_CFGUSE064", lCfgUse064);
					mEdit.putLong("TPX_CFGUSE096", lCfgUse096);
					mEdit.putLong("TPX_CFGUSE128", lCfgUse128);
					mEdit.putInt("TPX_LOCK", bUse ? TPX_LOCK : TPX_LOCK_NOT);
					mEdit.putInt("TPX_CFG", TPX_CFG);
					mEdit.commit();
				} else if (TPX_LOCK != mTpxquick.getInt("TPX_LOCK", TPX_LOCK_MAX)) {
					// Third branch: nothing changed, but the stored TPX_LOCK is not 1. For example
					// it is absent (read as 2) or 0 after use was turned off.
					long lCfgUse032 = 0x00000000;
					long lCfgUse064 = 0x00000000;
					long lCfgUse096 = 0x00000000;
					long lCfgUse128 = 0x00000000;
					for (int i = 0; i < mTPXCfg.size(); i++) {
						if (i < 32) {
							lCfgUse032 |= (1L << i);
						} else if (i < 64) {
							lCfgUse064 |= (1L << (i-32));
						} else if (i < 96) {
							lCfgUse096 |= (1L << (i-64));
						} else if (i < 128) {
							lCfgUse128 |= (1L << (i-96));
						}
					}
					mEdit.putLong("TPX_CFGUSE032", lCfgUse032);
					mEdit.putLong("TPX_CFGUSE064", lCfgUse064);
					mEdit.putLong("TPX_CFGUSE096", lCfgUse096);
					mEdit.putLong("TPX_CFGUSE128", lCfgUse128);
					mEdit.putInt("TPX_LOCK", bUse ? TPX_LOCK : TPX_LOCK_NOT);
					mEdit.putInt("TPX_CFG", TPX_CFG);
					mEdit.commit();
				}

				// Runs on every Back or Home exit, whichever branch ran, before the shared objects
				// are emptied and the screen closes.
				mEdit.putBoolean("TPX_SETTING", false);
				mEdit.commit();
				mTPFWDat.clear();
				mTPXCfg.clear();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.help: {
				// The same page is chosen for every locale.
				String strUrl = "file:///android_asset/help_02-1_qSetting_shotcut.htm";
				if (Locale.getDefault().getLanguage().equals("ko")) {
					strUrl = "file:///android_asset/help_02-1_qSetting_shotcut.htm";
				}
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", strUrl);
				startActivity(newIntent);
				return true;
			}
			case R.id.quickguide: {
				// From here on, a default language of "ko" picks the Korean asset page; any other
				// language picks the English one.
				String strUrl = "file:///android_asset/help_00_PTX quick_cv_eng.htm";
				if (Locale.getDefault().getLanguage().equals("ko")) {
					strUrl = "file:///android_asset/help_00_PTX quick_cv_kor.htm";
				}
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", strUrl);
				startActivity(newIntent);
				return true;
			}
			case R.id.error: {
				// Opens a mail composer with the subject taken from R.string.error.
				newIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
				newIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error));
				startActivity(newIntent);
				return true;
			}
			case R.id.buyguide: {
				// TPX_PUBLISH selects the store action and defaults to 1. For 0, 3 or 4 nothing
				// opens; 1 opens the market details page for this package.
				int iPublish = mTpxquick.getInt("TPX_PUBLISH", 1);
				if (iPublish == 0) {
					return true;
				} else if (iPublish == 1) {
					// android market
					Uri uri = Uri.parse("market://details?id=com.brimevo.android.playtouch");
					newIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(newIntent);
					return true;
				} else if (iPublish == 2) {
					// tstore
					PackageManager pm = this.getPackageManager();
					if (pm != null) {
						// For 2, the launcher intent of a separate store package is reused with
						// its own action and extras. If the package manager or that intent is
						// null, control falls through to the website case.
						newIntent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
						if (newIntent != null) {
							newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							newIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
							newIntent.setAction("COLLAB_ACTION");
							newIntent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
							newIntent.putExtra("com.skt.skaf.COL.REQUESTER", "YOUR_REQUESTER_ID");
							startActivity(newIntent);
							return true;
						}
					}
				} else if (iPublish == 3) {
					return true;
				} else if (iPublish == 4) {
					return true;
				}
				// otherwise fall through to the web support page
			}
			case R.id.website: {
				String strUrl = "file:///android_asset/CV Web CS_eng.htm";
				if (Locale.getDefault().getLanguage().equals("ko")) {
					strUrl = "file:///android_asset/CV Web CS_kor.htm";
				}
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", strUrl);
				startActivity(newIntent);
				return true;
			}
			case R.id.credit: {
				String strUrl = "file:///android_asset/CVEV credit_eng.htm";
				if (Locale.getDefault().getLanguage().equals("ko")) {
					strUrl = "file:///android_asset/CVEV credit_kor.htm";
				}
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", strUrl);
				startActivity(newIntent);
				return true;
			}
			case R.id.copylight: {
				String strUrl = "file:///android_asset/CV version copyright_eng.htm";
				if (Locale.getDefault().getLanguage().equals("ko")) {
					strUrl = "file:///android_asset/CV version copyright_kor.htm";
				}
				newIntent = new Intent(this, TPHelp.class);
				newIntent.putExtra("TPHELP", strUrl);
				startActivity(newIntent);
				return true;
			}
			default: {
				// nothing to do
				return false;
			}
		}
	}

	/**
	 * Maps a stored period value to its label by position, for example "60000" to lstPeriod[4].
	 * Unknown values map to lstPeriod[0], so R.array.period needs at least eight entries.
	 */
	public String getPeriod(String period) {
		String[] lstPeriod = getResources().getStringArray(R.array.period);
		return period.equals("0") ? lstPeriod[0] :
				period.equals("300") ? lstPeriod[1] :
				period.equals("15000") ? lstPeriod[2] :
				period.equals("30000") ? lstPeriod[3] :
				period.equals("60000") ? lstPeriod[4] :
				period.equals("120000") ? lstPeriod[5] :
				period.equals("300000") ? lstPeriod[6] :
				period.equals("600000") ? lstPeriod[7] : lstPeriod[0];
	}

	/**
	 * Same mapping for limit values: "-1" maps to lstLimite[6] and unknown values to lstLimite[0].
	 */
	public String getLimite(String limite) {
		String[] lstLimite = getResources().getStringArray(R.array.limite);
		return limite.equals("0") ? lstLimite[0] :
				limite.equals("300000") ? lstLimite[1] :
				limite.equals("600000") ? lstLimite[2] :
				limite.equals("1800000") ? lstLimite[3] :
				limite.equals("3600000") ? lstLimite[4] :
				limite.equals("7200000") ? lstLimite[5] :
				limite.equals("-1") ? lstLimite[6] : lstLimite[0];
	}

	/**
	 * The mode is used directly as an index, so a value outside R.array.lockmode throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getLockMode(int iMode) {
		String[] lstLockMode = getResources().getStringArray(R.array.lockmode);
		return lstLockMode[iMode];
	}

	/**
	 * Serializes tpxcfg into the app-private file touchpassx.cfg, replacing any earlier content.
	 * It returns 0 on success, -1 if the file cannot be opened, -2 if writing fails and -3 if
	 * closing fails.
	 */
	public int saveTPXCfg(TPXCfg tpxcfg) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = openFileOutput("touchpassx.cfg", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(tpxcfg);
			oos.flush();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			return -2;
		} finally {
			try {
				// Closing the object stream first flushes any buffered data before the file stream
				// is closed.
				if (oos != null) { oos.close(); }
				if (fos != null) { fos.close(); }
			} catch (IOException e) {
				// a failed close overrides any other result
				return -3;
			}
		}
		return 0;
	}
}
