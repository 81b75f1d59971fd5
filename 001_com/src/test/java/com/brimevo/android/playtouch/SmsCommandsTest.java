/*
 * Tests the SMS commands "block", "beep", "geo" and "certi", each of which acts only when its
 * preference check is on. setUp binds the service once per test. receive switches checks on,
 * broadcasts an SMS from FROM and idles the main looper so that the receiver's work runs. reply
 * reads the last SMS sent and asserts it went back to FROM. lockScreen and enter drive the TPXKey
 * screen so that tests can see the effects of block and certi there.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.TestSupport.app;
import static com.brimevo.android.playtouch.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsCommandsTest
{
	/**
	 * Sender of every test message, and so the address every reply must go to.
	 */
	private static final String FROM = "01012345678";
	private SharedPreferences pref;

	@Before
	public void setUp()
	{
		pref = PreferenceManager.getDefaultSharedPreferences(app());
		TestSupport.bindService();
	}

	/**
	 * Each entry in checks is a preference key that is set true before sending. Keys stay set for
	 * the rest of the test, so later calls can pass none. commit is synchronous, so the receiver
	 * already sees the keys.
	 */
	private void receive(String body, String... checks)
	{
		SharedPreferences.Editor edit = pref.edit();
		for (String check : checks)
			edit.putBoolean(check, true);
		edit.commit();
		app().sendBroadcast(TestSupport.sms(FROM, body));
		idle();
	}

	private String reply()
	{
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(FROM, sent.getDestinationAddress());
		return sent.getText();
	}

	/** The lock screen of a locked app, as TPServices starts it through TouchPassX (no pattern saved: TPXKey). */
	private ActivityController<TPXKey> lockScreen()
	{
		// The PackageName extra names the app whose lock screen is wanted.
		Intent intent = new Intent(app(), TouchPassX.class).putExtra("PackageName", "com.example.mail");
		TouchPassX x = Robolectric.buildActivity(TouchPassX.class, intent).setup().get();
		// TouchPassX does not show a key screen itself; the TPXKey activity is built from the
		// intent that TouchPassX started.
		return Robolectric.buildActivity(TPXKey.class, TestSupport.parcel(shadowOf(x).getNextStartedActivity())).setup();
	}

	private boolean enter(TPXKey key, String text)
	{
		((EditText) key.findViewById(R.id.password)).setText(text);
		key.findViewById(R.id.ok).performClick();
		// A finishing TPXKey means the entered text was accepted; a refused entry leaves it open.
		return key.isFinishing();
	}

	@Test
	public void blockSetsTheBlockAndTheNextLockScreenShowsItsDialog()
	{
		receive("block", "TPX_BLOCKMSGCHK");
		assertTrue(pref.getBoolean("TPX_BLOCK", false));
		assertEquals(app().getString(R.string.receive_blockmsg), ShadowToast.getTextOfLatestToast());

		// After a block, opening the lock screen must show a dialog whose message begins with
		// callbk_msg01's text.
		lockScreen();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app().getString(R.string.callbtn_msg01)));
	}

	@Test
	public void beepStartsTheAlert()
	{
		receive("beep", "TPX_BEEPMSGCHK");
		Intent alert = shadowOf(app()).getNextStartedActivity();
		assertEquals(TPXAlert.class.getName(), alert.getComponent().getClassName());
		assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(app().getString(R.string.receive_beepmsg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void geoRepliesTheGpsElseNetworkLocationElseTheError()
	{
		receive("geo", "TPX_GEOMSGCHK");
		// With no last known location from any provider, the reply is the geoerror string.
		assertEquals(app().getString(R.string.geoerror), reply());

		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location net = new Location(LocationManager.NETWORK_PROVIDER);
		net.setLatitude(37.5);
		net.setLongitude(127.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);
		// TPX_GEOMSGCHK is still on from the first call; with only a network fix the reply is
		// "latitude,longitude", e.g. 37.5 and 127.25 give "37.5,127.25".
		receive("geo");
		assertEquals("37.5,127.25", reply());

		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(-33.75);
		gps.setLongitude(151.0);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		// Once a GPS fix exists it wins over the network one, giving "-33.75,151.0".
		receive("geo");
		assertEquals("-33.75,151.0", reply());
	}

	@Test
	public void certiRepliesANewCodeThatTPXKeyAcceptsOnce()
	{
		receive("certi", "TPFW_CERTIMSGCHK");
		String code = reply();
		// The code sent back is also stored under TPFW_CERTINUMBER, where TPXKey looks for it.
		assertEquals(code, pref.getString("TPFW_CERTINUMBER", null));
		assertFalse(code.equals("ABCDEFGHIJK"));

		ActivityController<TPXKey> key = lockScreen();
		assertTrue(enter(key.get(), code));
		// The first lock screen is torn down fully before a second one is opened.
		key.pause().stop().destroy();

		TPXKey again = lockScreen().get();
		// The same code is refused the second time, and the password field is cleared.
		assertFalse(enter(again, code));
		assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void messagesWithTheirCheckOffOrAnotherTextDoNothing()
	{
		// Keeping the object lets assertSame below prove that no new SMS was sent.
		Object sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams(); // kept from other tests
		for (String body : new String[] { "block", "beep", "geo", "certi" })
			receive(body);
		// With every check on, "Beep" still does nothing, and "geo " with a trailing space does
		// nothing either: commands must match exactly.
		receive("Beep", "TPX_BLOCKMSGCHK", "TPX_BEEPMSGCHK", "TPX_GEOMSGCHK", "TPFW_CERTIMSGCHK");
		receive("geo ");

		assertFalse(pref.contains("TPX_BLOCK"));
		assertFalse(pref.contains("TPFW_CERTINUMBER"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertSame(sent, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// Neither the ignored commands nor the unchecked ones showed any toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
