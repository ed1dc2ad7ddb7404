/*
 * Wraps the app's two SharedPreferences files, "Default" and "Config", and keeps two rotating
 * backup copies of each beside the live XML. initPref must run first: it computes the file paths
 * and, when a live file is empty or does not parse, replaces it with the older backup. Setters
 * rotate the backups, write through an Editor and then copy the live file into the newer backup.
 * Getters read straight from SharedPreferences.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 
 * SharedPreference Utility Class
 * 
 *
 */
public class PrefUtil
{
	
	/**
	 * These paths are null until initPref runs. The "_" files are the newer backups and the "__"
	 * files the older ones.
	 */
	public static String configFilename, prefFilename;
	public static String configBackupFilename, prefBackupFilename;
	public static String configBackupFilename2, prefBackupFilename2;
	
	public static void initPref(Context c)
	{
		String path = c.getFilesDir().toString();
		// Drops the last path segment to reach the app data folder, so a files dir of /x/app/files
		// gives /x/app/shared_prefs/Config.xml.
		path = path.substring(0, path.lastIndexOf('/'));
		configFilename = path+"/shared_prefs/"+CONFIG_PREF_NAME+".xml";
		configBackupFilename = path+"/shared_prefs/_"+CONFIG_PREF_NAME+".xml";
		configBackupFilename2 = path+"/shared_prefs/__"+CONFIG_PREF_NAME+".xml";
		prefFilename = path+"/shared_prefs/"+DEF_PREF_NAME+".xml";
		prefBackupFilename = path+"/shared_prefs/_"+DEF_PREF_NAME+".xml";
		prefBackupFilename2 = path+"/shared_prefs/__"+DEF_PREF_NAME+".xml";
		
		// Recovery restores the "__" copy, which holds the backup taken one write before the
		// newest "_" copy.
		if(!isXmlValid(configFilename))
		{
			if(Logger.canLog) Logger.writeLog(Logger.TAG_RECOVER, "Recover Pref : "+configFilename);
			FileUtil.deleteFile(configFilename);
			FileUtil.move(configBackupFilename2, configFilename);
		}
		if(!isXmlValid(prefFilename))
		{
			if(Logger.canLog) Logger.writeLog(Logger.TAG_RECOVER, "Recover Pref : "+prefFilename );
			FileUtil.deleteFile(prefFilename);
			FileUtil.move(prefBackupFilename2, prefFilename);
		}
	}
	
	/**
	 * A file counts as valid only if its reported size is non-zero and a DOM parser reads it
	 * without throwing. Any throwable marks it invalid.
	 */
	static boolean isXmlValid(String iFileAddress)
	{
		long size = FileUtil.getFileSize(iFileAddress);
		if(size == 0)
		{
			if(Logger.canLog) Logger.writeLog(Logger.TAG_RECOVER, "XML Size 0 : "+iFileAddress);
			return false;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// preference files need no DTD; refuse it where the parser supports that
			try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch(Throwable ignored) {}
			factory.newDocumentBuilder().parse(new File(iFileAddress));
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			if(Logger.canLog) Logger.writeLog(Logger.TAG_RECOVER, "XML Parse Error : "+iFileAddress);
			return false;
		}
		return true;
	}
	
	/**
	 * Default SharedPref Name
	 */
	public static final String DEF_PREF_NAME = "Default";
	public static final String CONFIG_PREF_NAME = "Config";

	
	/**
	 * Clears only the Default file and deletes both of its backups. The Config file and its
	 * backups stay as they are.
	 */
	public static void clearAll(Context c)
	{
		SharedPreferences.Editor e = getPref(c, DEF_PREF_NAME).edit();
		e.clear();
		e.apply(); 
		
		FileUtil.deleteFile(prefBackupFilename);
		FileUtil.deleteFile(prefBackupFilename2);
	}
	
	/**
	 * get SharedPref
	 */
	public static SharedPreferences getPref(Context c, String fileName)
	{
		// fileName is a preference name such as DEF_PREF_NAME, not a path. The platform stores it
		// as shared_prefs/<name>.xml, which the paths built in initPref depend on.
		return c.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);		
	}

	/**
	 * set String Value of SharedPref
	 */
	public static void setStrValue(SharedPreferences.Editor pref, String key, String strValue) {
		
		// Only puts the value into the caller's Editor. The caller applies it, and no backup
		// rotation happens.
		pref.putString(key, strValue);
	}
	
	/**
	 * set String Value of SharedPref
	 */
	public static void setStrValue(Context c, String key, String strValue)
	{
		// Skips the write when the stored string already equals strValue. The sentinel default
		// makes an absent key compare unequal, and a null strValue always writes.
		if(strValue != null && strValue.equals(getStrValue(c, key, "----------"))) return;
		
		// The order matters: the newer backup moves to the older slot before the edit, and the
		// live file is copied to the newer slot after apply(). Each write therefore shifts both
		// backups one step.
		FileUtil.deleteFile(prefBackupFilename2);
		FileUtil.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences.Editor e = getPref(c, DEF_PREF_NAME).edit();
		e.putString(key, strValue);
		e.apply(); 
		
		FileUtil.copy(prefFilename, prefBackupFilename);
	}
	
	/**
	 * set integer Value of SharedPref
	 */
	public static void setIntValue(Context c, String key, int intValue)
	{
		// An absent key reads as -999999 here, so writing -999999 to a key that is not stored is
		// skipped.
		if(getIntValue(c, key, -999999) == intValue) return;
		
		FileUtil.deleteFile(prefBackupFilename2);
		FileUtil.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences.Editor e = getPref(c, DEF_PREF_NAME).edit();
		e.putInt(key, intValue);
		e.apply(); 
		
		FileUtil.copy(prefFilename, prefBackupFilename);
	}

	/**
	 * set long Value of SharedPref
	 */
	public static void setLongValue(Context c, String key, long longValue)
	{
		if(getLongValue(c, key, -999999) == longValue) return;
		
		FileUtil.deleteFile(prefBackupFilename2);
		FileUtil.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences.Editor e = getPref(c, DEF_PREF_NAME).edit();
		e.putLong(key, longValue);
		e.apply(); 
		
		FileUtil.copy(prefFilename, prefBackupFilename);
	}

	/**
	 * set float Value of SharedPref
	 */
	public static void setFloatValue(Context c, String key, float floatValue)
	{
		if(getFloatValue(c, key, -999999) == floatValue) return;
		
		FileUtil.deleteFile(prefBackupFilename2);
		FileUtil.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences.Editor e = getPref(c, DEF_PREF_NAME).edit();
		e.putFloat(key, floatValue);
		e.apply(); 
		
		FileUtil.copy(prefFilename, prefBackupFilename);
	}

	/**
	 * set boolean Value of SharedPref
	 */
	public static void setBoolValue(Context c, String key, boolean boolValue)
	{
		// Unlike the other setters, this one has no unchanged-value check, so every call rotates
		// the backups.
		FileUtil.deleteFile(prefBackupFilename2);
		FileUtil.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences.Editor e = getPref(c, DEF_PREF_NAME).edit();
		e.putBoolean(key, boolValue);
		e.apply(); 
		
		FileUtil.copy(prefFilename, prefBackupFilename);
	}
	
	/**
	 * get String value of SharedPref
	 */
	public static String getStrValue(Context c, String key, String def)
	{
		return getPref(c, DEF_PREF_NAME).getString(key, def);
	}
	
	/**
	 * get int value of SharedPref
	 */
	public static int getIntValue(Context c, String key, int def)
	{
		return getPref(c, DEF_PREF_NAME).getInt(key, def);
	}

	/**
	 * get long value of SharedPref
	 */
	public static long getLongValue(Context c, String key, long def)
	{
		return getPref(c, DEF_PREF_NAME).getLong(key, def);
	}

	/**
	 * get float value of SharedPref
	 */
	public static float getFloatValue(Context c, String key, float def)
	{
		return getPref(c, DEF_PREF_NAME).getFloat(key, def);
	}

	/**
	 * get boolean value of SharedPref
	 */
	public static boolean getBoolValue(Context c, String key, boolean def)
	{
		return getPref(c, DEF_PREF_NAME).getBoolean(key, def);
	}
	
	/**
	 * remove key-value item from SharedPref 
	 */
	public static void removeValue(Context c, String key)
	{
		// Rotates the backups the same way as the setters, even when the key is absent.
		FileUtil.deleteFile(prefBackupFilename2);
		FileUtil.move(prefBackupFilename, prefBackupFilename2);
		
		SharedPreferences.Editor e = getPref(c, DEF_PREF_NAME).edit();
		e.remove(key);
		e.apply(); 
		
		FileUtil.copy(prefFilename, prefBackupFilename);
	}
	
	public static String getConfigString(Context c, String k, String d)
	{
		return getPref(c, CONFIG_PREF_NAME).getString(k, d);
	}
	
	/**
	 * Config counterpart of setStrValue; it rotates the Config backups instead of the Default
	 * ones.
	 */
	public static void setConfigString(Context c, String k, String v)
	{
		if(v != null && v.equals(getConfigString(c, k, "--------"))) return;
		FileUtil.deleteFile(configBackupFilename2);
		FileUtil.move(configBackupFilename, configBackupFilename2);
		SharedPreferences.Editor e = getPref(c, CONFIG_PREF_NAME).edit();
		e.putString(k, v);
		e.apply();
		FileUtil.copy(configFilename, configBackupFilename);
	}
	
	public static boolean getConfigBool(Context c, String k, boolean d)
	{
		return getPref(c, CONFIG_PREF_NAME).getBoolean(k, d);
	}
	
	/**
	 * Like setBoolValue, this writes and rotates the backups on every call.
	 */
	public static void setConfigBool(Context c, String k, boolean v)
	{
		FileUtil.deleteFile(configBackupFilename2);
		FileUtil.move(configBackupFilename, configBackupFilename2);
		SharedPreferences.Editor e = getPref(c, CONFIG_PREF_NAME).edit();
		e.putBoolean(k, v);
		e.apply();
		FileUtil.copy(configFilename, configBackupFilename);
	}
	
	public static long getConfigLong(Context c, String k, long d)
	{
		return getPref(c, CONFIG_PREF_NAME).getLong(k, d);
	}
	
	public static void setConfigLong(Context c, String k, long v)
	{
		// Same skip rule as setIntValue, with -999999 as the absent-key sentinel.
		if(getConfigLong(c, k, -999999) == v) return;
		FileUtil.deleteFile(configBackupFilename2);
		FileUtil.move(configBackupFilename, configBackupFilename2);
		SharedPreferences.Editor e = getPref(c, CONFIG_PREF_NAME).edit();
		e.putLong(k, v);
		e.apply();
		FileUtil.copy(configFilename, configBackupFilename);
	}
	
	public static float getConfigFloat(Context c, String k, float d)
	{
		return getPref(c, CONFIG_PREF_NAME).getFloat(k, d);
	}
	
	public static void setConfigFloat(Context c, String k, float v)
	{
		if(getConfigFloat(c, k, -999999) == v) return;
		FileUtil.deleteFile(configBackupFilename2);
		FileUtil.move(configBackupFilename, configBackupFilename2);
		SharedPreferences.Editor e = getPref(c, CONFIG_PREF_NAME).edit();
		e.putFloat(k, v);
		e.apply();
		FileUtil.copy(configFilename, configBackupFilename);
	}
	
	public static void removeConfigValue(Context c, String k)
	{
		FileUtil.deleteFile(configBackupFilename2);
		FileUtil.move(configBackupFilename, configBackupFilename2);
		SharedPreferences.Editor e = getPref(c, CONFIG_PREF_NAME).edit();
		e.remove(k);
		e.apply();
		FileUtil.copy(configFilename, configBackupFilename);
	}
}
