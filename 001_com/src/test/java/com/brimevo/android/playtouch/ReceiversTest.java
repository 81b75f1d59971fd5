/*
 * Checks the broadcast and widget entry points under Robolectric: which services boot starts,
 * depending on the signed flag, TPX_PUBLISH, TPX_VERSION, TPX_USE and KEEPER_ENABLE; the warning
 * the device-admin receiver returns on a disable request; and which activity a widget tap opens.
 * All tests read and write the same default shared preferences through pref, and the unsigned boot
 * test calls boot several times, changing them between calls.
 */
package com.brimevo.android.playtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class ReceiversTest
{
	/**
	 * JUnit builds a new instance for each test, so this field is fetched again for every test.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());

	/** Sends BOOT_COMPLETED as the system does; returns the actions of the services started. */
	private List<String> boot()
	{
		TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle();
		List<String> started = new ArrayList<>();
		// Drains the queue of started services, so a later boot call in the same test sees only
		// the services its own broadcast started.
		for (Intent i; (i = shadowOf(TestSupport.app()).getNextStartedService()) != null; )
			started.add(i.getAction());
		return started;
	}

	@Test
	public void bootOfASignedInstallStartsTheServiceAndTheEnabledKeeper()
	{
		pref.edit().putBoolean("TPX_SIGNED", true).putBoolean("KEEPER_ENABLE", true).commit();
		List<String> started = boot();
		// A signed install starts both services, and the boot sets TPX_RESIGNED.
		assertEquals(2, started.size());
		assertTrue(started.contains("com.brimevo.android.TPServices"));
		assertTrue(started.contains("com.brimevo.android.PTXKeeper"));
		assertTrue(pref.getBoolean("TPX_RESIGNED", false));
	}

	@Test
	public void unsignedBootStartsOnlyWithPublishZeroOrAnOtherVersionAndHonoursTpxUse()
	{
		// With nothing set, boot starts nothing; TPX_PUBLISH 0 starts TPServices; adding TPX_USE
		// false drops it while KEEPER_ENABLE adds PTXKeeper.
		assertTrue(boot().isEmpty());
		pref.edit().putInt("TPX_PUBLISH", 0).commit();
		assertEquals("[com.brimevo.android.TPServices]", boot().toString());
		pref.edit().putBoolean("TPX_USE", false).putBoolean("KEEPER_ENABLE", true).commit();
		assertEquals("[com.brimevo.android.PTXKeeper]", boot().toString());
		// TPX_PUBLISH 1 with TPX_VERSION 2 starts both again, and no unsigned boot in this test
		// writes TPX_RESIGNED.
		pref.edit().putInt("TPX_PUBLISH", 1).putInt("TPX_VERSION", 2).putBoolean("TPX_USE", true).commit();
		assertEquals(2, boot().size());
		assertFalse(pref.contains("TPX_RESIGNED"));
	}

	@Test
	public void deviceAdminDisableRequestReturnsTheWarning()
	{
		Context app = TestSupport.app();
		// A one-element array lets the anonymous result receiver, which may only capture
		// effectively final locals, hand the warning back.
		final CharSequence[] warning = new CharSequence[1];
		// Sent as an ordered broadcast, so the final receiver runs after TPXEnvQuickDAM and reads
		// the result extras that receiver left behind.
		app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
				.setComponent(new ComponentName(app, TPXEnvQuick.TPXEnvQuickDAM.class)), null, new BroadcastReceiver()
				{
					public void onReceive(Context c, Intent i)
					{
						warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
					}
				}, null, Activity.RESULT_OK, null, null);
		TestSupport.idle();
		assertEquals(app.getString(R.string.dam_error), warning[0]);
	}

	@Test
	public void widgetTapOpensTheQuickEntryOnlyWhileTheLicenceIsGranted()
	{
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(TestSupport.app()));
		int id = widgets.createWidget(TPXWidget.class, R.layout.tpxwidget);
		// Unsigned, a tap opens TouchPass; after TPX_SIGNED is set, it opens TouchPassQ flagged
		// with TPX_WIDGET.
		widgets.getViewFor(id).findViewById(R.id.imgview).performClick();
		TestSupport.idle();
		assertEquals(TouchPass.class.getName(), shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());

		pref.edit().putBoolean("TPX_SIGNED", true).commit();
		widgets.getViewFor(id).findViewById(R.id.imgview).performClick();
		TestSupport.idle();
		Intent quick = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(TouchPassQ.class.getName(), quick.getComponent().getClassName());
		assertTrue(quick.getBooleanExtra("TPX_WIDGET", false));
	}
}
