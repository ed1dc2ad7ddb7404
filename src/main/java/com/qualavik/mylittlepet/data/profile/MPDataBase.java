/*
 * Base for profile sections that each persist to their own bundle file named from getSectionKey,
 * e.g. "items" becomes MP_items.dat in the app's files directory. Subclasses fill and read the
 * bundle, while the base stores a serial beside their data under "txno". update takes the serial
 * from server JSON, 0 if absent, then merges and saves.
 */
package com.qualavik.mylittlepet.data.profile;

import android.content.Context;
import android.os.Bundle;

import app.util.FileUtil;
import app.util.JSONUtil;

import org.json.JSONObject;

public abstract class MPDataBase {
	protected int serial;

	public void loadFromFile(Context context, Bundle defValue) {
    	String filename = getFilename(context);
		Bundle bundle = FileUtil.readBundleFromFile(this.getClass().getClassLoader(), filename);
		// With no file, the caller's default bundle is used instead.
		if ( bundle == null )
			bundle = defValue;

		serial = 0;
		try {
			serial = bundle.getInt("txno");
			loadFromBundle(bundle);
		} catch (Throwable t) {
			t.printStackTrace();
			// If loading fails, the subclass is called once more with a null bundle; a second
			// failure is only printed.
			if (bundle != null) {
				try {
					loadFromBundle(null);
				} catch (Throwable t2) {
					t2.printStackTrace();
				}
			}
		}
    }

	public boolean saveToFile(Context context) {
		return saveToFile(context, false);
	}

	public boolean saveToFile(Context context, boolean updateSerial) {
		if ( updateSerial ) {
			// Only the two-argument form with true increments the serial.
			serial++;
		}

		try {
			String filename = getFilename(context);
			Bundle bundle = new Bundle();
			bundle.putInt("txno", serial);
			saveToBundle(bundle);
			FileUtil.saveBundleToFile(bundle, filename);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	protected String getFilename(Context context) {
		return context.getFilesDir() + "/MP_" + getSectionKey() + ".dat";
	}

    public void clear(Context context) {
		FileUtil.deleteFileWthBackup(getFilename(context));
    }


	public void update(Context context, JSONObject jsn, boolean isAll) {
		serial = JSONUtil.getJsonInt(jsn, "txno", 0);
		loadFromJSON(jsn, isAll);
		saveToFile(context);
	}

	protected abstract void saveToBundle(Bundle bundle);
	protected abstract void loadFromBundle(Bundle bundle) throws Throwable;
	protected abstract void loadFromJSON(JSONObject json, boolean isAll);
	public abstract String getSectionKey();

	public int getSerial() {
		return serial;
	}
}
