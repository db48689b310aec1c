/*
 * Checks that ZanSystem, once given an activity, reports the app's package name, and that ZanFile
 * builds the android.resource URI of that package's raw folder, ending in a slash.
 */
package com.eltefen.android.system;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZanSystemTest
{
	@Test
	public void namesThePackageAndItsRawFolder()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZanSystem.Init(activity);
		assertEquals("com.eltefen.syachihocall", ZanSystem.GetPackageName());
		assertEquals("android.resource://com.eltefen.syachihocall/raw/", ZanFile.GetPathRaw(activity));
		ZanSystem.Term();
	}
}
