/*
 * Tests the pattern editor TPFW by sending synthetic touches to its TPFWView. Coordinates are
 * given on a 480x800 design screen and scaled to the device's pixels. open builds the activity,
 * computes the scale, starts the surface by hand and waits until the view accepts keys. After each
 * test, end destroys the surface. trace turns point lists into strokes, waitFor polls the view's
 * state, and exit returns the activity result. The class also covers the hand-offs to TPXEnv,
 * TPFWEnv, the gallery picker and TouchPassQ, and registers ShadowServiceContext so that services
 * can be reached by action alone.
 */
package com.brimevo.android.playtouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class TPFWTest
{
	// Button centres on the 480x800 design screen.
	static final int[] EXIT = { 61, 700 }, IMAGE = { 150, 700 }, PASSWORD = { 240, 700 }, TRAIN = { 328, 700 },
			NEXT = { 417, 700 }, SAVE = { 409, 702 }, CANCEL = { 69, 702 };
	// Two different strokes, design coordinates. TPFWView states: 0 main, 3 picture loaded, 4 new stroke,
	// 6 leave prompt, 7 confirm stroke, 9 mismatch, 11 train, 12 train result, 13 no pattern yet, 16 reset.
	static final int[] A = { 100, 150, 380, 150, 380, 450 }, B = { 100, 450, 100, 150 };

	private TPFW fw;
	private TPFWView view;
	/**
	 * Design pixels per device pixel on each axis, set by open.
	 */
	private float sx, sy;

	private void open(Intent intent) throws Exception
	{
		fw = Robolectric.buildActivity(TPFW.class, TestSupport.parcel(intent)).setup().get();
		// The TPFWView is the only content view, found as the first child of the content frame.
		view = (TPFWView) ((ViewGroup) fw.findViewById(android.R.id.content)).getChildAt(0);
		DisplayMetrics m = new DisplayMetrics();
		fw.getWindowManager().getDefaultDisplay().getMetrics(m);
		// For example, a screen 320 px wide gives sx = 1.5, so design x 240 lands on pixel 160.
		sx = 480f / m.widthPixels;
		sy = 800f / m.heightPixels;
		// The surface callback is called directly. The loop then waits up to 5 s for
		// enableKeyInput to report true.
		view.surfaceCreated(view.getHolder());
		for (int i = 0; i < 250 && !view.enableKeyInput(); i++)
			Thread.sleep(20);
	}

	@After
	public void end()
	{
		// view stays null when a test never called open.
		if (view != null)
			view.surfaceDestroyed(view.getHolder());
	}

	private void touch(int action, int x, int y)
	{
		// Design coordinates are divided by the scale to get the device pixels that the view
		// receives.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x / sx, y / sy, 0));
	}

	/** Down at the first point, moves in small steps through the others, up at the last. */
	private void trace(int... p)
	{
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Each segment becomes 20 moves in integer steps. For example, from (100,150) to (380,150)
		// the first move is at x = 100 + 280·1/20 = 114.
		for (int i = 2; i < p.length; i += 2)
			for (int k = 1; k <= 20; k++)
				touch(MotionEvent.ACTION_MOVE, p[i - 2] + (p[i] - p[i - 2]) * k / 20, p[i - 1] + (p[i + 1] - p[i - 1]) * k / 20);
		touch(MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1]);
	}

	private void waitFor(int state) throws Exception
	{
		for (int i = 0; i < 250 && view.getState() != state; i++)
			Thread.sleep(20);
		// Fails if the state was not reached within 250 × 20 ms.
		assertEquals(state, view.getState());
	}

	/** Stroke A, Next, A again, Save; back on the main screen. */
	private void newPattern() throws Exception
	{
		trace(A);
		trace(NEXT);
		// After Next the view waits for the confirming stroke, so the change to state 7 is
		// immediate.
		assertEquals(7, view.getState());
		trace(A);
		trace(SAVE);
		waitFor(0);
	}

	private boolean buzzed()
	{
		// The vibrator is sampled first. The main looper then runs one second ahead, so a later
		// call sees only a new vibration.
		boolean b = shadowOf((Vibrator) fw.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return b;
	}

	private Intent exit()
	{
		// EXIT on the main screen finishes with RESULT_OK; the result intent is parceled as a real
		// hand-off would be.
		trace(EXIT);
		assertTrue(fw.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fw).getResultCode());
		return TestSupport.parcel(shadowOf(fw).getResultIntent());
	}

	@Test
	public void newPatternSavedAndExitedIsWrittenByTheSettingsAndOpensThePatternLock() throws Exception
	{
		// TPX_FIRST is stored false before TPXEnv opens.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("TPX_FIRST", false).commit();
		Intent in = new Intent().putExtra("TPFW_DAT", new TPFWDat()).putExtra("TPX_CFG", new TPXCfg());
		TPXEnv env = Robolectric.buildActivity(TPXEnv.class, in).setup().get();
		env.findViewById(R.id.settpfw).performClick();
		Intent toFw = shadowOf(env).getNextStartedActivity();
		open(toFw);
		trace(PASSWORD);
		assertEquals(4, view.getState());
		assertEquals(fw.getString(R.string.passworddetail), ShadowToast.getTextOfLatestToast());
		newPattern();
		// The editor's result is fed back into TPXEnv, which stores it. A fresh TouchPassQ then
		// starts TPX with the saved pattern.
		shadowOf(env).receiveResult(toFw, Activity.RESULT_OK, exit());
		Intent tpx = shadowOf(Robolectric.buildActivity(TouchPassQ.class).setup().get()).getNextStartedActivity();
		assertEquals(TPX.class.getName(), tpx.getComponent().getClassName());
		// Stroke A crosses more than 3 cells, and the pattern TPX receives must compare equal to
		// the one just drawn.
		assertTrue(view.mTPFWDat.size() > 3);
		assertTrue(view.mTPFWDat.compare((TPFWDat) tpx.getSerializableExtra("TPFW_DAT")));
	}

	@Test
	public void differingSecondStrokeStartsOverAndTrainingComparesWithTheSavedPattern() throws Exception
	{
		open(new Intent().putExtra("TPFW_DAT", new TPFWDat()));
		trace(TRAIN);
		// Training before any pattern exists gives state 13; CANCEL leaves it.
		assertEquals(13, view.getState());
		trace(CANCEL);
		trace(PASSWORD);
		trace(A);
		trace(NEXT);
		trace(B);
		// The confirming stroke B differs from A, so the view enters the mismatch state 9,
		// vibrates and then returns to state 4 by itself.
		assertEquals(9, view.getState());
		assertTrue(buzzed());
		waitFor(4);
		trace(NEXT);
		// Next in state 4 stays there, because no stroke has been drawn since the mismatch.
		assertEquals(4, view.getState());
		newPattern();
		trace(TRAIN);
		assertEquals(11, view.getState());
		assertEquals(fw.getString(R.string.train_taost), ShadowToast.getTextOfLatestToast());
		// Clearing the played sounds lets the assertion below see only this stroke's sound.
		shadowOf(view.mSoundPool).clearPlayed();
		trace(A);
		assertEquals(12, view.getState());
		assertTrue(shadowOf(view.mSoundPool).wasResourcePlayed(R.raw.effect));
		// A matching training stroke plays the effect without vibrating; the differing stroke B
		// vibrates.
		assertFalse(buzzed());
		trace(B);
		assertTrue(buzzed());
	}

	public static class Gallery extends ContentProvider
	{
		/**
		 * Static, because Robolectric creates the provider instance; the test sets the path before
		 * registering it.
		 */
		static String path;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path, 90 });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void galleryPictureBecomesTheBackgroundSavedWithThePattern() throws Exception
	{
		File img = new File(TestSupport.app().getCacheDir(), "pick.png");
		ImageIO.write(new BufferedImage(1600, 1000, BufferedImage.TYPE_INT_RGB), "png", img);
		Gallery.path = img.getPath();
		Robolectric.setupContentProvider(Gallery.class, "h9.gallery");
		open(new Intent().putExtra("TPFW_DAT", new TPFWDat()));
		trace(IMAGE);
		Intent pick = shadowOf(fw).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picker's result URI points at Gallery, and loading it puts the view in state 3.
		shadowOf(fw).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://h9.gallery/1")));
		assertEquals(3, view.getState());
		// SAVE in state 3 keeps the picture and moves on to drawing a new stroke (state 4).
		trace(SAVE);
		assertEquals(4, view.getState());
		newPattern();
		Bitmap bg = BitmapFactory.decodeFile(fw.getFileStreamPath("user_tpds.png").getPath());
		// The stored background is scaled to the device screen. 480 / sx is the width in pixels,
		// so a 320x480 screen expects "320x480".
		assertEquals(Math.round(480 / sx) + "x" + Math.round(800 / sy), bg.getWidth() + "x" + bg.getHeight());
		TPFWDat dat = (TPFWDat) exit().getSerializableExtra("TPFW_DAT");
		assertEquals(img.getPath(), dat.getImage());
		// The image path and orientation in the saved data come from Gallery's row.
		assertEquals(90, dat.getOrientation());
	}

	@Test
	public void backWaitsForTheFirstFrameIsConsumedInAStepAndExitsFromTheMainScreen() throws Exception
	{
		fw = Robolectric.buildActivity(TPFW.class, new Intent().putExtra("TPFW_DAT", new TPFWDat())).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Before the surface exists, Back is not consumed.
		assertFalse(fw.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		open(new Intent().putExtra("TPFW_DAT", new TPFWDat()));
		trace(PASSWORD);
		// During a step, Back is consumed and the activity does not finish.
		assertTrue(fw.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(fw.isFinishing());
		trace(PASSWORD);
		assertEquals(6, view.getState());
		trace(SAVE);
		// SAVE at the leave prompt returns to the main screen, where Back finishes the activity.
		assertTrue(fw.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(fw.isFinishing());
	}

	/** Opens the settings with sound, and hands their result back once they close. */
	private void settings(String sound)
	{
		// The sound is stored before Next, so TPFWEnv opens with it and returns it in its result.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("TPFW_CONFIRMSOUND", sound).commit();
		trace(NEXT);
		Intent toEnv = shadowOf(fw).getNextStartedActivity();
		TPFWEnv env = Robolectric.buildActivity(TPFWEnv.class, TestSupport.parcel(toEnv)).setup().get();
		env.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(fw).receiveResult(toEnv, Activity.RESULT_OK, TestSupport.parcel(shadowOf(env).getResultIntent()));
	}

	/** A matching training stroke, then Back and OK to the main screen. */
	private void trainMatch()
	{
		trace(TRAIN);
		trace(A);
		assertEquals(12, view.getState());
		// EXIT from the training result brings up a prompt, and SAVE there returns to state 0.
		trace(EXIT);
		trace(SAVE);
		assertEquals(0, view.getState());
	}

	@Test
	public void customSoundThatCannotPlayIsDroppedAndAPausePendingWhenSettingsReplaceTheSoundIsCancelled() throws Exception
	{
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread are collected instead of ending the run; the old handler comes
		// back in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// Every source lasts 3000 ms, so the chime is still pending its end-of-sound pause when
		// the sound is replaced.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Setting this path as a data source throws, so the stored custom sound cannot be played.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.ogg"), new IOException("gone"));
		// as the platform, which throws on a call its player's state does not allow
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("TPFW_CONFIRMSOUND", "/sdcard/gone.ogg").commit();
		try
		{
			open(new Intent().putExtra("TPFW_DAT", new TPFWDat()));
			trace(PASSWORD);
			newPattern();
			trainMatch();
			settings("/sdcard/chime.ogg");
			trainMatch(); // plays the chime, to pause when it ends
			settings(fw.getString(R.string.defaultsound));
			// The 3.5 s sleep outlasts the 3000 ms chime, so any pause still scheduled for the
			// replaced player would run now.
			Thread.sleep(3500);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		// No thread may have thrown during the run.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void settingsKeepThePatternUnlessResetWhichShowsTheResetMessage() throws Exception
	{
		TPFWDat dat = new TPFWDat();
		dat.add(new TPCell(false, 1, 1, 12, 12, 23, 23));
		open(new Intent().putExtra("TPFW_DAT", dat));
		trace(NEXT);
		Intent toEnv = shadowOf(fw).getNextStartedActivity();
		TPFWEnv env = Robolectric.buildActivity(TPFWEnv.class, TestSupport.parcel(toEnv)).setup().get();
		env.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(fw).receiveResult(toEnv, Activity.RESULT_OK, TestSupport.parcel(shadowOf(env).getResultIntent()));
		// Returning from settings without a reset keeps the main screen and the one-cell pattern.
		assertEquals(0, view.getState());
		assertEquals(1, view.mTPFWDat.size());
		trace(NEXT);
		toEnv = shadowOf(fw).getNextStartedActivity();
		env = Robolectric.buildActivity(TPFWEnv.class, TestSupport.parcel(toEnv)).setup().get();
		env.findPreference("TPFW_RESET").performClick(env.getPreferenceScreen());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		shadowOf(fw).receiveResult(toEnv, Activity.RESULT_OK, TestSupport.parcel(shadowOf(env).getResultIntent()));
		// A reset made in settings empties the pattern and shows state 16. After CANCEL, training
		// finds no pattern (13).
		assertEquals(16, view.getState());
		assertTrue(view.mTPFWDat.isEmpty());
		trace(CANCEL);
		trace(TRAIN);
		assertEquals(13, view.getState());
	}
}
