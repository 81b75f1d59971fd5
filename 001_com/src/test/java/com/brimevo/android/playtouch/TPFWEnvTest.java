/*
 * Tests the TPFWEnv settings screen and the TPFWEnvPassword screen against the default shared
 * preferences. setUp registers Media under the "media" authority, so that sound lists and titles
 * come from two fake chimes. setUp also makes every media source report a 1000 ms length, so that
 * previews can play. open builds TPFWEnv with a one-cell TPFWDat and keeps it in env for the
 * click, title and back helpers. Tests then read results from the preferences, the preference
 * titles, the dialogs shown and the activity result.
 */
package com.brimevo.android.playtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TPFWEnvTest
{
	/**
	 * These are the same preferences the activities read and write, so tests can seed and check
	 * values directly.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	private TPFWEnv env;

	/** The media store's notification sounds: "Chime 1", "Chime 2". */
	public static class Media extends ContentProvider
	{
		/**
		 * Answers only paths under "/internal", with ids 1 and 2. A path of fewer than 4 segments
		 * (the collection) returns both rows. A longer path returns only the row whose id equals
		 * its last segment: "internal/audio/media/2" yields just id 2. Any "_id" column gets the
		 * id and every other column gets "Chime n".
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(projection);
			for (int id = 1; id <= 2 && uri.getPath().startsWith("/internal"); id++)
				if (uri.getPathSegments().size() < 4 || uri.getLastPathSegment().equals("" + id))
				{
					Object[] row = new Object[projection.length];
					for (int i = 0; i < row.length; i++)
						row[i] = projection[i].equals("_id") ? (Object) id : "Chime " + id;
					c.addRow(row);
				}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "audio/ogg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp()
	{
		// MediaInfo takes a duration of 1000 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.setupContentProvider(Media.class, "media");
	}

	private TPFWEnv open()
	{
		TPFWDat dat = new TPFWDat();
		dat.add(new TPCell(false, 1, 1, 12, 12, 23, 23));
		return env = Robolectric.buildActivity(TPFWEnv.class, new Intent().putExtra("TPFW_DAT", dat)).setup().get();
	}

	private void click(String key)
	{
		// Clicking through the preference screen runs the same handler as a user tap.
		env.findPreference(key).performClick(env.getPreferenceScreen());
	}

	private String title(String key)
	{
		return env.findPreference(key).getTitle().toString();
	}

	private boolean back()
	{
		// The return value is whether TPFWEnv consumed Back; false means it refused to leave.
		return env.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void settingsShowLockTypeStoreTheSoundChangeThePasswordAndReturnTheData()
	{
		open();
		// The title is "Spot size : " followed by the label of the stored choice; large spots is
		// the default here.
		assertEquals("Spot size : Large spots (easy)", title("TPX_LOCKTYPE"));
		click("TPX_LOCKTYPE");
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 stores the value "2" and changes the title to the small-spot label.
		shadowOf(dlg).clickOnItem(2);
		dlg.dismiss(); // posted on the decor view, which Robolectric never runs
		TestSupport.idle();
		assertEquals("2", pref.getString("TPX_LOCKTYPE", ""));
		assertEquals("Spot size : Small spots (hard)", title("TPX_LOCKTYPE"));
		click("TPFW_SOUNDSELECT");
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg).clickOnItem(2);
		// Only OK stores the choice: the item's media URI goes to TPFW_CONFIRMSOUND and its title
		// goes to TPFW_CONFIRMTITLE.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("content://media/internal/audio/media/2", pref.getString("TPFW_CONFIRMSOUND", ""));
		assertEquals("Chime 2", pref.getString("TPFW_CONFIRMTITLE", ""));
		assertEquals("Confirm sound : Chime 2", title("TPFW_SOUNDSELECT"));
		click("TPFW_PASSWORD");
		assertEquals(TPFWEnvPassword.class.getName(), shadowOf(env).getNextStartedActivity().getComponent().getClassName());
		back();
		assertTrue(env.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(env).getResultCode());
		// The returned TPFW_DAT is the one-cell pattern open passed in, unchanged.
		assertEquals(1, ((TPFWDat) shadowOf(env).getResultIntent().getSerializableExtra("TPFW_DAT")).size());
	}

	@Test
	public void soundDialogListsTheDefaultFirstStoresOnOkOnlyAndSoundOffDisablesIt()
	{
		// The preset title decides which item starts checked.
		pref.edit().putString("TPFW_CONFIRMTITLE", "Chime 2").commit();
		open();
		assertEquals("Confirm sound : Chime 2", title("TPFW_SOUNDSELECT"));
		click("TPFW_SOUNDSELECT");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Default sound", "Chime 1", "Chime 2" }, shadowOf(dlg).getItems());
		// "Default sound" is always item 0, so "Chime 2" sits at position 2.
		assertEquals(2, dlg.getListView().getCheckedItemPosition());
		shadowOf(dlg).clickOnItem(0);
		// Cancel after a selection leaves TPFW_CONFIRMSOUND unset.
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertFalse(pref.contains("TPFW_CONFIRMSOUND"));
		click("TPFW_SOUNDSELECT");
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dlg).clickOnItem(0);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Choosing the default stores its label, not a URI, under both keys.
		assertEquals("Default sound", pref.getString("TPFW_CONFIRMSOUND", ""));
		assertEquals("Default sound", pref.getString("TPFW_CONFIRMTITLE", ""));
		assertEquals("Confirm sound : Default sound", title("TPFW_SOUNDSELECT"));
		assertTrue(env.findPreference("TPFW_SOUNDSELECT").isEnabled());
		// This click turns the sound check off, which disables choosing a sound.
		click("TPFW_SOUND");
		assertFalse(env.findPreference("TPFW_SOUNDSELECT").isEnabled());
	}

	@Test
	public void loopingPreviewIsReleasedWhenTheScreenIsRebuilt()
	{
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer created, so the preview's player can be inspected after the
		// activity is rebuilt.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		ActivityController<TPFWEnv> ctl = Robolectric.buildActivity(TPFWEnv.class, new Intent().putExtra("TPFW_DAT", new TPFWDat())).setup();
		env = ctl.get();
		click("TPFW_SOUNDSELECT");
		// Selecting an item starts its preview at once, before any OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(players.get(0).isPlaying());
		ctl.recreate(); // a rotation
		// END is the state after release, so recreating the activity released the old player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void resetStoresTheDefaultPasswordAndReturnsAClearedPattern()
	{
		// After a confirmed reset, the stored password becomes "0000" and TPFW_DAT comes back
		// empty.
		pref.edit().putString("TPFW_PASSWORD", "4321").commit();
		open();
		click("TPFW_RESET");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("0000", pref.getString("TPFW_PASSWORD", ""));
		assertTrue(env.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(env).getResultCode());
		assertTrue(((TPFWDat) shadowOf(env).getResultIntent().getSerializableExtra("TPFW_DAT")).isEmpty());
	}

	@Test
	public void certificationMessageOnWithAnEmptyTextRefusesBack()
	{
		open();
		// Turning the check on enables the edit field for the message.
		click("TPFW_CERTIMSGCHK");
		assertTrue(env.findPreference("TPFW_CERTIMSGEDT").isEnabled());
		pref.edit().putString("TPFW_CERTIMSGEDT", "").commit();
		// An empty message with the check on makes Back return false, keep the screen open and
		// show certimsgedt_error.
		assertFalse(back());
		assertFalse(env.isFinishing());
		assertEquals(env.getString(R.string.certimsgedt_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Any non-empty text lets Back finish.
		pref.edit().putString("TPFW_CERTIMSGEDT", "x").commit();
		back();
		assertTrue(env.isFinishing());
	}

	/**
	 * Set by the password test before enter is used.
	 */
	private TPFWEnvPassword password;

	/**
	 * Fills the old, new and confirm fields and presses OK.
	 */
	private void enter(String old, String neu, String confirm)
	{
		((EditText) password.findViewById(R.id.oldpassword)).setText(old);
		((EditText) password.findViewById(R.id.newpassword)).setText(neu);
		((EditText) password.findViewById(R.id.confirmpassword)).setText(confirm);
		password.findViewById(R.id.ok).performClick();
	}

	@Test
	public void passwordChangeNeedsTheOldPasswordAndTheNewOneTwice() throws Exception
	{
		pref.edit().putString("TPFW_PASSWORD", "1234").commit();
		password = Robolectric.buildActivity(TPFWEnvPassword.class).setup().get();
		// A wrong old password shows the mismatch dialog and clears the new-password field.
		enter("9999", "55", "55");
		assertEquals(password.getString(R.string.mismatch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", ((EditText) password.findViewById(R.id.newpassword)).getText().toString());
		// The right old password with a differing confirmation clears the old field and keeps
		// "1234".
		enter("1234", "55", "56");
		assertEquals("", ((EditText) password.findViewById(R.id.oldpassword)).getText().toString());
		assertEquals("1234", pref.getString("TPFW_PASSWORD", ""));
		enter("1234", "55", "55");
		assertEquals("55", pref.getString("TPFW_PASSWORD", ""));
		// Finishing happens some time after the save, so this polls for up to 250 × 20 ms = 5 s.
		for (int i = 0; i < 250 && !password.isFinishing(); i++)
			Thread.sleep(20);
		assertTrue(password.isFinishing());
	}
}
