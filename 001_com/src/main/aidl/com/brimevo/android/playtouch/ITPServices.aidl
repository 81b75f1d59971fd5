package com.brimevo.android.playtouch;

// Bound by TPX and TPXKey in their APP modes to answer the lock screen TPServices started.
interface ITPServices
{
	// pkg passed the lock screen; sound plays the confirm sound
	void okTPService(String pkg, boolean sound);

	// pkg stays locked; vibrate shakes the phone for 100 ms
	void canceledTPService(String pkg, boolean vibrate);
}
