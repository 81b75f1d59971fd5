/*
 * Keeps another service alive while the screen is on: a polling thread checks every five seconds
 * whether that service is running and how much memory its process holds. It requests a start when
 * the service is absent or its process's total PSS is under the limit. Loops stop cooperatively
 * through the shared volatile mThread: each runs only while that field still points at it.
 * Screen-off and destruction clear the field, and screen-on and each start command launch a fresh
 * poller.
 */
package com.brimevo.android.ptxkeeper;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.IBinder;

import java.util.List;

public class PTXKeeper extends Service implements Runnable
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	// Total PSS threshold in kB
	private static final int MEMORY_LIMIT = 3096;

	private volatile Thread mThread = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clearing the field makes a running poller exit at its next loop check, within about five
		// seconds.
		mThread = null;
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
		startThread(intent, startid);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		startThread(intent, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	public void startThread(Intent intent, int startid)
	{
		// Reassigning the field retires any earlier poller, because its loop test then fails.
		mThread = new Thread(this);
		mThread.start();
	}

	// Restarts TPServices when it is not running or its process uses too little memory
	@Override
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		while (mThread == thisThread)
		{
			ActivityManager am = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE);
			
			// Only up to 100 running services are listed, so a missing match also triggers a
			// start.
			List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
			boolean running = false;
			for(int i=0 ; i<services.size() ; ++i)
			{
				if(services.get(i).service.getClassName().equals("com.brimevo.android.playtouch.TPServices"))
				{
					running = true;
					break;
				}
			}
			
			if(running)
			{
				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
				// If no process has that name, pid stays -1 and nothing is started.
				int pid = -1;
				for (ActivityManager.RunningAppProcessInfo process : list)
				{
					if (process.processName.equals("com.brimevo.android.playtouch"))
					{
						pid = process.pid;
						break;
					}
				}
				if (pid != -1)
				{
					int pidPTX[] =
					{ pid };
					Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(pidPTX);
					if (memInfo != null)
					{
						// Example: 2000 kB total PSS is below 3096, so a start is requested; 5000
						// kB requests nothing.
						if (memInfo[0].getTotalPss() < MEMORY_LIMIT)
						{
							startService(new Intent().setAction("com.brimevo.android.TPServices"));
						}
					}
				}
			}
			else
			{
				startService(new Intent().setAction("com.brimevo.android.TPServices"));
			}

			try
			{
				// An interrupted sleep is ignored and the loop simply rechecks mThread.
				Thread.sleep(5000);
			}
			catch (Exception e)
			{
			}
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				mThread = null;
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				mThread = new Thread(PTXKeeper.this);
				mThread.start();
			}
		}
	};
}
