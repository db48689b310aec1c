package com.eltefen.android.system;

import android.app.Activity;

public class ZanFile 
{
	public static final String PATH_RESOURCE_ROOT = "android.resource://";
	public static final String PATH_RAW = "/raw";

	public static String GetPathRaw(Activity activity)
	{
		String package_name = activity.getApplicationContext().getPackageName();

		String path = PATH_RESOURCE_ROOT + package_name + PATH_RAW + "/";

		return(path);
	}
}
