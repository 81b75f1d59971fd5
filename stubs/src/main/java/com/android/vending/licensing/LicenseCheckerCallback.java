// Stand-in for the licence-server library: only the members the launcher calls.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	/**
	 * Empty here, unlike the library's enum.
	 */
	public enum ApplicationErrorCode
	{
	}
}
