/*
 * Runs PTXKeeper's create and one start command under Robolectric, then prints each service-start
 * intent the application recorded. It asserts nothing.
 */
package com.brimevo.android.ptxkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Starts the keeper under Robolectric and prints what its first poll started (README's start command). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class KeeperStart
{
	@Test
	public void start() throws Exception
	{
		Robolectric.buildService(PTXKeeper.class).create().startCommand(0, 1);
		// The keeper's poll runs off the test thread, so this pause gives it time to start a
		// service before the queue is read.
		Thread.sleep(1000);
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			System.out.println("PTXKeeper started: " + intent);
	}
}
