/*
 * Checks the TPXAlert alarm screen. Started with a TPX_ALERTSOUND preference, it should raise the
 * ring volume to maximum in normal ringer mode, loop that sound on the ring stream and vibrate. On
 * a touch, on Back or after 60 s it should close and put the ringer back as it was. setUp starts
 * every test at volume 2 in silent mode, so the restore check can tell restored values from
 * changed ones. ShadowMediaPlayer hands the test the player the activity creates and gives every
 * source a length, so the player can be prepared.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class TPXAlertTest
{
	/**
	 * Stored as the alert sound, and expected back as the player's data source.
	 */
	private static final String RING = "content://settings/system/ringtone";
	private AudioManager am;
	/**
	 * Set by the create listener; it stays null when the activity creates no player.
	 */
	private MediaPlayer player;

	@Before
	public void setUp()
	{
		// Every source reports a 1000 ms length with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Volume 2 and silent mode are the values assertRestored expects back.
		am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	/** TPXAlert as TPServices starts it on the beep command. */
	private ActivityController<TPXAlert> alert(String sound)
	{
		// Committed before the activity is built, so that its creation reads the new sound.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("TPX_ALERTSOUND", sound).commit();
		Intent intent = new Intent(app(), TPXAlert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setup runs create, start and resume, so the volume, player and vibration checks see the
		// alert as already running.
		return Robolectric.buildActivity(TPXAlert.class, intent).setup();
	}

	private TPXAlertView view(TPXAlert alert)
	{
		// The alert's own view is the first child of the window's content frame.
		return (TPXAlertView) ((ViewGroup) alert.findViewById(android.R.id.content)).getChildAt(0);
	}

	private boolean vibrating()
	{
		return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/**
	 * Expects the activity to be finishing already, then runs the rest of its lifecycle so the
	 * restore is checked after destroy.
	 */
	private void assertRestored(ActivityController<TPXAlert> alert)
	{
		assertTrue(alert.get().isFinishing());
		alert.pause().stop().destroy();
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		assertFalse(vibrating());
	}

	@Test
	public void ringsAtFullVolumeAndVibratesUntilTouchedThenRestoresTheRinger()
	{
		ActivityController<TPXAlert> alert = alert(RING);
		// The ringer is raised to the stream's maximum and forced to normal mode while the alert
		// runs.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertEquals(DataSource.toDataSource(RING), shadowOf(player).getDataSource());
		assertEquals(AudioManager.STREAM_RING, shadowOf(player).getTheAudioStreamType());
		assertTrue(player.isPlaying() && player.isLooping());
		assertTrue(vibrating());

		// A single ACTION_UP at (100,100) is enough to dismiss the alert.
		view(alert.get()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		assertRestored(alert);
		// The player has been released, not just stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void ringtoneThatCannotPlayStillVibratesAndClosesRestoringTheRinger()
	{
		// Makes setDataSource throw for RING.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RING), new IOException("gone"));
		// as the platform, which throws on a call its player's state does not allow
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		ActivityController<TPXAlert> alert = alert(RING);
		// Vibration does not depend on the sound playing.
		assertTrue(vibrating());
		view(alert.get()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		assertRestored(alert);
	}

	@Test
	public void backClosesOnlyAfterTheFirstFrameAndNoSoundLeavesTheRingerAlone() throws Exception
	{
		// An empty sound creates no player and leaves the volume and vibrator as they were.
		ActivityController<TPXAlert> alert = alert("");
		assertNull(player);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
		assertFalse(vibrating());

		TPXAlert activity = alert.get();
		// Back before the first frame is ignored: the activity is not finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());

		TPXAlertView view = view(activity);
		// Starts the view's draw thread, and join waits until that thread has ended.
		view.surfaceCreated(view.getHolder());
		((Thread) ReflectionHelpers.getField(view, "mThread")).join();
		DisplayMetrics m = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(m);
		// With a 720 px wide screen the 480 px picture starts at (720 - 480) / 2 = 120.
		Point image = ((Point[]) ReflectionHelpers.getField(view, "mPoint"))[1];
		assertEquals((m.widthPixels - 480) / 2, image.x); // the 480x800 picture centred on the screen
		// After the first frame, a Back key down alone closes the alert.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.surfaceDestroyed(view.getHolder());
		assertRestored(alert);
	}

	@Test
	public void closesItselfAfterSixtySeconds()
	{
		// The schedule time must lie between start + 60000 and now + 60000, which brackets the
		// moment the timeout was set.
		long start = System.currentTimeMillis();
		ActivityController<TPXAlert> alert = alert(RING);
		TimerTask task = ReflectionHelpers.getField(alert.get(), "mTimeoutTask");
		long at = task.scheduledExecutionTime();
		assertTrue(at >= start + 60000 && at <= System.currentTimeMillis() + 60000);

		// Running the task on the test thread stands in for the Timer firing.
		task.run(); // the Timer's thread, 60 s on
		assertRestored(alert);
	}
}
