// Stand-in for the licence-server library. No licence server can be had here, so every
// check is refused.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	/**
	 * Ignores its arguments; the library decodes the key here.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow();
	}

	public synchronized void onDestroy()
	{
	}
}
