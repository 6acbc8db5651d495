/*
 * Reads this app's own version name and version code from the package manager, and falls back to
 * string resources when the package lookup throws NameNotFoundException.
 */
package cn.pribetia.tcm.yaodian.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.pribetia.tcm.yaodian.activity.R;

public class CustomUtil {

	public static String getVersion(Context context){
		String version;
		try {
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// The fallback is the app_version string resource.
			version = context.getString(R.string.app_version);
		}
		return version;
	}
	
	public static int getVersionCode(Context context){
		// Stays 0 when the package lookup fails and app_code does not parse as an int, because
		// that parse error is swallowed.
		int version=0;
		try {
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			try{
				version = Integer.parseInt(context.getString(R.string.app_code));
			}catch(Exception e1){
			}
		}
		return version;
	}
	
}
