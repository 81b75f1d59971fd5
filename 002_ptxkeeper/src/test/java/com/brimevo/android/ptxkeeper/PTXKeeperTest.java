/*
 * Checks when PTXKeeper starts the TPServices action under Robolectric. Each test sets what the
 * shadow ActivityManager reports and then builds a fresh keeper. Results are read two ways: from
 * the start intents the application records, and from the shadow's count of memory queries. Screen
 * broadcasts are delivered through the main looper to test pausing.
 */
package com.brimevo.android.ptxkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowServiceContext.class, ShadowMemoryActivityManager.class })
public class PTXKeeperTest
{
	private static final String ACTION = "com.brimevo.android.TPServices";
	private Application app;
	private ServiceController<PTXKeeper> mKeeper;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The semaphore is static, so permits left over from an earlier test would otherwise
		// satisfy the waits below.
		ShadowMemoryActivityManager.mCalls.drainPermits();
	}

	@After
	public void tearDown()
	{
		// Every test calls start(), so mKeeper is set by now; in the restart test it holds the
		// second keeper.
		mKeeper.destroy();
	}

	private void start()
	{
		mKeeper = Robolectric.buildService(PTXKeeper.class).create().startCommand(0, 1);
	}

	/** TPServices runs in the app's process, which uses nTotalPss kB. */
	private void running(int nTotalPss)
	{
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		// TPServices is listed inside one process named after its package, with pid 1234, so the
		// keeper has a process whose memory it can query.
		service.service = new ComponentName("com.brimevo.android.playtouch", "com.brimevo.android.playtouch.TPServices");
		shadowOf(am).setServices(Collections.singletonList(service));
		shadowOf(am).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo("com.brimevo.android.playtouch", 1234, null)));
		ShadowMemoryActivityManager.nTotalPss = nTotalPss;
	}

	private Intent started(long ms) throws InterruptedException
	{
		// Checks every 20 ms until the deadline and gives null on timeout, so a missing start is
		// reported only after ms milliseconds.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null)
				return intent;
		}
		return null;
	}

	private void screen(String action)
	{
		app.sendBroadcast(new Intent(action));
		// Running the main looper lets the keeper's receiver handle the broadcast before the test
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstPollStartsTheLockServiceWhenItIsGone() throws Exception
	{
		start();
		assertEquals(ACTION, started(3000).getAction());
	}

	@Test
	public void restartsTheLockServiceOnlyWhileItsProcessIsBelowTheLimit() throws Exception
	{
		running(3096);
		start();
		// Waits for a memory query first, so the null check below follows a decision the keeper
		// actually made.
		assertTrue(ShadowMemoryActivityManager.mCalls.tryAcquire(3, TimeUnit.SECONDS));
		assertNull(started(300));
		mKeeper.destroy();

		// At 3096 kB no start comes within 300 ms; at 3095 kB one comes within 3 s, so the
		// keeper's limit lies between them.
		running(3095);
		start();
		assertEquals(ACTION, started(3000).getAction());
	}

	@Test
	public void screenOffStopsPollingAndScreenOnResumesIt() throws Exception
	{
		// 5000 kB is above that limit, so no start intents interfere and only the polling is
		// observed.
		running(5000);
		start();
		assertTrue(ShadowMemoryActivityManager.mCalls.tryAcquire(3, TimeUnit.SECONDS));
		screen(Intent.ACTION_SCREEN_OFF);
		// The sleep lets a poll already under way finish, and the drain then discards its permit.
		// Six quiet seconds therefore show that polling stopped.
		Thread.sleep(300);
		ShadowMemoryActivityManager.mCalls.drainPermits();
		assertFalse(ShadowMemoryActivityManager.mCalls.tryAcquire(6, TimeUnit.SECONDS));

		screen(Intent.ACTION_SCREEN_ON);
		assertTrue(ShadowMemoryActivityManager.mCalls.tryAcquire(3, TimeUnit.SECONDS));
	}
}
