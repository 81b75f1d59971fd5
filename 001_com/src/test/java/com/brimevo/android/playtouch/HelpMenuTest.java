/*
 * Checks the options menu shared by the settings screens. Each screen in SCREENS is started with
 * both extras, its menu is inflated into a PopupMenu's Menu, and items are selected to see which
 * activity each one starts. Help items must open TPHelp on an asset page that exists, the buy item
 * depends on TPX_PUBLISH, and the error item starts a mail. Preferences carry over between screens
 * within a test, so any key a check changes is set back.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.TestSupport.app;
import static com.brimevo.android.playtouch.TestSupport.parcel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpMenuTest
{
	private static final String ASSET = "file:///android_asset/";
	/**
	 * Each row pairs a screen class with the page its own Help item must open.
	 */
	private static final Object[][] SCREENS = {
		{ TPXEnv.class, "help_01_PTXhome.htm" },
		{ TPXQuick.class, "help_02-1_qSetting_shotcut.htm" },
		{ TPXEnvQuick.class, "help_02_qSetting.htm" },
		{ TPXEnvDetail.class, "help_03_advSetting.htm" },
		{ TPXEnvPkg.class, "help_04_lockinglist.htm" },
		{ TPXEnvDetailObject.class, "help_03-1advSetting_object.htm" },
		{ TPXEnvDetailEmergency.class, "help_03-2advSetting_emergency.htm" },
		{ TPFWEnv.class, "help_08_fwSetting.htm" } };
	private final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(app());
	private Menu mMenu;

	/** A settings screen started with the extras its caller hands on; its menu is inflated. */
	private Activity screen(Object[] row)
	{
		// TPX_ALERTTITLE: a sound already chosen (the host has no default ringtone to name)
		mPref.edit().putBoolean("TPX_FIRST", false).putString("TPX_ALERTTITLE", "Beep").commit();
		// Every screen gets both TPFW_DAT and TPX_CFG, so one builder serves the whole table.
		Intent intent = new Intent().putExtra("TPFW_DAT", new TPFWDat()).putExtra("TPX_CFG", new TPXCfg());
		@SuppressWarnings("unchecked")
		Activity a = Robolectric.buildActivity((Class<Activity>) row[0], intent).setup().get();
		// The PopupMenu serves only to supply an empty Menu for onCreateOptionsMenu.
		mMenu = new PopupMenu(a, new View(a)).getMenu();
		assertTrue(a.onCreateOptionsMenu(mMenu));
		// Activities started during setup are dropped, so the next started activity is the one a
		// click opens.
		shadowOf(app()).clearNextStartedActivities();
		return a;
	}

	private Intent click(Activity a, int item)
	{
		assertTrue(a.onOptionsItemSelected(mMenu.findItem(item)));
		// Null when the click started no activity.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The asset page that the item opens in TPHelp; the page must exist. */
	private String page(Activity a, int item) throws Exception
	{
		Intent intent = click(a, item);
		assertEquals(new ComponentName(a, TPHelp.class), intent.getComponent());
		String page = intent.getStringExtra("TPHELP").substring(ASSET.length());
		// open throws when the asset is missing, which fails the check.
		app().getAssets().open(page).close();
		return page;
	}

	@Test
	public void helpShowsTheGivenPageAndReturnsOnBack()
	{
		Activity quick = screen(SCREENS[2]);
		TPHelp help = Robolectric.buildActivity(TPHelp.class, parcel(click(quick, R.id.quickguide))).setup().get();
		// With no locale qualifier, the English quick guide is loaded.
		assertEquals(ASSET + "help_00_PTX quick_cv_eng.htm", shadowOf((WebView) help.findViewById(R.id.tphelp)).getLastLoadedUrl());
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
		assertTrue(help.isFinishing());
	}

	@Test
	@Config(qualifiers = "ko")
	public void eachScreenOpensItsOwnHelpAndTheKoreanPages() throws Exception
	{
		for (Object[] row : SCREENS) {
			Activity a = screen(row);
			assertEquals(row[1], page(a, R.id.help));
			assertEquals("help_00_PTX quick_cv_kor.htm", page(a, R.id.quickguide));
			assertEquals("CV Web CS_kor.htm", page(a, R.id.website));
			assertEquals("CVEV credit_kor.htm", page(a, R.id.credit));
			assertEquals("CV version copyright_kor.htm", page(a, R.id.copylight));
		}
	}

	@Test
	public void eachScreenOpensTheMarketPageAndMail() throws Exception
	{
		for (Object[] row : SCREENS) {
			Activity a = screen(row);
			Intent market = click(a, R.id.buyguide);
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=com.brimevo.android.playtouch", market.getDataString());
			// a store app that is not installed: the web support page instead; no store: nothing
			mPref.edit().putInt("TPX_PUBLISH", 2).commit();
			assertEquals("CV Web CS_eng.htm", page(a, R.id.buyguide));
			mPref.edit().putInt("TPX_PUBLISH", 0).commit();
			assertNull(click(a, R.id.buyguide));
			// Removing the key restores the market intent for the next screen in the loop.
			mPref.edit().remove("TPX_PUBLISH").commit();

			Intent mail = click(a, R.id.error);
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto", mail.getData().getScheme());
			// Only the presence of an address is checked, not its value.
			assertNotNull(mail.getData().getSchemeSpecificPart());
			assertEquals(app().getString(R.string.error), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}
}
