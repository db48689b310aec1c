/*
 * Holds one activity in static state for package lookups; Init must precede GetPackageName, which
 * fails after Term because the activity is then null.
 */
package com.eltefen.android.system;

import android.app.Activity;

public class ZanSystem 
{
	public static Activity mActivity;
	public static boolean mInitialized;

	public static void Init(Activity activity){
		mActivity = activity;
		mInitialized = true;
	}

	public static void Term(){
		mActivity = null;
		mInitialized = false;
	}

	public static String GetPackageName(){
		return(mActivity.getPackageName());
	}

}
