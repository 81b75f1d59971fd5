/*
 * Home-screen widget whose only action is a tap. onUpdate points the picture at a broadcast back
 * to this provider, and onReceive sends that broadcast to one of two screens according to the
 * licence preferences. Every other broadcast is passed to AppWidgetProvider.
 */
package com.brimevo.android.playtouch;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Home-screen widget. A tap on its picture comes back here as ACTION_TAP and opens the quick entry
 * TouchPassQ while the licence is granted, else the launcher TouchPass, whose licence check runs.
 */
public class TPXWidget extends AppWidgetProvider {
	private static final String ACTION_TAP = "com.brimevo.android.playtouch.TPXWidget.TAP";

	private SharedPreferences mPref;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tpxwidget);
		// The explicit component means only this provider receives the tap. Request code 0 and
		// flags 0 give all widget instances the same PendingIntent.
		views.setOnClickPendingIntent(R.id.imgview, PendingIntent.getBroadcast(context, 0, new Intent(context, TPXWidget.class).setAction(ACTION_TAP), 0));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!ACTION_TAP.equals(intent.getAction())) {
			// AppWidgetProvider turns update broadcasts into the onUpdate call above.
			super.onReceive(context, intent);
			return;
		}

		mPref = PreferenceManager.getDefaultSharedPreferences(context);

		// Granted as TPBR decides it: signed, or TPX_PUBLISH 0, which never checks.
		Intent newIntent;
		// An unset TPX_PUBLISH reads as 1, so with neither key set the tap opens TouchPass.
		if(mPref.getBoolean("TPX_SIGNED", false) || mPref.getInt("TPX_PUBLISH", 1) == 0) {
			newIntent = new Intent(context, TouchPassQ.class);
			newIntent.putExtra("TPX_WIDGET", true);
		} else {
			newIntent = new Intent(context, TouchPass.class);
		}
		// A start from a receiver's context has no task of its own, so NEW_TASK is required.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newIntent);
	}
}
