/*
 * Keeps album thumbnails in a list used as an LRU cache of at most capacity items, with the least
 * recently used at the front. load shows a cached item's bitmap and moves it to the end, or else
 * starts a LoadThumbnailCommand. addToCache reorders known items the same way and, when full,
 * evicts the front item and drops its bitmap reference.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

//
// 썸네일 리스트 관리 (LRU)
//
// 최대 200개까지 cache

public class ThumbnailManager {
	final int capacity = 200;
	ArrayList<AlbumItem> cache;
	
	public ThumbnailManager()
	{
		cache = new ArrayList<AlbumItem>(capacity);
	}
	
	static ThumbnailManager instance;
	public static ThumbnailManager getInstance()
	{
		if(instance == null) instance = new ThumbnailManager();
		return instance;
	}
	
	public void load(AlbumItem item, ImageView dest)
	{
		if(cache.indexOf(item) != -1)
		{
			dest.setImageBitmap(item.thumbnail);
			// last에 배치
			cache.remove(item);
			cache.add(item);
		}
		else
		{
			new LoadThumbnailCommand(item, dest).execute();
		}
	}

	public void addToCache(AlbumItem item)
	{
		// Items without a bitmap are never cached.
		if(item.thumbnail == null) return;
		if(cache.indexOf(item) != -1)
		{
			// last에 배치
			cache.remove(item);
			cache.add(item);
		}
		else
		{
			if(cache.size() >= capacity)
			{
				// 가장 앞에 것(Not used for awhile) 제거
				AlbumItem removed = cache.remove(0);
				removed.thumbnail = null;
			}
			cache.add(item);
		}
	}
	
	public void clearCache()
	{
		Iterator<AlbumItem> iterator = cache.iterator();
		while(iterator.hasNext())
		{
			iterator.next().thumbnail = null;
		}
		cache.clear();
	}
}
