package jp.appAdForce.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the install-tracking SDK's receiver (an ad service, not served here). It only logs
 * the referrer that it was handed.
 */
public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("InstallReceiver", "referrer: " + intent.getStringExtra("referrer"));
	}
}
