/*
 * Wraps org.json access so that callers get null, -1 or a given default instead of a
 * JSONException. It parses objects from strings or from an entry inside a zip archive, reads typed
 * fields and "x,y" points with fallbacks, and searches and edits JSONArrays. The path-based zip
 * overload opens the archive and hands it to the ZipFile overload. insertJSONObjectToArray changes
 * the given array in place, while the remove and insert helpers build and return a new JSONArray
 * and leave the source as it was.
 */
package app.util;

import android.graphics.Point;
import android.graphics.PointF;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * JSONObject Parsing Util Class
 *
 */
public class JSONUtil
{
	/**
	 * Opens the archive, parses the entry through the ZipFile overload, then closes the archive
	 * whether or not parsing succeeded. Any failure, including a missing archive, is printed and
	 * yields null.
	 */
	public static JSONObject parseJSONStringFromZipFile(String zipPathFileName, String internalFullFileName)
	{
		JSONObject target = null;
		ZipFile zipFile = null;
		try
		{
			zipFile = new ZipFile(zipPathFileName);
			target = parseJSONStringFromZipFile(zipFile, internalFullFileName);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		if(zipFile != null)
		{
			try { zipFile.close(); } catch (Throwable e) {}
		}
		return target;
	}
	
	/**
	 * The ZipFile stays open for the caller to close; only the entry stream is closed here. A
	 * missing entry, a read error or invalid JSON all end in the catch and return null.
	 */
	public static JSONObject parseJSONStringFromZipFile(ZipFile zipFile, String internalFullFileName)
	{
		JSONObject result = null;
		InputStream is = null;
		try 
		{
			ZipEntry ze = zipFile.getEntry(internalFullFileName);
			if(ze == null)
			{
				throw new IOException("Invalid Zip File Format");
			}

			is = zipFile.getInputStream(ze);
			// The buffer is sized from the entry's recorded uncompressed size. The loop keeps
			// reading because a single read may return fewer bytes than asked.
			byte[] buf = new byte[(int) ze.getSize()];
			int size = buf.length, curPos = 0;
			while (curPos < size)
			{
				curPos += is.read(buf, curPos, size - curPos);
			}
			String temp = new String(buf, "utf-8");
			result = new JSONObject(temp);
		}
		catch(Throwable e2) {
			e2.printStackTrace();
		}
		
		FileUtil.safeCloseInputStream(is);
		return result;
	}
	
	/**
	 * Inserts jObj at index in place by shifting later elements one slot toward the end. An index
	 * past the length is clamped to the length, so the object is appended.
	 */
	public static void insertJSONObjectToArray(JSONArray arr, JSONObject jObj, int index) {
		int arrCnt = arr.length();
		if (index > arrCnt)	index = arrCnt;

		try {
			// Moving from the last element down keeps each value from being overwritten before it
			// is copied. For length 3 and index 1, slot 2 goes to 3, then slot 1 goes to 2, and
			// jObj lands in 1.
			for (int n = arrCnt - 1; n >= index; n--) {
				Object temp = arr.get(n);
				arr.put(n + 1, temp);
			}
			arr.put(index, jObj);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Make JSON String to JSONObject
	 */
	public static JSONObject parseJSONString(String src) {
		JSONObject result = null;
		// Null input, empty input and malformed JSON all give null, so callers must check the
		// result.
		if (src != null && src.length() != 0) {
			try {
				result = new JSONObject(src);
			}
			catch (JSONException e) { }
		}
		return result;
	}
	
	/**
	 * Get long value in JSONObject
	 */
	public static long getJsonLong(JSONObject src, String key, long defVal) {
		long result = defVal;
		// isNull is true both for an absent key and for a JSON null, so either returns defVal. A
		// value of the wrong type also falls back to defVal through the catch.
		if(src.isNull(key)) return result;
		try {
			result = src.getLong(key);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Get int value in JSONObject
	 */
	public static int getJsonInt(JSONObject src, String key, int defVal) {
		int result = defVal;
		if(src.isNull(key)) return result;
		try {
			result = src.getInt(key);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Get double value in JSONObject
	 */
	public static double getJsonDouble(JSONObject src, String key, double defVal) {
		double result = defVal;
		if(src.isNull(key)) return result;
		try {
			result = src.getDouble(key);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Get float value in JSONObject
	 */
	public static float getJsonFloat(JSONObject src, String key, float defVal) {
		float result = defVal;
		// Reads through getJsonDouble and narrows the result to float. Missing, null and mistyped
		// values therefore fall back the same way, and large doubles lose precision.
		result = (float)getJsonDouble(src, key, (double)defVal);
		return result;
	}
	
	/**
	 * Expects the value as a comma-separated string, so "10,20" gives Point(10, 20) and parts
	 * after the second are ignored. An empty value or a string without a second part throws
	 * JSONException.
	 */
	public static Point getJsonPoint(JSONObject src, String key) throws JSONException {
		String val = src.getString(key);
		if(TextUtil.isEmpty(val)) throw new JSONException("Invalid JSON Format");
		String[] vals = val.split(",");
		if(vals.length < 2) throw new JSONException("Invalid JSON Format");
		// A part that is not a plain integer, such as one with a space after the comma, throws
		// NumberFormatException rather than JSONException.
		int x = Integer.valueOf(vals[0]);
		int y = Integer.valueOf(vals[1]);
		return new Point(x, y);
	}
	
	public static PointF getJsonPointF(JSONObject src, String key) throws JSONException {
		String val = src.getString(key);
		if(TextUtil.isEmpty(val)) throw new JSONException("Invalid JSON Format");
		String[] vals = val.split(",");
		if(vals.length < 2) throw new JSONException("Invalid JSON Format");
		float x = Float.valueOf(vals[0]);
		float y = Float.valueOf(vals[1]);
		return new PointF(x, y);
	}
	
	/**
	 * Only a JSONException falls back to defValue. A NumberFormatException from a malformed number
	 * still reaches the caller.
	 */
	public static PointF getJsonPointF(JSONObject src, String key, PointF defValue)
	{
		try {
			return getJsonPointF(src, key);
		} catch (JSONException e) {
		}
		return defValue;
	}
	
	/**
	 * Falls back to defValue under the same conditions as the PointF overload.
	 */
	public static Point getJsonPoint(JSONObject src, String key, Point defValue)
	{
		try {
			return getJsonPoint(src, key);
		} catch (JSONException e) {
		}
		return defValue;
	}
	
	/**
	 * Get string value in JSONObject
	 */
	public static String getJsonString(JSONObject src, String key, String defVal) {
		String result = defVal;
		if(src.isNull(key)) return result;
		try {
			result = src.getString(key);
		}
		catch(JSONException e) {}
		return result;
	}
	
	public static String getJsonString(JSONObject src, String key) {
		return getJsonString(src, key, null);
	}
	
	/**
	 * Get JSONObject value in JSONObject
	 */
	public static JSONObject getJsonObject(JSONObject src, String key) {
		// An absent key and a value that is not an object both give null.
		JSONObject result = null;
		try {
			result = src.getJSONObject(key);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Get JSONArray value in JSONObject
	 */
	public static JSONArray getJsonArray(JSONObject src, String key) {
		JSONArray result = null;
		try {
			result = src.getJSONArray(key);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Returns null when idx is out of range or the element is not an object. The copy helpers
	 * below read elements through this method.
	 */
	public static JSONObject getJsonObject(JSONArray src, int idx) {
		JSONObject result = null;
		try {
			result = src.getJSONObject(idx);
		}
		catch(JSONException e) {}
		return result;
	}
	
	public static String getJsonString(JSONArray src, int idx) {
		String result = null;
		try {
			result = src.getString(idx);
		}
		catch(JSONException e) { }
		return result;
	}
	
	/**
	 * Find JSONObject in JSONArray using String value in key - value
	 */
	public static JSONObject findJSONObject(JSONArray src, String key, String value) {
		
		// Scans in order and returns the first object whose key holds a string equal to value.
		// Elements lacking the key are skipped, but an element that is not an object throws inside
		// the try and ends the search with null.
		int size = src.length();
		try {
			for(int t=0; t<size; t++) {
				JSONObject jObj = src.getJSONObject(t);
				if(!jObj.has(key)) continue;
				if(value.equals(jObj.getString(key))) return jObj;
			}
		}
		catch(JSONException e) { }
		return null;
	}
	
	/**
	 * Same scan as findJSONObject, returning the position of the first match, or -1 when none
	 * matches.
	 */
	public static int findJSONObjectIndex(JSONArray src, String key, String value) {
		
		int size = src.length();
		try {
			for(int t=0; t<size; t++) {
				JSONObject jObj = src.getJSONObject(t);
				if(!jObj.has(key)) continue;
				if(value.equals(jObj.getString(key))) return t;
			}
		}
		catch(JSONException e) {}
		return -1;
	}
	
	/**
	 * Builds a copy without the element at index, so an index outside 0..length-1 yields a full
	 * copy. Elements are read through getJsonObject, so the source is expected to hold objects.
	 */
	public static JSONArray removeJSONObject(JSONArray src, int index) {
		
		JSONArray res = new JSONArray();
		int size = src.length();
		for(int t=0; t<size; t++) {
			if(t == index) continue;
			res.put(JSONUtil.getJsonObject(src, t));
		}
		
		return res;
	}
	
	/**
	 * Builds a copy with jObj placed before the element at index, so [a, b] with index 1 gives [a,
	 * jObj, b]. The insert only happens inside the loop, so an index at or beyond the length, or
	 * an empty source, yields a copy without jObj.
	 */
	public static JSONArray insertJSONObject(JSONArray src, int index, JSONObject jObj) {
		
		JSONArray res = new JSONArray();
		int size = src.length();
		for(int t=0; t<size; t++) {
			if(t == index) res.put(jObj);
			res.put(JSONUtil.getJsonObject(src, t));
		}
		
		return res;
	}
	
	/**
	 * String counterpart of insertJSONObject with the same index rule. Elements are copied through
	 * getJsonString.
	 */
	public static JSONArray insertJSONString(JSONArray src, int index, String data) {
		
		JSONArray res = new JSONArray();
		int size = src.length();
		for(int t=0; t<size; t++) {
			if(t == index) res.put(data);
			res.put(JSONUtil.getJsonString(src, t));
		}
		
		return res;
	}
	
	public static JSONArray removeString(JSONArray src, int index) {
		
		JSONArray res = new JSONArray();
		int size = src.length();
		for(int t=0; t<size; t++) {
			if(t == index) continue;
			res.put(JSONUtil.getJsonString(src, t));
		}
		
		return res;
	}
	
	/**
	 * Returns the first position whose string equals keyword, or -1 for a null array or no match.
	 */
	public static int findString(JSONArray src, String keyword) {
		if (src == null) return -1;
		
		int size = src.length();
		for(int t=0; t<size; t++) {
			if(keyword.equals(JSONUtil.getJsonString(src, t))) {
				return t;
			}
		}
		
		return -1;
	}
	
}
