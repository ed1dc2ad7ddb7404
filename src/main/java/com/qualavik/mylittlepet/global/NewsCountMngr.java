/*
 * Limits how many times each news text may be shown by keeping a remaining count per text. The
 * counts sit in an insertion-ordered list used for trimming and in a map keyed by the text used
 * for lookup, and both are saved to one file after every change.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;

import app.util.FileUtil;

import com.qualavik.mylittlepet.data.NewsCountInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsCountMngr {
	final int defaultCount = 3;
	final int maxLogs = 100;
	
	ArrayList<NewsCountInfo> logs = new ArrayList<NewsCountInfo>();
	HashMap<String, NewsCountInfo> logMap = new HashMap<String, NewsCountInfo>();
	
	static NewsCountMngr instance;
	public static NewsCountMngr getInstance() {
		if (instance == null)
			instance = new NewsCountMngr();
		return instance;
	}
	
	public void init(Context context) {
		String filename = getFilename(context);
		Bundle logBundle = FileUtil.readBundleFromFile(NewsCountInfo.class.getClassLoader(), filename);
		if (logBundle != null) {
			try {
				logs = logBundle.getParcelableArrayList("logs");
				for (NewsCountInfo nci : logs) {
					logMap.put(nci.getText(), nci);
				}
			} catch (Throwable t) {
			}
		}		
	}
	
	void saveToFile() {
		Bundle logBundle = new Bundle();
		logBundle.putParcelableArrayList("logs", logs);
		FileUtil.saveBundleToFile(logBundle, getFilename(AppInfo.getInstance().getContext()));
	}
	
	/**
	 * Deletes the data file and its "_" companion, then empties both collections so they stay in
	 * step.
	 */
	public void logout(Context context) {
		FileUtil.deleteFile(getFilename(context));
		FileUtil.deleteFile(getFilename(context) + "_");
		logs.clear();
		logMap.clear();
	}
	
	public String getFilename(Context context) {
		return context.getFilesDir() + "/NewCount.dat";
	}
	
	/**
	 * A new text starts at defaultCount - 1 because this first call already counts as one showing.
	 * With defaultCount 3, calls one to three return true (leaving counts 2, 1, 0) and the fourth
	 * returns false. Beyond maxLogs entries the oldest texts are dropped from both collections,
	 * and a dropped text starts over.
	 */
	public boolean checkNewsExpression(String text) {
		NewsCountInfo nci = logMap.get(text);
		
		if (nci == null) {
			nci = new NewsCountInfo(text, defaultCount - 1);
			
			logs.add(nci);
			logMap.put(text, nci);

			while (logs.size() > maxLogs) {
				nci = logs.remove(0);
				logMap.remove(nci.getText());
			}
			
			saveToFile();
			
			return true;
		}
		if (nci.getCount() > 0) {
			nci.setCount(nci.getCount() - 1);
			saveToFile();
			return true;
		}
		
		return false;
	}

	/**
	 * A count of 0 makes every later checkNewsExpression for this text return false. An unseen
	 * text is added with the same trimming as checkNewsExpression.
	 */
	public void blockNewsExpression(String text) {
		NewsCountInfo nci = logMap.get(text);
		
		if (nci == null) {
			nci = new NewsCountInfo(text, 0);
			
			logs.add(nci);
			logMap.put(text, nci);

			while (logs.size() > maxLogs) {
				nci = logs.remove(0);
				logMap.remove(nci.getText());
			}
		} else {
			nci.setCount(0);
		}
		saveToFile();
	}
}
