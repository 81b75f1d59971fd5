/*
 * Drives the lock flow from start to finish under Robolectric. setUp saves a locked-app list
 * holding only MAIL and binds the service. lockScreen asks the service (watch) about MAIL, then
 * builds TouchPassX and the lock screen it starts. Each test works that screen and asks watch
 * again to see whether MAIL is still locked. The pattern tests depend on saveStroke and stroke
 * describing the same cells, and every preference a test needs is committed before lockScreen
 * builds the activities that read it.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** A locked app at the front: TPServices → TouchPassX → TPX/TPXKey in APP mode → answer to the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class LockingTest
{
	/**
	 * HOME is not in the list setUp saves, so watch(HOME) returning null after a cancel shows that
	 * going to the home screen does not itself bring up a lock.
	 */
	private static final String MAIL = "com.example.mail", HOME = "com.example.home";

	@Before
	public void setUp() throws Exception
	{
		TPXCfg cfg = new TPXCfg();
		cfg.add(new TPPkg("Mail", MAIL));
		save("touchpassx.cfg", cfg);
		// commit writes synchronously, so these values are in place before bindService and before
		// any screen reads them.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("TPX_CFGUSE032", 1).putBoolean("TPX_OBJVIEW", false).commit();
		bindService();
	}

	/** The service puts TouchPassX over MAIL, which opens screen in APP mode (start code) while it is at the front. */
	private <T extends Activity> T lockScreen(Class<T> screen, int start)
	{
		Intent x = watch(MAIL);
		assertEquals(TouchPassX.class.getName(), x.getComponent().getClassName());
		assertTrue((x.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The shadow's next started activity is the lock screen TouchPassX launched; its extras
		// fix the start code and the locked package.
		Intent i = shadowOf(Robolectric.buildActivity(TouchPassX.class, parcel(x)).setup().get()).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(start, i.getIntExtra("TPX_START", -1));
		assertEquals(MAIL, i.getStringExtra("PackageName"));
		T activity = Robolectric.buildActivity(screen, parcel(i)).setup().get();
		// While the lock screen is in front, a query for the app's own package must not produce
		// another lock intent that would cover it.
		assertNull(watch(app().getPackageName()));
		return activity;
	}

	@Test
	public void passwordOpensTheLockedAppAndCancelGoesHomeAndLocksAgain()
	{
		TPXKey key = lockScreen(TPXKey.class, 1);
		key.findViewById(R.id.cancel).performClick();
		assertTrue(key.isFinishing());
		// Cancel finishes the screen, starts the home screen and vibrates for 100 ms, as asserted.
		assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(100, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNull(watch(HOME));

		// A second lockScreen works only because MAIL is still locked after the cancel; the right
		// password then finishes the screen, and watch(MAIL) returns null twice, so the unlock
		// outlasts a single query.
		key = lockScreen(TPXKey.class, 1);
		((EditText) key.findViewById(R.id.password)).setText("0000");
		key.findViewById(R.id.ok).performClick();
		assertTrue(key.isFinishing());
		assertNull(watch(MAIL));
		assertNull(watch(HOME));
		assertNull(watch(MAIL));
	}

	/** Saves a stroke along row 16, one point in each of the columns 3..16 (cells of 12 px), as the view makes it. */
	private static void saveStroke() throws Exception
	{
		TPFWDat dat = new TPFWDat();
		// With cells of 12 px, column c spans x from c*12 to c*12+11 and row 16 spans y 192..203;
		// for c = 3 that is x 36..47.
		for (int c = 3; c <= 16; c++)
			dat.add(new TPCell(false, c, 16, c * 12, 192, c * 12 + 11, 203));
		save("touchpass.dat", dat);
	}

	private static void stroke(TPX tpx)
	{
		// The pattern view is the first child of the content frame, so touches can go straight to
		// its onTouchEvent without a window dispatching them.
		View view = ((ViewGroup) tpx.findViewById(android.R.id.content)).getChildAt(0);
		// Each touch lands in the middle of its cell, x = c*12+6 and y = 198 (42 for column 3):
		// DOWN in column 3, then MOVE through columns 4..16, the same cells saveStroke stored.
		for (int c = 3; c <= 16; c++)
			view.onTouchEvent(MotionEvent.obtain(0, 0, c == 3 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, c * 12 + 6, 198, 0));
		// UP at x 198 ends the stroke in column 16, the last saved cell.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 16 * 12 + 6, 198, 0));
	}

	@Test
	public void drawnPatternOpensTheLockedApp() throws Exception
	{
		saveStroke();
		TPX tpx = lockScreen(TPX.class, 0);
		stroke(tpx);
		assertTrue(tpx.isFinishing());
		assertNull(watch(MAIL));
		assertNull(watch(HOME));
		assertNull(watch(MAIL));
	}

	@Test
	public void withTheServiceNotBoundThePatternScreenStillAnswersAndTheAppLocksAgain() throws Exception
	{
		saveStroke();
		// Binding to TPServices now fails, so the lock screen runs with no bound service to
		// answer.
		shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), TPServices.class));
		TPX tpx = lockScreen(TPX.class, 0);
		stroke(tpx);
		assertTrue(tpx.isFinishing());
		// The screen still finishes on a matching stroke, but MAIL is locked again on the next
		// query.
		assertEquals(TouchPassX.class.getName(), watch(MAIL).getComponent().getClassName());
		assertNull(watch(HOME));

		// With TPX_BLOCK set, the lock screen shows a dialog; its negative button finishes the
		// screen once idle() has run.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("TPX_BLOCK", true).commit();
		tpx = lockScreen(TPX.class, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(tpx.isFinishing());
	}

	@Test
	public void confirmSoundThatCannotPlayIsDroppedAndTheLockedAppOpens() throws Exception
	{
		String gone = "/sdcard/gone.ogg";
		// Setting this path as a data source throws IOException, so the confirm sound cannot be
		// prepared.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("gone"));
		// as the platform, which throws on a call its player's state does not allow
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// The failing path is stored as TPFW_CONFIRMSOUND; the test expects a matching stroke to
		// finish the screen and unlock MAIL anyway.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("TPFW_CONFIRMSOUND", gone).putInt("TPX_CFG", 1).commit();
		saveStroke();
		TPX tpx = lockScreen(TPX.class, 0);
		stroke(tpx);
		assertTrue(tpx.isFinishing());
		assertNull(watch(MAIL));
	}

	@Test
	public void quickEntryOpensTheLockScreensInEnvqModeAndStartsTheServiceWhileInUse() throws Exception
	{
		// With no pattern file saved, TouchPassQ starts the service and opens TPXKey with start
		// code 5 and no package.
		TouchPassQ q = Robolectric.buildActivity(TouchPassQ.class).setup().get();
		assertEquals("com.brimevo.android.TPServices", shadowOf(app()).getNextStartedService().getAction());
		Intent i = shadowOf(q).getNextStartedActivity();
		assertEquals(TPXKey.class.getName(), i.getComponent().getClassName());
		assertEquals(5, i.getIntExtra("TPX_START", -1));
		assertNull(i.getStringExtra("PackageName"));

		// A one-cell pattern file together with TPX_USE false switches the entry to TPX with start
		// code 4 and starts no service.
		TPFWDat dat = new TPFWDat();
		dat.add(new TPCell(false, 1, 1, 0, 0, 10, 10));
		save("touchpass.dat", dat);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("TPX_USE", false).commit();
		q = Robolectric.buildActivity(TouchPassQ.class).setup().get();
		assertNull(shadowOf(app()).getNextStartedService());
		i = shadowOf(q).getNextStartedActivity();
		assertEquals(TPX.class.getName(), i.getComponent().getClassName());
		assertEquals(4, i.getIntExtra("TPX_START", -1));
	}
}
