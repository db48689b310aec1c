package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the install-tracking SDK's receiver (an ad service, not served here). It only logs
 * the referrer that it was handed.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("ReferrerReceiver", "referrer: " + intent.getStringExtra("referrer"));
	}
}
