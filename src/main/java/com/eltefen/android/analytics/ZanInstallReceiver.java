/*
 * Hands each broadcast it receives to three SDK receivers in a fixed order, passing all of them
 * the same context and intent, then writes a debug log line once all three return.
 */
package com.eltefen.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.metaps.analytics.AnalyticsReceiver;

import it.partytrack.sdk.ReferrerReceiver;

import jp.appAdForce.android.InstallReceiver;

public class ZanInstallReceiver extends BroadcastReceiver
{
	public static String DEBUG_TAG = "ZanInstallReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Each broadcast gets fresh receiver instances, so no receiver state carries over between
		// broadcasts; if one receiver throws, the later ones and the log line are skipped.
		AnalyticsReceiver analyticsReceiver = new AnalyticsReceiver();
		analyticsReceiver.onReceive(context, intent);

		ReferrerReceiver referrerReceiver = new ReferrerReceiver();
		referrerReceiver.onReceive(context, intent);

		InstallReceiver installReceiver = new InstallReceiver();
		installReceiver.onReceive(context, intent);
		
		Log.d(DEBUG_TAG, "Install referrer intent received");
	}
}
