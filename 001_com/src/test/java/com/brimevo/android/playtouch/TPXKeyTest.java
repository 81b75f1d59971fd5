/*
 * Checks TPXKey, the typed-code screen. Each test seeds preferences and starts it with
 * TestSupport.lock's parcelled Intent carrying the mode, the pattern and the miss count so far. It
 * then types into R.id.password, presses R.id.ok and checks toasts, the field, preferences and the
 * next activity started. In the tests, a right code with mode 3 leads to TPXEnv and with mode 5 to
 * TPXQuick, while cancel in mode 2 goes back to TPX carrying the miss count. Failed codes count on
 * from the retry value passed in, using the same warn and block rules as the pattern screen.
 */
package com.brimevo.android.playtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TPXKeyTest
{
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	/**
	 * The last activity started; field, enter and next always read from it, so calling start again
	 * moves them to the new one.
	 */
	private ActivityController<TPXKey> ctl;

	private TPXKey start(int mode, TPFWDat dat, int retry)
	{
		// retry becomes TPX_RETRY, the misses already made on the pattern screen.
		ctl = Robolectric.buildActivity(TPXKey.class, TestSupport.lock(TPXKey.class, mode, dat, retry)).setup();
		return ctl.get();
	}

	private EditText field()
	{
		return ctl.get().findViewById(R.id.password);
	}

	private void enter(String text)
	{
		// Fills the field and clicks OK, which is how the screen reads a code.
		field().setText(text);
		ctl.get().findViewById(R.id.ok).performClick();
	}

	private Intent next()
	{
		// Pops the oldest activity this screen started that has not been read yet.
		return shadowOf(ctl.get()).getNextStartedActivity();
	}

	private String str(int id)
	{
		return TestSupport.app().getString(id);
	}

	@Test
	public void defaultPasswordUnlocksTheKeyScreenIntoTheSettings()
	{
		// TPX_PASSWORD false and a certification number are set first so the test can see the
		// screen set the one and remove the other.
		pref.edit().putBoolean("TPX_BLOCK", true).putBoolean("TPX_BLOCKMSG", false).putBoolean("TPX_PASSWORD", false).putString("TPFW_CERTINUMBER", "7PQ2").commit();
		TPXKey key = start(3, new TPFWDat(), 0);
		// TPX_PASSWORD is true while the screen is shown.
		assertTrue(pref.getBoolean("TPX_PASSWORD", false));
		// With no TPFW_PASSWORD stored, "0000" is accepted.
		enter("0000");
		assertEquals(TPXEnv.class.getName(), next().getComponent().getClassName());
		assertTrue(pref.getBoolean("TPX_SETTING", false));
		// A right code also clears the block.
		assertFalse(pref.getBoolean("TPX_BLOCK", true));
		assertTrue(key.isFinishing());
		ctl.pause().stop().destroy();
		// Destroy sets TPX_PASSWORD back to false and removes the certification number.
		assertFalse(pref.getBoolean("TPX_PASSWORD", true));
		assertFalse(pref.contains("TPFW_CERTINUMBER"));
		key = start(3, new TPFWDat(), 0);
		// A wrong code empties the field and leaves the screen open.
		enter("ABCDEFGHIJK");
		assertEquals("", field().getText().toString());
		assertFalse(key.isFinishing());
	}

	@Test
	public void certificationCodeUnlocksTheVersionCodeOnlyShowsTheVersionAndWrongEntriesClear()
	{
		// A stored TPFW_PASSWORD replaces "0000", so the later "0000" fails.
		pref.edit().putString("TPFW_PASSWORD", "4321").putString("TPFW_CERTINUMBER", "7PQ2").commit();
		TPXKey key = start(5, TPXTest.line(), 0);
		// Mode 5 shows image_error as soon as it starts.
		assertEquals(str(R.string.image_error), ShadowToast.getTextOfLatestToast());
		// "soft7889" only shows the version toast and leaves the text in the field.
		enter("soft7889");
		assertEquals(str(R.string.app_version), ShadowToast.getTextOfLatestToast());
		assertEquals("soft7889", field().getText().toString());
		enter("0000");
		assertEquals("", field().getText().toString());
		assertFalse(key.isFinishing());
		// The stored certification number opens TPXQuick and closes the screen.
		enter("7PQ2");
		assertEquals(TPXQuick.class.getName(), next().getComponent().getClassName());
		assertTrue(key.isFinishing());
	}

	@Test
	public void missesCarryOverFromThePatternScreenAndBlockWithTheAlertSms()
	{
		shadowOf((TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5551234");
		// Turns blocking on and sets where the alert SMS goes; the line number is used as the
		// message prefix.
		pref.edit().putBoolean("TPX_ENBLOCK", true).putString("TPX_SENDTYPE", "0").putString("TPX_SENDNUM", "5550001").commit();
		// Two misses are carried in, so this one makes three, which gives the warning.
		TPXKey key = start(2, TPXTest.line(), 2);
		enter("1");
		assertEquals(str(R.string.waring_block), ShadowToast.getTextOfLatestToast());
		key.findViewById(R.id.cancel).performClick();
		Intent tpx = next();
		assertEquals(TPX.class.getName(), tpx.getComponent().getClassName());
		// Cancel hands back to TPX with the same mode and the miss count now at 3.
		assertEquals(2, tpx.getIntExtra("TPX_START", -1));
		assertEquals(3, tpx.getIntExtra("TPX_RETRY", -1));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clears any SMS left by earlier steps, so the checks below see only this send.
		sms.clearLastSentTextMessageParams();
		// Four misses carried in plus this one make five, which blocks, sends the SMS to
		// TPX_SENDNUM and counts one send.
		key = start(2, TPXTest.line(), 4);
		enter("1");
		assertEquals(str(R.string.send_blockmsg), ShadowToast.getTextOfLatestToast());
		assertEquals("5550001", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("5551234 " + str(R.string.send_blockmsg), sms.getLastSentTextMessageParams().getText());
		assertEquals(1, pref.getInt("TPX_MAXSEND", 0));
		assertTrue(pref.getBoolean("TPX_BLOCK", false));
		assertTrue(key.isFinishing());
	}

	@Test
	public void blockDialogShowsOnlyWhenTheKeyScreenIsTheLockScreen()
	{
		pref.edit().putBoolean("TPX_BLOCK", true).putBoolean("TPX_CALLBTN", true).putString("TPX_DISPLAYNUM", "5559999").commit();
		// In mode 2 no block dialog appears even though TPX_BLOCK is set.
		start(2, TPXTest.line(), 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TPXKey key = start(3, new TPFWDat(), 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The message quotes TPX_DISPLAYNUM on its own line.
		assertEquals(str(R.string.callbtn_msg01) + "\n\"5559999\"", shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the button's click handling, which is posted to the main looper.
		TestSupport.idle();
		Intent call = next();
		// With TPX_CALLBTN set, the positive button calls the display number.
		assertEquals(Intent.ACTION_CALL + " tel:5559999", call.getAction() + " " + call.getDataString());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		// The negative button closes the screen.
		assertTrue(key.isFinishing());
	}
}
