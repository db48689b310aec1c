/*
 * Sends one install-referrer broadcast to the application and checks, through the log, that three
 * receivers each log the referrer they got, in a fixed order.
 */
package com.eltefen.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZanInstallReceiverTest
{
	@Test
	public void handsTheReferrerToEachSdkInTurn()
	{
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
		// Delivery waits for the main looper, so the looper is idled before the logs are read.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only lines that start with "referrer" are kept, so other log output cannot break the
			// comparison. The expected string also fixes the order the receivers ran in.
			if (item.msg.startsWith("referrer")) {
				lines.add(item.tag + " " + item.msg);
			}
		}
		assertEquals("[AnalyticsReceiver referrer: utm_source=store, ReferrerReceiver referrer: utm_source=store, "
				+ "InstallReceiver referrer: utm_source=store]", lines.toString());
	}
}
