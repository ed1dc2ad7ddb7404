/*
 * Stores string values by key through content providers: this app's own under localAuthority and a
 * second package's under remoteAuthority, both built by init, which must run before any other
 * call. Reads try local first and fall back to remote. Keys with LOCAL_ONLY_PREFIX never go
 * remote, and keys with LOCAL_SYNC_PREFIX are mirrored: put copies them to the remote provider and
 * a remote hit copies them back locally, both through AsyncQueryHandler with a cache parameter.
 * DataStorageReceiver deletes the locally mirrored keys when the remote package is removed or its
 * data cleared.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DataStorage {
    private static final String TAG = "DataStorage";
    private static String localAuthority;   // 자기 패키지의 Authority
    private static String remoteAuthority;  // 원격 패키지의 Authority
    private static String remotePackage;    // 원격 패키지 명

    private ContentResolver resolver;

    public static final String LOCAL_ONLY_PREFIX = "ds_local_only_";
    public static final String LOCAL_SYNC_PREFIX = "ds_local_sync_";

    public interface AsyncQueryListener {
        void onQueryComplete(String value);
    }

    /**
     * Hands the first value of a query result to a listener; its worker handler logs exceptions
     * from the provider call instead of letting them escape the worker thread.
     */
    private static class DataStorageAsyncQueryHandler extends AsyncQueryHandler {
        private AsyncQueryListener listener;

        DataStorageAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        private void setListener(AsyncQueryListener listener) {
            this.listener = listener;
        }

        @Override
        protected Handler createHandler(Looper looper) {
            return new DataStorageWorkerHandler(looper);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // AsyncQueryHandler delivers this on the thread that created the handler;
            // readFirstValue also closes the cursor.
            String value = readFirstValue(cursor);
            if (listener != null) {
                listener.onQueryComplete(value);
            }
        }

        protected class DataStorageWorkerHandler extends WorkerHandler {
            DataStorageWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                } catch (Exception e) {
                    LogHelper.w(TAG, "DataStorageWorkerHandler handleMessage Exception: \n" + Log.getStackTraceString(e));
                }
            }
        }
    }

    public DataStorage(Context context) {
        resolver = context.getContentResolver();
    }

    public static void init(Context context, String remotePackage) {
        localAuthority = context.getPackageName() + "." + DataProvider.class.getSimpleName();
        remoteAuthority = remotePackage + "." + DataProvider.class.getSimpleName();
        DataStorage.remotePackage = remotePackage;
    }

    private static Uri buildUri(String authority, String key) {
        return Uri.withAppendedPath(Uri.parse("content://" + authority), key);
    }

    /**
     * Returns column 1 of the only row; zero rows, several rows or a null cursor give null. A
     * non-null cursor is always closed, so callers pass query results straight in.
     */
    private static String readFirstValue(Cursor cursor) {
        String value = null;
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToNext();
                value = cursor.getString(1);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * Reads the comma-separated key list stored under cached_keys, deletes each listed key once,
     * and deletes the list only if every delete succeeded, so a failed run leaves it for a later
     * attempt.
     */
    private static void clearLocalSync(Context context) {
        LogHelper.d(TAG, "clearLocalSync");

        boolean allSuccess = true;
        Uri localSyncUri = buildUri(localAuthority, "cached_keys");
        ContentResolver cr = context.getContentResolver();
        String localSyncKeys = readFirstValue(cr.query(localSyncUri, null, null, null, null));
        LogHelper.d(TAG, "clearLocalSync - get localSyncKeys : " + localSyncKeys);
        if (localSyncKeys != null) {
            String[] keys = localSyncKeys.split(",");
            Set<String> keySet = new HashSet<>(Arrays.asList(keys));
            for (String key : keySet) {
                try {
                    cr.delete(buildUri(localAuthority, key), null, null);
                } catch (IllegalArgumentException e) {
                    LogHelper.w(TAG, Log.getStackTraceString(e));
                    allSuccess = false;
                }
            }
        }

        if (!allSuccess) return;

        try {
            cr.delete(localSyncUri, null, null);
        } catch (IllegalArgumentException e) {
            LogHelper.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns false only when the local insert throws IllegalArgumentException; the remote copy of
     * a sync key is queued and does not affect the result. Since insertLocalSync builds an
     * AsyncQueryHandler, a sync key needs a Looper on the calling thread.
     */
    public boolean put(String key, String value) {
        Uri uri = buildUri(localAuthority, key);
        ContentValues cv = new ContentValues();
        cv.put(key, value);

        try {
            resolver.insert(uri, cv);
        } catch (IllegalArgumentException e) {
            LogHelper.w(TAG, Log.getStackTraceString(e));
            return false;
        }

        if (isLocalSyncKey(key)) {
            insertLocalSync(remoteAuthority, key, value);
        }
        return true;
    }

    /**
     * Blocking lookup: a ds_local_sync_ key missing locally but found remotely is returned and
     * queued for a local copy. A local-only key skips the remote query and yields null when
     * missing.
     */
    public String get(String key) {
        String value;
        String[] authorities = new String[] { localAuthority, remoteAuthority };
        for (String authority: authorities) {
            if (isLocalOnlyKey(key) && authority.equals(remoteAuthority)) {
                continue;
            }

            Uri uri = buildUri(authority, key);
            value = readFirstValue(resolver.query(uri, null, null, null, null));
            if (value != null) {
                if (isLocalSyncKey(key) && authority.equals(remoteAuthority)) {
                    // remote에서 찾은 값을 local에 sync
                    insertLocalSync(localAuthority, key, value);
                }
                return value;
            }
        }
        LogHelper.w(TAG, "[get] Not found : " + key);
        return null;
    }

    /**
     * The local lookup blocks the caller, and a hit, or a miss on a local-only key (with null), calls
     * the listener immediately on the caller's thread. Otherwise the remote result, possibly null,
     * arrives through AsyncQueryHandler, which
     * needs a Looper on the calling thread.
     */
    public void getAsync(final String key, final AsyncQueryListener listener) {
        // local에서 키 조회
        String value = readFirstValue(resolver.query(buildUri(localAuthority, key), null, null, null, null));
        if (value != null) {
            listener.onQueryComplete(value);
            return;
        }

        if (isLocalOnlyKey(key)) {
            listener.onQueryComplete(null);
            return;
        }

        // local에서 찾을 수 없으면 remote 에서 조회
        DataStorageAsyncQueryHandler asyncQueryHandler = new DataStorageAsyncQueryHandler(resolver);
        // Wraps the caller's listener so a remote hit for a sync key is first queued for a local
        // copy; null still reaches the caller.
        asyncQueryHandler.setListener(new AsyncQueryListener() {
            @Override
            public void onQueryComplete(String value) {
                if (value != null) {
                    if (isLocalSyncKey(key)) {
                        insertLocalSync(localAuthority, key, value);
                    }

                }
                listener.onQueryComplete(value);
            }
        });
        // Token and cookie are unused because each handler serves a single query.
        asyncQueryHandler.startQuery(-1, null, buildUri(remoteAuthority, key), null, null, null, null);
    }

    private boolean isLocalSyncKey(String key) {
        return key.startsWith(LOCAL_SYNC_PREFIX);
    }

    private boolean isLocalOnlyKey(String key) {
        return key.startsWith(LOCAL_ONLY_PREFIX);
    }

    /**
     * Writes with query parameter cache=1 without waiting for the result; put uses it to mirror to
     * the remote provider and the read paths to copy back locally.
     */
    private void insertLocalSync(String authority, String key, String value) {
        LogHelper.d(TAG, "insertLocalSync - key : " + key + ", value : " + value);
        Uri uri = buildUri(authority, key).buildUpon().appendQueryParameter("cache", "1").build();
        DataStorageAsyncQueryHandler asyncQueryHandler = new DataStorageAsyncQueryHandler(resolver);
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        asyncQueryHandler.startInsert(-1, null, uri, cv);
    }

    /**
     * Only removal or data clearing of remotePackage triggers clearLocalSync, which relies on init
     * having set the static authorities in this process.
     */
    public static class DataStorageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            LogHelper.d("DataStorageReceiver", "onReceive - " + intent.getAction());
            if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction()) ||
                    Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
                String pkgName = intent.getData().getSchemeSpecificPart();
                if (!pkgName.equals(remotePackage)) {
                    return;
                }
                clearLocalSync(context);
            }
        }
    }
}
