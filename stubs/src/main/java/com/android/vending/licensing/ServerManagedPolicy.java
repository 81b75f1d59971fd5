// Stand-in for the licence-server library: only the members the launcher calls.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
	/**
	 * Keeps nothing, unlike the library.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
