/*
 * Keeps Problem objects in a map keyed by getKey(), mirrored to problem.dat in the app files
 * directory. init rebuilds the map from the saved Bundle, and every write, remove or clear
 * rewrites the whole file. init must run first, since the map is null until then.
 */
package com.qualavik.mylittlepet.global;

import android.os.Bundle;
import android.os.Parcelable;

import app.util.FileUtil;

import com.qualavik.mylittlepet.data.Problem;

import java.util.HashMap;

public class ProblemManager {
	static ProblemManager instance;
	
	public static ProblemManager getInstance() {
		if (instance == null)
			instance = new ProblemManager();
		
		return instance;
	}
	
	HashMap<String, Problem> problems = null;
	
	public void init() {
		// Replaces any map already held; if the file is missing or unreadable, the map stays
		// empty.
		problems = new HashMap<String, Problem>();

		Bundle bundle = FileUtil.readBundleFromFile(Problem.class.getClassLoader(), getFilePath());
		
		if (bundle != null) {
			try {
				Parcelable[] problemArray = bundle.getParcelableArray("problems");
				
				if (problemArray != null) {
					int count = problemArray.length;
					
					for (int i=0; i<count; i++) {
						if (!(problemArray[i] instanceof Problem))
							continue;
						Problem problem = (Problem) problemArray[i];
						// If two saved problems share a key, the later one in the array wins.
						problems.put(problem.getKey(), problem);
					}
				}
			} catch (Throwable e) {	}
		}
	}
	
	public synchronized Problem[] getProblems() {
		// Returns a new array, so later changes to the map do not alter it.
		return problems.values().toArray(new Problem[0]);
	}
	
	public synchronized void writeProblem(Problem problem) {
		problems.put(problem.getKey(), problem);
		saveToFile();
	}
	
	public synchronized void removeProblem(String key) {
		// An unknown key changes nothing and avoids rewriting the file.
		if (!problems.containsKey(key))
			return;
		
		problems.remove(key);
		saveToFile();
	}
	
	public synchronized void clearProblems() {
		problems.clear();
		saveToFile();
	}
	
	String getFilePath() {
		return AppInfo.getInstance().getContext().getFilesDir() + "/problem.dat";
	}
	
	/**
	 * Write errors are swallowed, and the saved order follows HashMap iteration.
	 */
	void saveToFile() {
		if (problems == null)
			return;
		
		try {
			Bundle bundle = new Bundle();
			bundle.putParcelableArray("problems", problems.values().toArray(new Problem[0]));
			FileUtil.saveBundleToFile(bundle, getFilePath());
		} catch (Throwable e) {	}
	}
	
}
