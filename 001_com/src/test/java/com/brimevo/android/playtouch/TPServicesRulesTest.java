/*
 * Checks which front app TPServices locks and how long an unlock lasts, all under Robolectric.
 * Each test writes the lock list and preferences, binds the service, then brings packages to the
 * front with watch and checks whether TouchPassX was started for them. okTPService on the
 * service's ITPServices interface stands in for a lock screen reporting success. Setting changes
 * only take effect because settings() also sets TPX_CFG, which the service clears to 0 once it has
 * reloaded. Idling the main looper advances the clock that drives the service's polling and relock
 * timers.
 */
package com.brimevo.android.playtouch;

import static com.brimevo.android.playtouch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Which front app TPServices locks, and for how long an unlock lasts. The test plays the lock screens' answers. */
@RunWith(RobolectricTestRunner.class)
public class TPServicesRulesTest
{
	/**
	 * Front packages used by the tests: setUp lists MAIL and GAME, while HOME is never listed.
	 */
	private static final String MAIL = "com.example.mail", GAME = "com.example.game", HOME = "com.example.home";
	/**
	 * Default preferences, shared with the service under test.
	 */
	private SharedPreferences pref;
	/**
	 * The bound service's interface, through which the tests give the lock screens' answers.
	 */
	private ITPServices svc;

	@Before
	public void setUp() throws Exception
	{
		// Written before the service is created at the end of setUp.
		list(MAIL, GAME);
		pref = PreferenceManager.getDefaultSharedPreferences(app());
		// With 3, both listed apps lock, as the MAIL and GAME checks in the tests show.
		pref.edit().putLong("TPX_CFGUSE032", 3).commit();
		// bindService creates the service and registers its binder, and asInterface wraps that
		// binder so okTPService calls reach the service.
		svc = ITPServices.Stub.asInterface(bindService().onBind(null));
	}

	/**
	 * Replaces the saved list with one TPPkg per name, kept in argument order; the first test
	 * reverses the order to show that the order matters.
	 */
	private static void list(String... pkgs) throws Exception
	{
		TPXCfg cfg = new TPXCfg();
		for (String pkg : pkgs)
			cfg.add(new TPPkg(pkg, pkg));
		save("touchpassx.cfg", cfg);
	}

	/** pkg comes to the front: is TouchPassX started for it? */
	private static boolean locks(String pkg)
	{
		// watch pops at most one started Intent, so an activity started during an earlier call can
		// still show up here.
		Intent i = watch(pkg);
		return i != null && i.getComponent().getClassName().equals(TouchPassX.class.getName()) && pkg.equals(i.getStringExtra("PackageName"));
	}

	/** As the settings screens leave them: the changed values with TPX_CFG set. */
	private SharedPreferences.Editor settings()
	{
		// The caller adds the changed values and must commit; without TPX_CFG the service keeps
		// its old settings.
		return pref.edit().putInt("TPX_CFG", 1);
	}

	@Test
	public void lockedAppsFollowTheListTheMasksAndTheSwitchesReloadedOnTpxCfg() throws Exception
	{
		// HOME is not on the list, so it comes to the front without a lock.
		assertFalse(locks(HOME));
		assertTrue(locks(MAIL));

		list(GAME, MAIL);
		// With the list now GAME, MAIL and the value 2, GAME (first) is not locked while MAIL
		// (second) still is.
		settings().putLong("TPX_CFGUSE032", 2).commit();
		assertFalse(locks(GAME));
		// The service has read the flag and cleared it, which shows the reload happened.
		assertEquals(0, pref.getInt("TPX_CFG", -1));
		assertTrue(locks(MAIL));

		// TPX_USE false stops all locking, even for listed apps.
		settings().putBoolean("TPX_USE", false).commit();
		assertFalse(locks(HOME));
		assertFalse(locks(MAIL));
		// Turning TPX_USE back on does not help while TPX_LOCK is 0.
		settings().putBoolean("TPX_USE", true).putInt("TPX_LOCK", 0).commit();
		assertFalse(locks(MAIL));

		// Registers HOME as the activity that answers the home intent, so the all-apps rule has a
		// home app to leave out.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = HOME;
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		// With TPX_ALLAPPS, an unlisted package locks, but the home app and this app's own package
		// do not.
		settings().putInt("TPX_LOCK", 1).putBoolean("TPX_ALLAPPS", true).commit();
		assertTrue(locks("com.example.other"));
		assertFalse(locks(HOME));
		assertFalse(locks(app().getPackageName()));
	}

	@Test
	public void oneLockScreenAtATimeAndOneLeftUnansweredLocksAgain()
	{
		assertTrue(locks(MAIL));
		// The lock screen from the previous call has not answered, so no second one is started.
		assertFalse(locks(MAIL));
		assertFalse(locks(app().getPackageName()));
		// After another app has been at the front, the unanswered MAIL locks again.
		assertTrue(locks(MAIL));
	}

	@Test
	public void unlocksFollowTheModeAndEndOnScreenOffOrAfterThePeriod() throws Exception
	{
		// "0": one unlock opens every locked app, until the screen goes off (TPX_SCREEN) or all of them are away for TPX_PERIOD (TPX_TIMER)
		assertTrue(locks(MAIL));
		// After one unlock in mode "0", GAME also opens without a lock.
		svc.okTPService(MAIL, false);
		assertFalse(locks(GAME));
		// Screen off ends the shared unlock, so GAME locks again.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(locks(GAME));
		settings().putBoolean("TPX_TIMER", true).putString("TPX_PERIOD", "60000").commit();
		svc.okTPService(GAME, false);
		assertFalse(locks(MAIL));
		// Sixty seconds with MAIL at the front do not end the unlock, so GAME still opens.
		idleFor(Duration.ofSeconds(60));
		assertFalse(locks(GAME));
		// Sixty seconds with only HOME at the front pass TPX_PERIOD, and MAIL locks again.
		front(HOME);
		idleFor(Duration.ofSeconds(60));
		assertTrue(locks(MAIL));
		// With TPX_SCREEN false, screen off no longer ends the unlock.
		settings().putBoolean("TPX_SCREEN", false).commit();
		svc.okTPService(MAIL, false);
		assertFalse(locks(MAIL));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(locks(GAME));

		// "1": each app is unlocked on its own
		settings().putString("TPX_MODE", "1").commit();
		assertTrue(locks(MAIL));
		// In mode "1", unlocking MAIL leaves GAME locked until it has its own answer.
		svc.okTPService(MAIL, false);
		assertTrue(locks(GAME));
		svc.okTPService(GAME, false);
		assertFalse(locks(MAIL));
		// The 60 s period from the earlier TPX_TIMER setting still ends each app's unlock.
		front(HOME);
		idleFor(Duration.ofSeconds(60));
		assertTrue(locks(MAIL));

		// "2": an unlocked app stays open only until another app comes to the front
		settings().putString("TPX_MODE", "2").commit();
		// In mode "2", a single other app at the front is enough to relock MAIL, with no wait.
		svc.okTPService(MAIL, false);
		assertFalse(locks(MAIL));
		assertFalse(locks(HOME));
		assertTrue(locks(MAIL));
	}

	@Test
	public void theRelockTimeCountsOnlyWhileTheUnlockedAppIsAway() throws Exception
	{
		settings().putString("TPX_MODE", "1").putBoolean("TPX_TIMER", true).putString("TPX_PERIOD", "60000").commit();
		assertTrue(locks(MAIL));
		svc.okTPService(MAIL, false);
		// Two minutes with MAIL at the front do not count toward the 60 s period.
		idleFor(Duration.ofMinutes(2));
		assertFalse(locks(MAIL));
		front(HOME);
		// Fifty seconds away are below the period, and MAIL coming back at the next check keeps it
		// open.
		idleFor(Duration.ofSeconds(50));
		assertFalse(locks(MAIL));
		front(HOME);
		// Sixty-one seconds away pass the 60000 ms period on their own.
		idleFor(Duration.ofSeconds(61));
		assertTrue(locks(MAIL));
	}

	@Test
	public void theTimeLimitEndsAnUnlockEvenWhileTheAppIsInUse() throws Exception
	{
		// TPX_LIMITE of 300000 ms (5 min) ends an unlock after 6 minutes even though MAIL is at
		// the front the whole time.
		settings().putString("TPX_LIMITE", "300000").commit();
		assertTrue(locks(MAIL));
		svc.okTPService(MAIL, false);
		idleFor(Duration.ofMinutes(6));
		assertTrue(locks(MAIL));

		// "-1" turns the limit off; okTPService answers the lock screen started by the previous
		// check.
		settings().putString("TPX_LIMITE", "-1").commit();
		svc.okTPService(MAIL, false);
		idleFor(Duration.ofMinutes(6));
		assertFalse(locks(MAIL));
	}

	private static void idleFor(Duration time)
	{
		// Moves the looper's clock forward by time and runs every task that falls due in that
		// span, including the service's timers.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}
}
