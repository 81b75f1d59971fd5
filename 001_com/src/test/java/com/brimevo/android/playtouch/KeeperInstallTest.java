/*
 * Checks the keeper install screen TPXEnvQuickKeeper as opened from TPXEnvQuick's TPX_KEEPER
 * entry. The shadow package manager plays the phone: the tests install or remove the keeper
 * package in it and then deliver installer or uninstaller results. After each step they check the
 * KEEPER_INSTALL and KEEPER_ENABLE preferences, which of the two buttons is enabled and the
 * entry's title. The bundled apk holds keeper version 2, so version 1 on the phone counts as
 * outdated.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.TestSupport.app;
import static com.brimevo.android.playtouch.TestSupport.parcel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class KeeperInstallTest
{
	private static final String KEEPER = "com.brimevo.android.ptxkeeper";
	private final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(app());

	private static String title(TPXEnvQuick quick)
	{
		return quick.findPreference("TPX_KEEPER").getTitle().toString();
	}

	private void assertState(TPXEnvQuickKeeper keeper, boolean installed)
	{
		// Both flags follow the installed state, the install button is enabled only when nothing
		// is installed, and the uninstall button only when something is.
		assertEquals(installed, mPref.getBoolean("KEEPER_INSTALL", false));
		assertEquals(installed, mPref.getBoolean("KEEPER_ENABLE", false));
		assertEquals(!installed, keeper.btnInstall.isEnabled());
		assertEquals(installed, keeper.btnUninstall.isEnabled());
	}

	/** A keeper of that version installed on the phone. */
	private static void install(int versionCode)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = KEEPER;
		info.versionCode = versionCode;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** TPXEnvQuick's keeper entry opens the keeper screen, as the app does. */
	private static TPXEnvQuickKeeper openKeeper(TPXEnvQuick quick)
	{
		quick.findPreference("TPX_KEEPER").performClick(quick.getPreferenceScreen());
		// The keeper screen is opened for a result, so the entry's intent is taken from the
		// started-for-result queue.
		Intent intent = shadowOf(quick).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(TPXEnvQuickKeeper.class, parcel(intent)).setup().get();
	}

	@Test
	public void installsTheBundledKeeperAndStartsIt() throws Exception
	{
		TPXEnvQuick quick = Robolectric.setupActivity(TPXEnvQuick.class);
		assertEquals(app().getString(R.string.keeperinstall), title(quick));
		TPXEnvQuickKeeper keeper = openKeeper(quick);
		assertState(keeper, false);

		keeper.btnInstall.performClick();
		Intent view = shadowOf(keeper).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The apk written to app files must hold the keeper package at version 2.
		File apk = keeper.getFileStreamPath("PTXKeeper.apk");
		assertEquals(Uri.fromFile(apk), view.getData());
		PackageInfo info = app().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		assertEquals(KEEPER, info.packageName);
		assertEquals(2, info.versionCode);
		// The package is installed in the shadow manager before RESULT_OK arrives, as the system
		// installer would have done.
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(keeper).receiveResult(view, Activity.RESULT_OK, null);
		assertState(keeper, true);
		// A successful install starts the keeper service with this action.
		assertEquals("com.brimevo.android.PTXKeeper", shadowOf(app()).getNextStartedService().getAction());

		// Even a cancelled return refreshes the entry's title, which now reports the running
		// keeper.
		shadowOf(quick).receiveResult(new Intent(quick, TPXEnvQuickKeeper.class), Activity.RESULT_CANCELED, null);
		assertEquals(app().getString(R.string.keeperrunning), title(quick));
	}

	@Test
	public void staleFlagUninstallCancelledInstallAndUpdateTitle() throws Exception
	{
		// The flags claim an installed keeper while no package exists, and opening the screen must
		// set both back to false.
		mPref.edit().putBoolean("KEEPER_INSTALL", true).putBoolean("KEEPER_ENABLE", true).commit();
		TPXEnvQuick quick = Robolectric.setupActivity(TPXEnvQuick.class);
		TPXEnvQuickKeeper keeper = openKeeper(quick);
		assertState(keeper, false);

		keeper.btnInstall.performClick();
		Intent view = shadowOf(keeper).getNextStartedActivityForResult().intent;
		shadowOf(keeper).receiveResult(view, Activity.RESULT_CANCELED, null);
		assertState(keeper, false);
		// A cancelled installer leaves the flags false and starts no service.
		assertEquals(null, shadowOf(app()).getNextStartedService());

		// Version 1 is older than the bundled 2, so the title offers an update and both buttons
		// are enabled.
		install(1);
		quick = Robolectric.setupActivity(TPXEnvQuick.class);
		assertEquals(app().getString(R.string.keeperupdate), title(quick));
		keeper = openKeeper(quick);
		assertTrue(keeper.btnInstall.isEnabled() && keeper.btnUninstall.isEnabled());

		// The flags are set true again so that the uninstall result alone has to clear them.
		mPref.edit().putBoolean("KEEPER_INSTALL", true).putBoolean("KEEPER_ENABLE", true).commit();
		keeper.btnUninstall.performClick();
		Intent delete = shadowOf(keeper).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + KEEPER, delete.getDataString());
		// The package is removed before RESULT_OK arrives, as the system uninstaller would have
		// done.
		shadowOf(app().getPackageManager()).removePackage(KEEPER);
		shadowOf(keeper).receiveResult(delete, Activity.RESULT_OK, null);
		assertState(keeper, false);

		// Back on TPXEnvQuick, the title offers installation again and KEEPER_INSTALL stays false.
		shadowOf(quick).receiveResult(new Intent(quick, TPXEnvQuickKeeper.class), Activity.RESULT_OK, null);
		assertEquals(app().getString(R.string.keeperinstall), title(quick));
		assertFalse(mPref.getBoolean("KEEPER_INSTALL", true));
	}
}
