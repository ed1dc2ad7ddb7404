/*
 * Keeps the daily news data in one shared instance and saves it as a Bundle in news.dat in the
 * app's files directory. init restores the news JSON, its update time and the next refresh time.
 * updateNewsInfo replaces them from a server response, works out the next refresh time and saves.
 * logout zeroes only the refresh time and saves. getNewsText picks one "text" entry from a
 * category's array, using a per-day, per-member seed for some categories, and skips entries whose
 * beginDate/endDate range excludes today.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.Problem;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyNewsMngr {
	/**
	 * Maps each lowercase category name to a JSON array of items; stays null until init loads it
	 * or a response supplies it.
	 */
	JSONObject newsInfo;
	long newsTime;			// 뉴스 업데이트 시간
	long nextDailyDataTime;	// 다음 하루를 시작하는 시간
	
	static DailyNewsMngr		instance;		
    public static DailyNewsMngr getInstance() {
        if (instance == null) {
            instance = new DailyNewsMngr();
        }
        return instance;
    }    
    
    public void init(Context context) {
    	Bundle bundle = FileUtil.readBundleFromFile(getClass().getClassLoader(), getFilePath(context));
    	if (bundle != null) {
    		newsInfo = JSONUtil.parseJSONString(bundle.getString("newsInfo"));
    		// newsTime is restored only when the stored JSON parsed, so a missing or unreadable
    		// newsInfo leaves it at 0.
    		if (newsInfo != null) {
    			newsTime = bundle.getLong("newsTime");    			
    		}
    		nextDailyDataTime = bundle.getLong("nextDailyDataTime");
    	}
    }
    
    public void logout(Context context) {
    	// The cached news stays on disk; only the next refresh time is stored as 0.
    	nextDailyDataTime = 0;
    	saveToFile(context);
    }
    
    void saveToFile(Context context) {
    	Bundle bundle = new Bundle();
    	// When there is no news the key is left out, so a later init finds no newsInfo string.
    	if (newsInfo != null) {
    		bundle.putString("newsInfo", newsInfo.toString());
    	}
    	bundle.putLong("newsTime", newsTime);
		bundle.putLong("nextDailyDataTime", nextDailyDataTime);
		FileUtil.saveBundleToFile(bundle, getFilePath(context));
    }
    
    String getFilePath(Context context) {
    	return context.getFilesDir()+"/news.dat";
    }
    
    public JSONArray getNewsList(String category) {
    	if (newsInfo == null) {
    		return null;
    	}
    	
    	// The lookup is lowercased, so "Fortune" reads the "fortune" array.
    	return JSONUtil.getJsonArray(newsInfo, category.toLowerCase());
    }
    
    public long getNewsTime() {
    	return newsTime;
    }
    
    public long getNextDailyDataTime() {
    	return nextDailyDataTime;
    }
    
    public String getNewsText(String category) {
    	// Any category starting with "weather" returns a fixed resource string and never reads
    	// newsInfo.
    	if (category.startsWith("weather")) {
			return Constants.getResString(R.string.home_ui_current_weather);
    	} else {
    		JSONArray list = getNewsList(category);
    		if (list == null) {
    			// A missing array is logged as a DATA problem and the caller gets null.
    			ProblemManager.getInstance().writeProblem(new Problem("DATA", "No News List("+category+")"));
    			return null;
    		}
    	
    		int len = list.length();
    		int randomNo = Constants.getRandomInt(len);
    		
    		// 운세등은 항상 같은 내용이 나와야 한다.. 
    		if (len > 0 && ("fortune".equals(category) || "saying".equals(category) || category.startsWith("pet"))) {
    			Time today = new Time();
    			today.setToNow();
    			// The seed depends only on the local date, so fortune, saying and pet* categories
    			// show the same entry all day. Adding the member uid gives each member a different
    			// pick.
    			long randSeed = today.year * 1237 + today.month * 5032 + today.monthDay * 1337;    		
    			MyProfile profile = MyProfile.getInstance();
    			String memberId = profile.getMemberUid();
    			if (memberId != null) {
    				// Long.valueOf throws NumberFormatException if the member uid is not numeric.
    				randSeed += Long.valueOf(memberId);
    			}
    			Random rand = new Random(randSeed);
    			randomNo = rand.nextInt(len);
    		}
    	
    		String todayText = null;
    		// The scan wraps from randomNo. For example, with len 5 and randomNo 3 it visits 3, 4,
    		// 0, 1, 2 and returns the first usable item. With len 0 it falls through to null.
    		for (int i=0; i<len; i++) {
    			JSONObject item = JSONUtil.getJsonObject(list, (randomNo+i)%len); 
    		
    			String beginDate = JSONUtil.getJsonString(item, "beginDate");
    			if (TextUtil.isEmpty(beginDate)) {
    				// 날짜 지정이 없다면 그냥 사용
    				return JSONUtil.getJsonString(item, "text");
    			}
    			
    			if (todayText == null) {
    				Time today = new Time();
    				today.setToNow();
    				// yyyyMMdd with the zero-based month shifted by one. The string comparisons
    				// below only order correctly against dates in the same eight-digit form.
    				todayText = String.format("%04d%02d%02d", today.year, today.month+1, today.monthDay);
    			}
    			
    			
    			if (todayText.compareTo(beginDate) >= 0) {
    				String endDate = JSONUtil.getJsonString(item, "endDate");
    				// A missing endDate means no upper limit. endDate itself is inclusive, since
    				// only a later day skips the item.
    				if (endDate != null) {
    					if (todayText.compareTo(endDate) > 0) {
    						continue;
    					}
    				}
    				
    				return JSONUtil.getJsonString(item, "text");
    			}
    		}
    	}
		
		return null;
	}
    
    // 다음 하루의 시작 시간을 계산해서 리턴
    public long updateNewsInfo(JSONObject respData) {
    	long currentTime = AppConfig.getCurrentServerTime();
    	Time today = new Time();
    	today.set(currentTime);
    	today.set(0, 1, 0, today.monthDay, today.month, today.year);
    	today.normalize(true);
    	nextDailyDataTime = today.toMillis(true);
    	nextDailyDataTime += 86400000L;    	
    	// Time.set(second, minute, hour, ...) gives 00:01 of the current server day. Adding one
    	// day and a random offset of up to 5 hours spreads refreshes over roughly 00:01 to 05:01
    	// of the next day.
    	nextDailyDataTime += Constants.getRandomInt(5 * 60 * 60 * 1000); // 하루 5시간 범위 내에서 Random 으로 다음 업데이트 
    	
    	// newsTime becomes 0 when updateDate is absent. newsInfo is only replaced when "data" is
    	// present, so a response without it keeps the old news.
    	newsTime = JSONUtil.getJsonLong(respData, "updateDate", 0);
    	JSONObject newsInfo = JSONUtil.getJsonObject(respData, "data");
    	if (newsInfo != null) {
    		this.newsInfo = newsInfo;
    	}
    	Context context = AppInfo.getInstance().getContext();
    	saveToFile(context);
    	return nextDailyDataTime;
    }

    // 초기 데이터가 있는지 체크
    public boolean hasNewsInfo() {
    	return (newsInfo != null);
    }
}
