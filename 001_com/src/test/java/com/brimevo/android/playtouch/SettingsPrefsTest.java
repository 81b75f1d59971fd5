/*
 * Tests the preference screens with helpers imported from SettingsEnvTest. click taps a
 * preference, choose makes a list pick through its change listener, title and label compare a
 * title with "title : array entry", enabled checks a group's enabled state, and refused checks
 * that back is held with a warning. Several tests follow what a screen writes to shared
 * preferences, or which services it starts and stops, on back. The layout test swaps in
 * CanvasSurface so that what was drawn can be read from a recorded canvas.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.SettingsEnvTest.back;
import static com.brimevo.android.playtouch.SettingsEnvTest.choose;
import static com.brimevo.android.playtouch.SettingsEnvTest.click;
import static com.brimevo.android.playtouch.SettingsEnvTest.data;
import static com.brimevo.android.playtouch.SettingsEnvTest.message;
import static com.brimevo.android.playtouch.SettingsEnvTest.next;
import static com.brimevo.android.playtouch.SettingsEnvTest.open;
import static com.brimevo.android.playtouch.SettingsEnvTest.prefs;
import static com.brimevo.android.playtouch.TestSupport.app;
import static com.brimevo.android.playtouch.TestSupport.parcel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** Preference screens: TPXQuick, TPXEnvQuick, TPXEnvDetailObject (+ TPXEnvLayout), TPXEnvDetailEmergency. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class SettingsPrefsTest
{
	/** A surface whose canvas records what is drawn on it, as the window system's would show it. */
	@Implements(SurfaceView.class)
	public static class CanvasSurface extends ShadowSurfaceView
	{
		/**
		 * Holds the canvas from the latest lockCanvas call of any surface using this shadow.
		 */
		static Canvas canvas;

		@Implementation
		@Override
		protected SurfaceHolder getHolder()
		{
			// Each getHolder call returns a new holder, but every lockCanvas replaces the shared
			// canvas with a new one, so only the last frame's drawing is kept for reading.
			return new FakeSurfaceHolder()
			{
				@Override
				public Canvas lockCanvas()
				{
					return canvas = new Canvas();
				}
			};
		}
	}

	/** The phone's default ringtone, which the emergency screen offers first. */
	@Before
	public void setUp()
	{
		Settings.System.putString(app().getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/1");
		// Every media source gets a 1000 ms duration and no preparation delay, so players these
		// screens create can prepare any source, including the ringtone above.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static String title(PreferenceActivity a, String key)
	{
		return a.findPreference(key).getTitle().toString();
	}

	private static String label(int title, int array, int index)
	{
		// For example, label(R.string.period, R.array.period, 2) gives the period string, " : ",
		// then the third entry of the period array.
		return app().getString(title) + " : " + app().getResources().getStringArray(array)[index];
	}

	private static boolean enabled(PreferenceActivity a, String... keys)
	{
		// Asserts that the keys are all enabled or all disabled and returns which; with no keys
		// both hold and it returns true.
		boolean all = true, none = true;
		for (String key : keys)
		{
			all &= a.findPreference(key).isEnabled();
			none &= !a.findPreference(key).isEnabled();
		}
		assertTrue(all || none);
		return all;
	}

	private static void text(PreferenceActivity a, String key, String value)
	{
		((EditTextPreference) a.findPreference(key)).setText(value);
	}

	private static void refused(Activity a, int warning)
	{
		// back returning false with the screen not finishing means the user was kept there; the
		// latest dialog must show the given warning.
		assertFalse(back(a));
		assertFalse(a.isFinishing());
		assertEquals(app().getString(warning), message());
	}

	@Test
	public void quickBackSwitchedOffStopsTheServicesAndWritesTheFlagsAndItsEntryOpensTheEnv()
	{
		prefs().edit().putBoolean("TPX_SETTING", true).putBoolean("KEEPER_ENABLE", true).commit();
		TPXQuick quick = open(TPXQuick.class, data(TPXQuick.class, "A", "B", "C"));
		assertTrue(enabled(quick, "TPX_PERIOD"));
		// Clicking TPX_USE disables TPX_PERIOD.
		click(quick, "TPX_USE");
		assertFalse(enabled(quick, "TPX_PERIOD"));
		// Back then stops TPServices and PTXKeeper in that order, sets TPX_LOCK 0, TPX_CFG 1 and
		// TPX_CFGUSE032 7, and clears TPX_SETTING.
		back(quick);
		assertTrue(quick.isFinishing());
		assertEquals("com.brimevo.android.TPServices", shadowOf(app()).getNextStoppedService().getAction());
		assertEquals("com.brimevo.android.PTXKeeper", shadowOf(app()).getNextStoppedService().getAction());
		assertEquals(0, prefs().getInt("TPX_LOCK", -1));
		assertEquals(1, prefs().getInt("TPX_CFG", 0));
		assertEquals(7L, prefs().getLong("TPX_CFGUSE032", 0));
		assertFalse(prefs().getBoolean("TPX_SETTING", true));

		quick = open(TPXQuick.class, data(TPXQuick.class, "A"));
		// TPX_ENV opens TPXEnv with the same list and finishes the quick screen.
		click(quick, "TPX_ENV");
		Intent toEnv = parcel(shadowOf(quick).getNextStartedActivity());
		assertEquals(TPXEnv.class.getName(), toEnv.getComponent().getClassName());
		assertEquals("A", ((TPXCfg) toEnv.getSerializableExtra("TPX_CFG")).get(0).getAppName());
		assertTrue(quick.isFinishing());
	}

	@Test
	public void quickBackWritesOnlyWhenSomethingChangedAndAlwaysClearsTheSettingFlag()
	{
		prefs().edit().putInt("TPX_LOCK", 1).putBoolean("TPX_SETTING", true).commit();
		// Back with no change writes no TPX_CFG but still clears TPX_SETTING.
		back(open(TPXQuick.class, data(TPXQuick.class, "A")));
		assertFalse(prefs().contains("TPX_CFG"));
		assertFalse(prefs().getBoolean("TPX_SETTING", true));

		TPXQuick quick = open(TPXQuick.class, data(TPXQuick.class, "A"));
		// Period "15000" sets TPX_TIMER and shows entry 2 of the period array; mode "2" shows
		// entry 2 of lockmode.
		choose(quick, "TPX_PERIOD", "15000");
		assertTrue(prefs().getBoolean("TPX_TIMER", false));
		assertEquals(label(R.string.period, R.array.period, 2), title(quick, "TPX_PERIOD"));
		choose(quick, "TPX_MODE", "2");
		assertEquals(label(R.string.lockmode, R.array.lockmode, 2), title(quick, "TPX_MODE"));
		// After those picks, back writes TPX_CFG 1, keeps TPX_LOCK 1, sets TPX_CFGUSE032 1 and
		// starts no service.
		back(quick);
		assertEquals(1, prefs().getInt("TPX_CFG", 0));
		assertEquals(1, prefs().getInt("TPX_LOCK", 0));
		assertEquals(1L, prefs().getLong("TPX_CFGUSE032", 0));
		assertNull(shadowOf(app()).getNextStartedService());

		prefs().edit().putBoolean("TPX_USE", false).commit();
		quick = open(TPXQuick.class, data(TPXQuick.class, "A"));
		// Turning TPX_USE on from false makes back start TPServices.
		click(quick, "TPX_USE");
		back(quick);
		assertEquals("com.brimevo.android.TPServices", shadowOf(app()).getNextStartedService().getAction());
		assertEquals(1, prefs().getInt("TPX_LOCK", 0));
	}

	@Test
	public void envQuickPeriodSetsTheTimerTitlesFollowAndDeviceAdminIsAskedForAndRemoved()
	{
		TPXEnvQuick quick = Robolectric.buildActivity(TPXEnvQuick.class).setup().get();
		// "60000" shows entry 4 and sets TPX_TIMER; "0" then clears it; mode "1" shows entry 1.
		choose(quick, "TPX_PERIOD", "60000");
		assertTrue(prefs().getBoolean("TPX_TIMER", false));
		assertEquals(label(R.string.period, R.array.period, 4), title(quick, "TPX_PERIOD"));
		choose(quick, "TPX_PERIOD", "0");
		assertFalse(prefs().getBoolean("TPX_TIMER", true));
		choose(quick, "TPX_MODE", "1");
		assertEquals(label(R.string.lockmode, R.array.lockmode, 1), title(quick, "TPX_MODE"));
		click(quick, "TPX_USE");
		assertFalse(enabled(quick, "TPX_PERIOD"));

		// Ticking TPX_DAM asks the system to add TPXEnvQuickDAM as a device admin; a cancelled
		// answer unticks the box and stores false.
		CheckBoxPreference dam = (CheckBoxPreference) click(quick, "TPX_DAM");
		Intent ask = next(quick);
		ComponentName admin = new ComponentName(app(), TPXEnvQuick.TPXEnvQuickDAM.class);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		shadowOf(quick).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertFalse(dam.isChecked());
		assertFalse(prefs().getBoolean("TPX_DAM", true));

		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// With the admin already active, a fresh screen opens ticked, and a click removes the
		// admin.
		shadowOf(dpm).setActiveAdmin(admin);
		quick = Robolectric.buildActivity(TPXEnvQuick.class).setup().get();
		assertTrue(((CheckBoxPreference) quick.findPreference("TPX_DAM")).isChecked());
		click(quick, "TPX_DAM");
		assertFalse(dpm.isAdminActive(admin));
	}

	@Test
	@Config(shadows = { ShadowServiceContext.class, CanvasSurface.class })
	public void objectViewEnablesItsSettingsAndTheLayoutDrawsTheGuardOverTheBackground() throws Exception
	{
		TPXEnvDetail detail = open(TPXEnvDetail.class, data(TPXEnvDetail.class));
		click(detail, "TPX_OBJECT");
		TPXEnvDetailObject object = open(TPXEnvDetailObject.class, shadowOf(detail).getNextStartedActivity());
		String[] settings = { "TPX_GUARD", "TPX_DELAY", "TPX_PROTECTEDBYTP" };
		assertTrue(enabled(object, settings));
		click(object, "TPX_OBJVIEW");
		assertFalse(enabled(object, settings));
		click(object, "TPX_OBJVIEW");
		assertTrue(enabled(object, settings));
		// Guard "3" and delay "1500" each show entry 3 of their arrays.
		choose(object, "TPX_GUARD", "3");
		assertEquals(label(R.string.guard, R.array.objview_guard, 3), title(object, "TPX_GUARD"));
		choose(object, "TPX_DELAY", "1500");
		assertEquals(label(R.string.delay, R.array.delay, 3), title(object, "TPX_DELAY"));

		click(object, "TPX_LAYOUT");
		TPXEnvLayout layout = open(TPXEnvLayout.class, shadowOf(object).getNextStartedActivity());
		TPXEnvLayoutView view = (TPXEnvLayoutView) ((ViewGroup) layout.findViewById(android.R.id.content)).getChildAt(0);
		// The layout screen refuses back until it has drawn.
		assertFalse(back(layout));
		assertFalse(layout.isFinishing());
		// surfaceCreated is called directly, and enableKeyInput is then polled up to 1000 times at
		// 10 ms.
		view.surfaceCreated(view.getHolder());
		for (int i = 0; i < 1000 && !view.enableKeyInput(); i++)
			Thread.sleep(10);
		String drawn = shadowOf(CanvasSurface.canvas).getDescription();
		// "g031" must appear after "tpds" in the recorded description, that is, be drawn later;
		// the second assert is needed because indexOf returns -1 for a missing "tpds", which would
		// let the first assert pass by itself.
		assertTrue(drawn, drawn.indexOf("g031") > drawn.indexOf("tpds"));
		assertTrue(drawn, drawn.indexOf("tpds") >= 0);
		back(layout);
		assertTrue(layout.isFinishing());
		// surfaceDestroyed is called by hand to pair with surfaceCreated.
		view.surfaceDestroyed(view.getHolder());
	}

	@Test
	public void emergencyBlockEnablesItsFieldsAndBackWaitsForTheNumbers()
	{
		TPXEnvDetail detail = open(TPXEnvDetail.class, data(TPXEnvDetail.class));
		click(detail, "TPX_EMERGENCY");
		TPXEnvDetailEmergency emergency = open(TPXEnvDetailEmergency.class, shadowOf(detail).getNextStartedActivity());
		String[] fields = { "TPX_BLOCKMSG", "TPX_CALLBTN", "TPX_DISPLAYNUM", "TPX_SENDNUM", "TPX_SENDTYPE" };
		// The block fields start disabled, and TPX_ENBLOCK enables them all at once.
		assertFalse(enabled(emergency, fields));
		click(emergency, "TPX_ENBLOCK");
		assertTrue(enabled(emergency, fields));
		// With the block on and no numbers set, back warns about the emergency number; once
		// TPX_SENDNUM is set, it warns about the display number; with both set, back finishes.
		refused(emergency, R.string.emergencynum_error);
		text(emergency, "TPX_SENDNUM", "0101");
		refused(emergency, R.string.displaynum_error);
		text(emergency, "TPX_DISPLAYNUM", "0102");
		back(emergency);
		assertTrue(emergency.isFinishing());
	}

	@Test
	public void emergencyBackIsRefusedExactlyWhileANeededNumberOrMessageIsEmpty()
	{
		Intent intent = new Intent(app(), TPXEnvDetailEmergency.class);
		TPXEnvDetailEmergency emergency = open(TPXEnvDetailEmergency.class, intent);
		// With the block off and nothing set, back finishes at once.
		back(emergency);
		assertTrue(emergency.isFinishing());

		// With the block on, a display number and all three message boxes ticked, back is refused
		// in turn for the send number, the block message, the beep message and the geo message
		// until each is filled or its box unticked.
		prefs().edit().putBoolean("TPX_ENBLOCK", true).putString("TPX_DISPLAYNUM", "0102").putBoolean("TPX_BLOCKMSGCHK", true)
				.putBoolean("TPX_BEEPMSGCHK", true).putBoolean("TPX_GEOMSGCHK", true).commit();
		emergency = open(TPXEnvDetailEmergency.class, intent);
		refused(emergency, R.string.sendnum_error);
		text(emergency, "TPX_SENDNUM", "0101");
		text(emergency, "TPX_BLOCKMSGEDT", "");
		refused(emergency, R.string.blockmsgedt_error);
		text(emergency, "TPX_BLOCKMSGEDT", "lock");
		text(emergency, "TPX_BEEPMSGEDT", "");
		refused(emergency, R.string.beepmsgedt_error);
		// Unticking TPX_BEEPMSGCHK lets its empty text pass, which brings up the geo message
		// check.
		click(emergency, "TPX_BEEPMSGCHK");
		text(emergency, "TPX_GEOMSGEDT", "");
		refused(emergency, R.string.geomsgedt_error);
		click(emergency, "TPX_GEOMSGCHK");
		// After TPX_BLOCKMSG and TPX_CALLBTN are toggled, an empty display number is refused;
		// toggling TPX_CALLBTN back lets back finish with it still empty.
		click(emergency, "TPX_BLOCKMSG");
		click(emergency, "TPX_CALLBTN");
		text(emergency, "TPX_DISPLAYNUM", "");
		refused(emergency, R.string.displaynum_error);
		click(emergency, "TPX_CALLBTN");
		back(emergency);
		assertTrue(emergency.isFinishing());
	}
}
