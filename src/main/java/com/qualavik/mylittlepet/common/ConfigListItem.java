/*
 * Holds one row of a settings list: its type, preference key, texts, current value as a string,
 * and the names of string-array resources for labels (resId) and stored values (resValueId).
 * Constructors that take int ids resolve the title and description through Constants.getResString,
 * and the one-argument forms build headers. Multi-select values live in value as comma-joined
 * keys, and valueHashMap is a set view that updateHashMap rebuilds from it.
 */
package com.qualavik.mylittlepet.common;

import app.util.TextUtil;

import com.qualavik.mylittlepet.global.Constants;

import java.util.HashMap;

public class ConfigListItem
{
	/**
	 * Declaration order matters because the adapter uses ordinals as view types.
	 */
	public enum ConfigItemType {
		Header,
		List,
		MultiList,
		CheckBox,
		Button,
		Custom
	};
	
	public ConfigItemType itemType;
	public String key;
	public String title;
	public String description;
	/**
	 * Resource names, not ids, resolved at run time.
	 */
	public String resId;
	public String resValueId;
	/**
	 * "1" or "0" for checkboxes, an entry of the resValueId array for lists, and comma-joined
	 * entries for multi-lists.
	 */
	public String value;
	public boolean isPref;
	public boolean useMaskView;
	/**
	 * Null until updateHashMap runs; only the keys matter, and every stored value is true.
	 */
	public HashMap<String, Boolean> valueHashMap;
	/**
	 * Key of another item whose value is blanked when this list item changes.
	 */
	public String clearKey;

	public ConfigListItem(ConfigItemType itemType, String key, String title, String desc, String value)
	{
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
	}

	public ConfigListItem(ConfigItemType itemType, String key, int title, int desc, String value)
	{
		this.itemType = itemType;
		this.key = key;
		this.title = Constants.getResString(title);
		this.description = Constants.getResString(desc);
		this.value = value;
	}

	public ConfigListItem(ConfigItemType itemType, String key, String title, String desc, String value, String resId, String resValueId)
	{
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
	}

	public ConfigListItem(ConfigItemType itemType, String key, String title, String desc, String value, String resId, String resValueId, boolean isPref)
	{
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
	}

	public ConfigListItem(ConfigItemType itemType, String key, int title, int desc, String value, String resId, String resValueId, boolean isPref)
	{
		this.itemType = itemType;
		this.key = key;
		this.title = Constants.getResString(title);
		this.description = Constants.getResString(desc);
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
	}

	public ConfigListItem(ConfigItemType itemType, String key, int title, int desc, String value, String resId, String resValueId, boolean isPref, boolean useMaskView)
	{
		this.itemType = itemType;
		this.key = key;
		this.title = Constants.getResString(title);
		this.description = Constants.getResString(desc);
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
		this.useMaskView = useMaskView;
	}

	public ConfigListItem(ConfigItemType itemType, String key, String title, String desc, String value, String resId, String resValueId, boolean isPref, String clearKey)
	{
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description = desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
		this.clearKey = clearKey;
	}

	/**
	 * Header rows leave every other field null.
	 */
	public ConfigListItem(String title)
	{
		this.itemType = ConfigItemType.Header;
		this.title = title;
	}
	
	public ConfigListItem(int title)
	{
		this.itemType = ConfigItemType.Header;
		this.title = Constants.getResString(title);
	}
	
	/**
	 * Always replaces the map. An empty value gives an empty map, and "a,b,a" gives {a, b}. split
	 * drops trailing empty tokens, so "a," gives {a}.
	 */
	public void updateHashMap()
	{
		valueHashMap = new HashMap<>();
		if (!TextUtil.isEmpty(value))
		{
			String[] tokens = value.split(",");
			for (int i=0 ; i<tokens.length ; i++)
			{
				valueHashMap.put(tokens[i], true);
			}
		}
	}	
}
