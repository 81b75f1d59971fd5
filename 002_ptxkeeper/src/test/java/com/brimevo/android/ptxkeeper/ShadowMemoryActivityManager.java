/*
 * Answers getProcessMemoryInfo with one MemoryInfo holding the value tests put in nTotalPss. It
 * releases one permit per call, so tests can wait for the keeper's memory queries.
 */
package com.brimevo.android.ptxkeeper;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.concurrent.Semaphore;

/** Supplies the process memory figures that Robolectric leaves out; each call is counted. */
@Implements(ActivityManager.class)
public class ShadowMemoryActivityManager extends ShadowActivityManager
{
	static volatile int nTotalPss;
	static final Semaphore mCalls = new Semaphore(0);

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo info = new Debug.MemoryInfo();
		// Only otherPss is set, and one entry is returned however many pids are asked for.
		info.otherPss = nTotalPss;
		mCalls.release();
		return new Debug.MemoryInfo[] { info };
	}
}
