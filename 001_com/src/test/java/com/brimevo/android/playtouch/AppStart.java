/*
 * Builds and resumes TouchPass, runs the main-looper work so the dialog it posts appears, then
 * prints that dialog's message and its two button labels. Nothing is asserted: the output shows
 * what a first start displays.
 */
package com.brimevo.android.playtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the launcher under Robolectric and prints the dialog it shows (README's start command). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceContext.class)
public class AppStart
{
	@Test
	public void start()
	{
		Robolectric.buildActivity(TouchPass.class).setup();
		// Without idling, the dialog posted during start-up may not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("TouchPass shows: " + shadowOf(dialog).getMessage());
		System.out.println("Buttons: [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
	}
}
