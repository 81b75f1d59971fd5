/*
 * Replaces Robolectric's context so that validateServiceIntent accepts every intent. Tests that
 * name this shadow in their config can then reach services by action alone.
 */
package com.brimevo.android.playtouch;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Android lets a targetSdk 8 app start a service by its action alone; Robolectric refuses it. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceContext extends ShadowContextImpl
{
	/**
	 * The empty body skips the check, so no service intent is ever rejected.
	 */
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service)
	{
	}
}
