// Stand-in for the licence-server library: only the members the launcher calls.
package com.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * Ignores its arguments; the library builds its key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
