/*
 * Checks TPX, the pattern lock screen, by feeding MotionEvents to its TPXView and checking
 * vibration, toasts, SMS, dialogs, preferences and the next activity. line() is the saved pattern
 * passed in; a stroke from (100,150) to (220,150) matches it, while other strokes count as misses.
 * Some tests call the view's surface callbacks by hand, which starts a draw thread, and then wait
 * with short sleeps because the result may only arrive later. Misses are also fed straight through
 * wrong() to check the counting: a warning at three, a block at five, and at most ten alert SMS a
 * day.
 */
package com.brimevo.android.playtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TPXTest
{
	/**
	 * Preferences last for the whole test, so a second start sees what the first one left.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	private ActivityController<TPX> ctl;

	/** The cells TPXView makes of a stroke along row 12 from x 100 to 220 (12 px cells). */
	static TPFWDat line()
	{
		// Cell c spans x c*12 to c*12+11, so c=8 is 96..107 (holding x 100) and c=18 is 216..227
		// (holding x 220); y 150 lies in 144..155, giving 11 cells.
		TPFWDat dat = new TPFWDat();
		for (int c = 8; c <= 18; c++)
			dat.add(new TPCell(false, c, 12, c * 12, 144, c * 12 + 11, 155));
		return dat;
	}

	private TPX start(int mode)
	{
		// Always with line() as the saved pattern and no earlier misses.
		ctl = Robolectric.buildActivity(TPX.class, TestSupport.lock(TPX.class, mode, line(), 0)).setup();
		return ctl.get();
	}

	private TPXView view()
	{
		return (TPXView) ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private void touch(int action, int x, int y)
	{
		// Down and event times of 0 are enough for the view.
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Sends one down, 20 evenly spaced moves and one up. For 100 to 220 each step adds 120 * i /
	 * 20 = 6i px, so every 12 px cell gets about two points.
	 */
	private void draw(int x0, int y0, int x1, int y1)
	{
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 20; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private Intent next()
	{
		return shadowOf(ctl.get()).getNextStartedActivity();
	}

	private long vibrated()
	{
		// Total vibration time so far, in milliseconds.
		return shadowOf((Vibrator) TestSupport.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void savedPatternDrawnAgainOpensTheSettings() throws Exception
	{
		pref.edit().putBoolean("TPX_BLOCK", true).putBoolean("TPX_BLOCKMSG", false).putBoolean("TPX_PASSWORD", false).commit();
		// Starting the screen sets TPX_PASSWORD, checked only after the surface is up.
		TPX tpx = start(2);
		view().surfaceCreated(view().getHolder());
		assertTrue(pref.getBoolean("TPX_PASSWORD", false));
		draw(100, 150, 220, 150);
		// Waits up to 100 × 20 ms = 2 s for the screen to finish, because the match result is not
		// ready when the touch calls return.
		for (int i = 0; i < 100 && !tpx.isFinishing(); i++)
			Thread.sleep(20);
		// Runs main-thread work the match posted, such as starting TPXEnv.
		TestSupport.idle();
		Intent env = next();
		assertEquals(TPXEnv.class.getName(), env.getComponent().getClassName());
		// The matched pattern is passed on, with all 11 cells.
		assertEquals(11, ((TPFWDat) env.getSerializableExtra("TPFW_DAT")).size());
		assertTrue(pref.getBoolean("TPX_SETTING", false));
		assertFalse(pref.getBoolean("TPX_BLOCK", true));
		view().surfaceDestroyed(view().getHolder());
		ctl.pause().stop().destroy();
		// Destroy sets TPX_PASSWORD back to false.
		assertFalse(pref.getBoolean("TPX_PASSWORD", true));
	}

	@Test
	public void drawThreadEndsWithItsSurface() throws Exception
	{
		start(2);
		view().surfaceCreated(view().getHolder());
		// The thread is read before destroy so its end can be checked afterward.
		Thread draw = ReflectionHelpers.getField(view(), "mThread");
		// Waits up to 2 s until enableKeyInput() reports true, so the thread is running when the
		// surface goes.
		for (int i = 0; i < 100 && !view().enableKeyInput(); i++)
			Thread.sleep(20);
		view().surfaceDestroyed(view().getHolder());
		// The thread must end within 2 s of the surface being destroyed.
		draw.join(2000);
		assertFalse(draw.isAlive());
	}

	@Test
	public void otherPatternsFailWithVibrationAndQuickEntryOpensQuickSettings()
	{
		pref.edit().putBoolean("TPX_OBJVIEW", false).commit();
		TPX tpx = start(4);
		// A vertical stroke and a short 100 to 110 stroke both miss; together they vibrate 100 ms
		// and the screen stays open.
		draw(150, 60, 150, 300);
		draw(100, 150, 110, 150);
		assertEquals(100, vibrated());
		assertFalse(tpx.isFinishing());
		// The saved pattern in mode 4 opens TPXQuick and sets TPX_SETTING.
		draw(100, 150, 220, 150);
		assertEquals(TPXQuick.class.getName(), next().getComponent().getClassName());
		assertTrue(pref.getBoolean("TPX_SETTING", false));
		assertTrue(tpx.isFinishing());
	}

	@Test
	public void holdingTheLogoHandsOverToTheKeyScreenWithTheMissCount() throws Exception
	{
		// Vibration off, so the miss below vibrates 0 ms.
		pref.edit().putBoolean("TPFW_VIBRATE", false).commit();
		TPX tpx = start(2);
		draw(150, 60, 150, 300);
		assertEquals(0, vibrated());
		// A real 1.5 s hold on the logo at (240,415) hands over to TPXKey, carrying mode 2 and the
		// one miss so far.
		touch(MotionEvent.ACTION_DOWN, 240, 415);
		Thread.sleep(1500);
		touch(MotionEvent.ACTION_UP, 240, 415);
		Intent key = next();
		assertEquals(TPXKey.class.getName(), key.getComponent().getClassName());
		assertEquals(2, key.getIntExtra("TPX_START", -1));
		assertEquals(1, key.getIntExtra("TPX_RETRY", -1));
		assertTrue(tpx.isFinishing());
	}

	private void miss(TPX tpx, int n)
	{
		// Calls the miss handler directly, skipping the drawing.
		for (int i = 0; i < n; i++)
			tpx.wrong();
	}

	private String str(int id)
	{
		return TestSupport.app().getString(id);
	}

	@Test
	public void missesWarnAtThreeAndBlockAtFiveOnlyWithBlockingOn()
	{
		TPX tpx = start(2);
		// With TPX_ENBLOCK off, five misses give no toast and no block.
		miss(tpx, 5);
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(tpx.isFinishing() || pref.getBoolean("TPX_BLOCK", false));
		pref.edit().putBoolean("TPX_ENBLOCK", true).commit();
		tpx = start(2);
		// With blocking on, the third miss warns, the fourth does nothing more, and the fifth
		// blocks, closes the screen and counts no SMS.
		miss(tpx, 3);
		assertEquals(str(R.string.waring_block), ShadowToast.getTextOfLatestToast());
		miss(tpx, 1);
		assertFalse(tpx.isFinishing());
		miss(tpx, 1);
		assertEquals(str(R.string.send_blockmsg), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pref.getInt("TPX_MAXSEND", 0));
		assertTrue(pref.getBoolean("TPX_BLOCK", false));
		assertTrue(tpx.isFinishing());
	}

	@Test
	public void blockedMissesSendTheAlertSmsAtMostTenADay()
	{
		shadowOf((TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5551234");
		Calendar now = Calendar.getInstance();
		// Already blocked with nine sends counted today, and TPX_YEAR and TPX_DAYOFYEAR set to
		// today.
		pref.edit().putBoolean("TPX_ENBLOCK", true).putBoolean("TPX_BLOCK", true).putString("TPX_SENDNUM", "5550001").putInt("TPX_MAXSEND", 9)
			.putInt("TPX_YEAR", now.get(Calendar.YEAR)).putInt("TPX_DAYOFYEAR", now.get(Calendar.DAY_OF_YEAR)).commit();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		// Three misses are enough here: the tenth SMS is sent and counted.
		miss(start(2), 3);
		assertEquals("5550001", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("5551234 " + str(R.string.send_blockmsg), sms.getLastSentTextMessageParams().getText());
		assertEquals(10, pref.getInt("TPX_MAXSEND", 0));
		sms.clearLastSentTextMessageParams();
		// At ten for today no SMS is sent.
		miss(start(2), 3);
		assertNull(sms.getLastSentTextMessageParams());
		// A stored year before this one counts as a new day: the SMS goes out, the count starts
		// again at 1 and the year is updated.
		pref.edit().putInt("TPX_YEAR", now.get(Calendar.YEAR) - 1).commit();
		miss(start(2), 3);
		assertNotNull(sms.getLastSentTextMessageParams());
		assertEquals(1, pref.getInt("TPX_MAXSEND", 0));
		assertEquals(now.get(Calendar.YEAR), pref.getInt("TPX_YEAR", 0));
	}

	@Test
	public void blockDialogsFollowTheMessageAndCallSettings()
	{
		pref.edit().putBoolean("TPX_BLOCK", true).putString("TPX_DISPLAYNUM", "5559999").commit();
		// Blocked with a display number: the dialog shows callbtn_msg01 with the number, and its
		// positive button reads "input".
		TPX tpx = start(2);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.callbtn_msg01) + "\n\"5559999\"", shadowOf(dlg).getMessage().toString());
		assertEquals(str(R.string.input), dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Negative closes the screen once the posted click has run.
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertTrue(tpx.isFinishing());
		// TPX_CALLBTN makes the positive button call the display number.
		pref.edit().putBoolean("TPX_CALLBTN", true).commit();
		start(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL + " tel:5559999", call.getAction() + " " + call.getDataString());
		// TPX_BLOCKMSG false switches the message to callbtn_msg02.
		pref.edit().putBoolean("TPX_BLOCKMSG", false).commit();
		start(2);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.callbtn_msg02), shadowOf(dlg).getMessage().toString());
		// With both off no new dialog appears, so the latest one is still the previous one.
		pref.edit().putBoolean("TPX_CALLBTN", false).commit();
		start(2);
		assertSame(dlg, ShadowAlertDialog.getLatestAlertDialog());
	}
}
