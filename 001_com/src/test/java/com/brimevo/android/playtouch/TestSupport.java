/*
 * Every helper works on the one Robolectric application and its main looper, so what they set,
 * such as the task list, saved files or the bound service, lasts until the test ends. lock builds
 * on parcel, and watch builds on front and the looper clock.
 */
package com.brimevo.android.playtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Plays the host's part in tests: parcelled intents, the front app, bound service, SMS delivery. */
public class TestSupport
{
	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static void idle()
	{
		// Runs every main-looper task already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android parcels every Intent that passes between activities: Serializable extras arrive as copies. */
	public static Intent parcel(Intent intent)
	{
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start; without it the read would begin at the end of what was written.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// The copy has been read out completely, so the parcel can go back to the pool.
		parcel.recycle();
		return copy;
	}

	/** The parcelled Intent the launchers send to a lock screen (no package: ENV/ENVQ modes). */
	public static Intent lock(Class<?> screen, int start, TPFWDat dat, int retry)
	{
		// The TPXCfg is empty and no package extra is set.
		return parcel(new Intent(app(), screen).putExtra("TPX_START", start).putExtra("TPFW_DAT", dat).putExtra("TPX_CFG", new TPXCfg()).putExtra("TPX_RETRY", retry));
	}

	/** Puts an activity of pkg at the front of the task list. */
	public static void front(String pkg)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		// Replaces the whole task list with this single task.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Puts pkg at the front for 600 ms (TPServices looks every 500 ms): the activity started meanwhile, or null. */
	public static Intent watch(String pkg)
	{
		front(pkg);
		// 600 ms covers at least one 500 ms poll.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		// Pops the oldest activity started through the application and not yet read; null if there
		// is none.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Writes obj serialized to the app's private file name, as the app saves touchpass.dat and touchpassx.cfg. */
	public static void save(String name, Object obj) throws java.io.IOException
	{
		// Mode 0 is private to the app and replaces an existing file.
		try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(app().openFileOutput(name, 0)))
		{
			oos.writeObject(obj);
		}
	}

	/** Creates TPServices and registers its binder for bindService, as the system would. */
	public static TPServices bindService()
	{
		// setupService runs onCreate; registering the binder lets the app's bindService calls
		// connect to this instance.
		TPServices svc = Robolectric.setupService(TPServices.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TPServices.class), svc.onBind(null));
		// Delivers the queued service connections.
		idle();
		return svc;
	}

	/** An SMS_RECEIVED broadcast of one GSM SMS-DELIVER PDU from sender (digits only) with body. */
	public static Intent sms(String sender, String body)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		// The length byte counts digits, not bytes.
		pdu.write(sender.length());
		pdu.write(0x81);
		// An odd digit count is padded with F. For "5551234" this gives "5551234F", written
		// pair-swapped as 0x55, 0x15, 0x32, 0xF4.
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		pdu.write(0x00);
		pdu.write(0x08);
		byte[] time = { 0x11, 0x01, 0x01, 0x21, 0x43, 0x65, 0x00 };
		pdu.write(time, 0, time.length);
		// Two bytes per character: "Hi" gives a length byte of 4. write keeps only the low 8 bits,
		// so a body must stay within 127 characters.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		// Tells the platform's PDU parser that this is a 3GPP message.
		intent.putExtra("format", "3gpp");
		return intent;
	}
}
