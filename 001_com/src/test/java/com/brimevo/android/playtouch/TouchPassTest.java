/*
 * Checks the TouchPass launcher. Each launch runs setup and then idles the main looper, so dialogs
 * and starts posted during startup have happened before any check. Without TPX_SIGNED in the
 * preferences the launcher shows the signerror dialog, whose buttons open the market page or quit.
 * With it set, the launcher starts the service action and opens TPXKey, or TPX when touchpass.dat
 * holds a saved pattern.
 */
package com.brimevo.android.playtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class TouchPassTest
{
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
	}

	private TouchPass launch()
	{
		// setup runs the activity through create, start and resume.
		ActivityController<TouchPass> controller = Robolectric.buildActivity(TouchPass.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private AlertDialog signError(TouchPass activity)
	{
		// Fails the test unless the latest dialog is the sign error.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.signerror), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void signed() throws Exception
	{
		// Committed before launch, so the launcher reads it during startup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TPX_SIGNED", true).commit();
	}

	@Test
	public void refusedLicenceShowsTheSignErrorAndBuyOpensTheMarketPage()
	{
		TouchPass activity = launch();
		// Launching creates both data files, even when the licence is refused.
		assertTrue(app.getFileStreamPath("touchpass.dat").exists());
		assertTrue(app.getFileStreamPath("touchpassx.cfg").exists());

		signError(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click handling, which is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		// Buy opens the market details page for this package and closes the launcher.
		assertEquals("market://details?id=com.brimevo.android.playtouch", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitClosesTheLauncher()
	{
		TouchPass activity = launch();
		// Quit closes the launcher without starting anything.
		signError(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signedLauncherOpensTheKeyScreenWithoutAPatternAndStartsTheService() throws Exception
	{
		signed();
		TouchPass activity = launch();
		// The service is started by action name, before the key screen opens.
		assertEquals("com.brimevo.android.TPServices", shadowOf(app).getNextStartedService().getAction());
		assertEquals(TPXKey.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedLauncherOpensThePatternScreenWhenAPatternIsSaved() throws Exception
	{
		signed();
		TPFWDat dat = new TPFWDat();
		// A one-cell pattern written to touchpass.dat before launch.
		dat.add(new TPCell(false, 1, 1, 0, 0, 10, 10));
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(app.getFileStreamPath("touchpass.dat"))))
		{
			oos.writeObject(dat);
		}
		TouchPass activity = launch();
		Intent tpx = shadowOf(activity).getNextStartedActivity();
		assertEquals(TPX.class.getName(), tpx.getComponent().getClassName());
		// The saved pattern is passed on to TPX as TPFW_DAT.
		assertEquals(1, ((TPFWDat) tpx.getSerializableExtra("TPFW_DAT")).size());
	}
}
