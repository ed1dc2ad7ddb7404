/*
 * Keeps the notice popup list and a serial, and saves both to one file whenever the list or a
 * block setting changes. Server lists arrive through updateNotiList, which keeps each popup's
 * block state when the list is replaced. Callers read the popups to show through getAvailNotiPopup
 * and record the user's choices with blockToday or blockForever.
 */
package com.qualavik.mylittlepet.global;

import android.os.Bundle;
import android.os.Parcelable;

import app.util.FileUtil;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.data.NotiPopupData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiPopupManager {
	int serial;
	ArrayList<NotiPopupData> notiPopupList = new ArrayList<NotiPopupData>();
	
	// 마지막으로 목록을 갱신한 시간
	long lastUpdateDate = 0;
	
	static NotiPopupManager instance;
	
	NotiPopupManager() {
	}
	
	public static NotiPopupManager getInstance() {
		if (instance == null)
			instance = new NotiPopupManager();
		
		return instance;
	}
	
	/**
	 * Expired entries in the file are dropped while loading. Any error while reading is swallowed.
	 */
	public void init() {
		String filename = getFilename();
		Bundle info = FileUtil.readBundleFromFile(NotiPopupData.class.getClassLoader(), filename);
		if (info != null) {
			try {
				Parcelable[] npd;
				notiPopupList.clear();
				
				serial = info.getInt("serial");
				npd = info.getParcelableArray("notiPopupData");
				if (npd != null) {
					for (Parcelable parcelable : npd) {
						NotiPopupData notiPopupData = (NotiPopupData) parcelable;
						if (!notiPopupData.isExpired()) {
							addNotoPopupData(notiPopupData);
						}
					}
				}
			} catch (Throwable t) {}
		}
	}
	
	public void logout() {
		String filename = getFilename();
		FileUtil.deleteFile(filename);
		FileUtil.deleteFile(filename + "_");
		
		notiPopupList.clear();
		serial = 0;
	}

	/**
	 * Entries that are neither expired nor available stay in the list but are not returned. The
	 * file is rewritten only if expired entries were removed.
	 */
	public NotiPopupData[] getAvailNotiPopup() {
		ArrayList<NotiPopupData> expiredList = new ArrayList<NotiPopupData>();
		ArrayList<NotiPopupData> availList = new ArrayList<NotiPopupData>();

		for (NotiPopupData npd : notiPopupList) {
			if (npd.isExpired())
				expiredList.add(npd);
			else if (npd.isAvailable())
				availList.add(npd);
		}
		
		if (expiredList.size() > 0) {
			for (NotiPopupData npd : expiredList) {
				notiPopupList.remove(npd);
			}
			saveToFile();
		}
		
		return availList.toArray(new NotiPopupData[0]);
	}
	
	/**
	 * A null array is treated as empty, so the list then holds only the extra default entry.
	 * findNotiPopup searches the old list during the loop because notiPopupList is replaced only
	 * afterwards, and that order is what lets block settings carry over.
	 */
	public void updateNotiList(JSONArray ja, int serial) {
		if (ja == null)
			ja = new JSONArray();
		
		ArrayList<NotiPopupData> newList = new ArrayList<NotiPopupData>();
		
		for (int i=0, len=ja.length(); i<len; i++) {
			JSONObject joNotiPopup = JSONUtil.getJsonObject(ja, i);
			NotiPopupData npd;
			npd = new NotiPopupData(joNotiPopup);

			if (npd.isExpired())
				continue;

			newList.add(npd);
			
			// 1회차 업데이트는 이전 데이터없음.
			NotiPopupData prevNpd = findNotiPopup(npd.getNoticeUid());
			if (prevNpd != null) {
				npd.setBlockShowDate(prevNpd.getBlockShowDate());
				npd.setBlockForever(prevNpd.getBlockForever());
			}
		}
		
		// A default-constructed entry is always appended. Only its block date, not the forever
		// flag, is copied from the previous list.
		NotiPopupData cellPopupData = new NotiPopupData();
		newList.add(cellPopupData);
		
		NotiPopupData prevCellPopupData = findNotiPopup(cellPopupData.getNoticeUid());
		if (prevCellPopupData != null) {
			cellPopupData.setBlockShowDate(prevCellPopupData.getBlockShowDate());
		}

		notiPopupList = newList;
		lastUpdateDate = System.currentTimeMillis();
		this.serial = serial;
		
		saveToFile();
	}
	
	public long getLastUpdateDate() {
		return lastUpdateDate;
	}
	
	public void addNotoPopupData (NotiPopupData npd) {
		if (npd.isExpired())
			return ;
		notiPopupList.add(npd);
	}
	
	/**
	 * Stores the current time as the block date and saves at once.
	 */
	public void blockToday(NotiPopupData npd) {
		npd.setBlockShowDate(System.currentTimeMillis());
		saveToFile();
	}
	
	public void blockForever(NotiPopupData npd) {
		npd.setBlockForever(true);
		saveToFile();
	}
	
	/**
	 * noticeUid must be non-null because equals is called on it. The first match wins.
	 */
	NotiPopupData findNotiPopup(String noticeUid) {
		for (NotiPopupData npd : notiPopupList) {
			if (noticeUid.equals(npd.getNoticeUid()))
				return npd;
		}
		return null;
	}
	
	void saveToFile() {
		Bundle bundle = new Bundle();
		NotiPopupData[] npd = notiPopupList.toArray(new NotiPopupData[0]);
		bundle.putParcelableArray("notiPopupData", npd);
		bundle.putInt("serial", this.serial);
		
		FileUtil.saveBundleToFile(bundle, getFilename());
	}
	
	String getFilename() {
		return AppInfo.getInstance().getContext().getFilesDir() + "/NotiPopupInfo.dat";
	}
}
