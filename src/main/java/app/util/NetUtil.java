/*
 * Answers device-identity and connectivity questions through the system TelephonyManager and
 * ConnectivityManager. The type-specific checks funnel into isNetworkConnected with a
 * ConnectivityManager type constant, while isInternetConnected looks at all networks the manager
 * reports.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 
 * Network Utility Class
 *
 */
public class NetUtil
{
	/**
	 * Tries the telephony device id first. It falls back to Settings.Secure.ANDROID_ID when that
	 * id is null or the call throws, for example without the phone permission, and returns null if
	 * both fail.
	 */
	public static String getDeviceId(Context context) {
		
		String res = null;
		try {
			TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			res = tManager.getDeviceId();
		} catch(Exception e) { }
		if(res == null) {
			try {
				 res = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch(Exception e) { }
		}
		return res;
	}
	
	/**
	 * Check if network is connected with ConnectivityManager Protocol Type
	 */
	public static boolean isNetworkConnected(Context context, int protocol)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(manager == null) return false;
		
		// A type the device does not support yields null info, which counts as not connected.
		NetworkInfo info = manager.getNetworkInfo(protocol);
		if(info == null) return false;
		
		// A connection that is still being set up counts as connected.
		return info.isConnectedOrConnecting();
		
	}
	
	/**
	 * Check if network is connected
	 */
	public static boolean isInternetConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(manager == null) return false;
		
		NetworkInfo[] infos = manager.getAllNetworkInfo();
		if(infos == null) return false;
		
		for(NetworkInfo each : infos) {
			if(each.isConnectedOrConnecting()) return true;
		}
		
		return false;
	}
		
	/**
	 * Check if network is connected with mobile or WiMAX
	 */
	public static boolean is3GConnected(Context context)
	{
		if(isNetworkConnected(context, ConnectivityManager.TYPE_MOBILE)) return true;
		if(isNetworkConnected(context, ConnectivityManager.TYPE_WIMAX)) return true;
		return false;
	}

	
	/**
	 * WiFi에 연결되어 있지 않으면 true를 반환한다.
	 */
	public static boolean hasNoWifi(Context context)
	{
		 return !isNetworkConnected(context, ConnectivityManager.TYPE_WIFI);
	}
}
