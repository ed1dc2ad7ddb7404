/*
 * Keeps bitmaps in memory under string keys, with a size cap and expiry times. A HashMap gives
 * lookup, and a linked list orders entries from least to most recently added or hit. Both are
 * changed together while holding the map's lock. Adding appends to the tail and evicts the head
 * when over maxSize, and a hit moves the entry to the tail and extends its expiry. A handler
 * message repeats every 15 seconds from the first insert into an empty cache, trimming expired
 * head entries until the list empties. init must run first, because maxSize and both lifetimes
 * start at zero.
 */
package com.qualavik.mylittlepet.global;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.util.Logger;
import app.util.MyLinkedList;

import java.util.HashMap;

public class PetBitmapCache {
	static PetBitmapCache instance;
	
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that first loads
	 * this class; each message runs removeExpired on the shared instance.
	 */
	static Handler cleanupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			instance.removeExpired();
		}
	};	
	
	/**
	 * List node for one key; hitCount counts lookups and serves as credit that removeExpired
	 * spends to keep a busy entry alive.
	 */
	class CacheEntry extends MyLinkedList.NodeItem {
		String key;
		Bitmap bitmap;
		long expireTime;
		int hitCount;
	}
	
	HashMap<String, CacheEntry> cacheMap = new HashMap<>();
	MyLinkedList<CacheEntry> lruList = new MyLinkedList<>();

	long defaultExpireTime;
	long hitExtendTime;
	int maxSize;

	/**
	 * Decayed counters used only for the hit-rate log: each lookup scales both by 0.98 before
	 * counting, so requestCount tends toward 50 under steady traffic.
	 */
	float requestCount = 0f;
	float hitCount = 0f;

	public static PetBitmapCache getInstance() {
		if (instance == null)
			instance = new PetBitmapCache();
		
		return instance;
	}
	
	public void init() {
		// Devices where getTotalRAM reports more than 2000000 get a larger cap and longer
		// lifetimes.
		if (AppInfo.getInstance().getTotalRAM() > 2000000L) {
			maxSize = 1200;
			defaultExpireTime = 45 * 1000;
			hitExtendTime = 90 * 1000;
		} else {
			maxSize = 800;
			defaultExpireTime = 30 * 1000;
			hitExtendTime = 60 * 1000;
		}
	}

	public void addCache(String key, Bitmap bitmap) {
		CacheEntry entry = new CacheEntry();
		entry.key = key;
		entry.bitmap = bitmap;
		entry.expireTime = SystemClock.elapsedRealtime() + defaultExpireTime;
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CACHE, "Add Bitmap Cache : " + key + ", Size : " + lruList.size());
		
		boolean firstCache;
		
		synchronized (cacheMap) {
			// Replacing an existing key unlinks the old node, so the map and list keep the same
			// entries.
			CacheEntry oldEntry = cacheMap.put(key, entry);
			if (oldEntry != null)
				lruList.remove(oldEntry);
			lruList.add(entry);

			int size = lruList.size();
			
			// Each add grows the list by at most one, so evicting the single head entry is enough;
			// e.g. with maxSize 800 the 801st entry pushes out the oldest.
			if (size > maxSize) {
				CacheEntry removeItem = lruList.getFirst();
				lruList.remove(removeItem);
				cacheMap.remove(removeItem.key);
				
				if (removeItem.bitmap != null)
					removeItem.bitmap = null;
				
				if (Logger.canLog)
					Logger.writeLog(Logger.TAG_CACHE, "Cache Item Overflow : " + removeItem.key + ", Size : " + size);
			}
			
			// True only when the list went from empty to one entry, which is exactly when the
			// cleanup loop has stopped (it ends on an empty list) and must be restarted.
			firstCache = (size == 1 && oldEntry == null);
		}
		
		if (firstCache)
			cleanupHandler.sendMessageDelayed(cleanupHandler.obtainMessage(),  15 * 1000);
	}

	public Bitmap getCache(String key) {
		requestCount = requestCount * 0.98f;
		hitCount = hitCount * 0.98f;

		requestCount++;

		CacheEntry entry;
		
		synchronized (cacheMap) {
			entry = cacheMap.get(key);

			if (entry != null) {
				// A hit gives the entry hitExtendTime from now, longer than the lifetime it got
				// when added.
				entry.expireTime = SystemClock.elapsedRealtime() + hitExtendTime;
				entry.hitCount++;
				
				// Moving the entry to the tail keeps the head as the entry touched longest ago,
				// which removeExpired checks first.
				lruList.remove(entry); // LRU update
				lruList.add(entry);
			}
		}
		
		if (entry == null) {
			if (Logger.canLog)	Logger.writeLog(Logger.TAG_CACHE, "No Bitmap Cache : " + key + ", Size : " + lruList.size() + ", HitRate : " + hitCount * 100f / requestCount);
			
			return null;
		}
		
		hitCount++;
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CACHE, "Bitmap Cache Hit : " + key + "(" + entry.hitCount + ") ExpireTime : " + (entry.expireTime - SystemClock.elapsedRealtime()) + "ms" +
			", Size : " + lruList.size() + ", HitRate : " + hitCount * 100f / requestCount);
		
		return entry.bitmap;
	}
	
	public void clearCache() {
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_RES, "Clear All Bitmap Cache");
		
		
		synchronized (cacheMap) {
			cacheMap.clear();
			
			// Walks the nodes through next and drops each bitmap reference before the list is
			// emptied.
			CacheEntry entry = lruList.getFirst();
			
			while (entry != null) {
				if (entry.bitmap != null)
					entry.bitmap = null;
				
				entry = (CacheEntry) entry.next;
			}
			
			lruList.clear();
		}
		
		System.gc();		
	}
	
	/* expiredTime 이 지난 항목을 앞에서부터 삭제 */
	void removeExpired() {
		long now = SystemClock.elapsedRealtime();
		boolean isEmpty;
		
		synchronized (cacheMap) {
			while (!lruList.isEmpty()) {
				CacheEntry entry = lruList.getFirst();
				
				if (now > entry.expireTime) {
					// Ten hits buy one more hitExtendTime period; e.g. an entry with 25 hits
					// survives two expiries (25, 15, 5) and is removed at the third unless hit
					// again.
					if (entry.hitCount >= 10) {
						entry.hitCount -= 10;
						entry.expireTime = now + hitExtendTime;
						lruList.remove(entry);
						lruList.add(entry);
						// cacheMap.remove 하지 않음. hitCount 10을 차감하고 만료 시간 연장
						
						if (Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Decrease Hit Count : " + entry.key + "(" + entry.hitCount + "), Size : " + lruList.size());
					} else {
						lruList.remove(entry);
						cacheMap.remove(entry.key);
						
						if (entry.bitmap != null)
							entry.bitmap = null;
						
						if (Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Bitmap Cache Removed : " + entry.key + "(" + entry.hitCount + "), Size : " + lruList.size());
					}
				} else {
					break;
				}
			}
			
			isEmpty = (lruList.size() == 0);
		}
		
		// Reschedules only while entries remain; an empty cache stays idle until addCache restarts
		// the loop.
		if (!isEmpty)
			cleanupHandler.sendMessageDelayed(cleanupHandler.obtainMessage(),  15 * 1000);
	}
}
