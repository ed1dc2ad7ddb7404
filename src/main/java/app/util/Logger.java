/*
 * Writes debug messages to the Android log under a caller-chosen tag or a default one, gated by
 * the global canLog switch. init sets the default tag and the switch. When setBroadCastIntent has
 * stored an action, each tagged write is also broadcast with "tag" and "log" extras through the
 * Context kept by init(Context, boolean).
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class Logger
{
	public static String TAG_CHANCE =	"MyPet_Chance";
	public static String TAG_CMD =		"MyPet_CMD";
	public static String TAG_RES =		"MyPet_Res";
	public static String TAG_EVENT =	"MyPet_Event";
	public static String TAG_DECO =		"MyPet_Deco";
	public static String TAG_PET = 		"MyPet_Pet";
	public static String TAG_ROAD = 	"MyPet_RoadMaster";
	public static String TAG_STREET =	"MyPet_Street";
	public static String TAG_TOUCH =	"MyPet_Touch";
	public static String TAG_TEMP =		"MyPet_TEMP";
	public static String TAG_GAME =		"MyPet_Game";
	public static String TAG_COMM = 	"MyPet_Comm";
	public static String TAG_SPEECH =	"MyPet_Speech";
	public static String TAG_HEART =	"MyPet_Heart";
	public static String TAG_IAB =		"MyPet_IAB";
	public static String TAG_AD = 		"MyPet_Ad";
	public static String TAG_RECOVER =	"MyPet_Recover";
	public static String TAG_STATE =	"MyPet_State";
	public static String TAG_CACHE =	"MyPet_Cache";
	public static String TAG_GOOGLE =	"MyPet_Google";
	public static String TAG_SNS =		"MyPet_SNS";
	public static String TAG_LIFECYCLE ="MyPet_LifeCycle";
	
	public static boolean canLog = true;
	/**
	 * Default tag, used only by the single-argument writeLog.
	 */
	static String logTag = "Logger";
	public static Intent broadCastIntent = null;
	public static Context context = null;
	
	/**
	 * Uses the package name as the default tag and keeps c, which broadcasting writes send
	 * through. The String overload sets no Context.
	 */
	public static void init(Context c, boolean enableLog)
	{
		logTag = c.getPackageName();
		context = c;
		canLog = enableLog;
	}
	
	public static void init(String logTag, boolean enableLog)
	{
		Logger.logTag = logTag;
		canLog = enableLog;
	}
	
	public static void writeLog(String iTag, String iLog)
	{
		if(!canLog) return;
		
		Log.d(iTag, iLog);
		if(broadCastIntent != null)
		{
			// The one stored Intent is reused, so these extras replace the previous message's
			// extras before each send.
			broadCastIntent.putExtra("tag", iTag);
			broadCastIntent.putExtra("log", iLog);
			context.sendBroadcast(broadCastIntent);
		}
	}
	
	public static void writeBundleLog(String iTag, Bundle b)
	{
		if(!canLog) return;
		
		if(b == null)
		{
			writeLog(iTag, "Null Bundle");
			return;
		}
		
		// Each entry is logged as "key : value". A nested Bundle logs "key : " and then its own
		// entries recursively, with no indentation to mark depth.
		Set<String> sSet = b.keySet();
		for(String key : sSet)
		{
			Object val = b.get(key);
			if(val instanceof Bundle)
			{
				writeLog(iTag, key + " : ");
				writeBundleLog(iTag, (Bundle)val);
			}
			else
			{
				writeLog(iTag, key + " : " + String.valueOf(val));
			}
		}
	}
	
	/**
	 * if you want to receive log broadcast from another module,
	 * set broadcast intent first.
	 * otherwise canBroadcast() returns false and no broadcast is sent.
	 */
	public static void setBroadCastIntent(String iAction)
	{
		// A null action turns broadcasting off.
		if(iAction == null) broadCastIntent = null;
		else
		{
			Intent i = new Intent();
			i.setAction(iAction);
			broadCastIntent = i;
		}
	}
	
	public static boolean canBroadcast()	{ return broadCastIntent != null; }
	
	public static void writeLog(String msg)
	{
		if(!canLog) return;
		Log.d(logTag, msg);
	}
}
