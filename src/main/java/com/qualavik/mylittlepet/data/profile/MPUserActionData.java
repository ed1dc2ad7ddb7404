/*
 * Keeps per-user interaction state: read and unread markers for feed, my-news and log entries, the
 * last tapped notification intent, a pet cafe new-article flag, master grades, a video ad
 * cool-down and some one-off flags. State goes out through saveToBundle and comes back through
 * loadFromBundle, using a file under the app's files directory. Most setters persist at once with
 * saveToFile, and several then dispatch a numbered event through EventDispatcher. Unread state for
 * feed, my-news and logs is never stored as a flag; it is derived by comparing a recent date with
 * its last-read counterpart.
 */
package com.qualavik.mylittlepet.data.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import org.json.JSONObject;

public class MPUserActionData extends MPDataBase {
	/**
	 * Millisecond timestamp of the last pet touch; 0 means none recorded yet, which
	 * needNoTouchEvent treats as a first run rather than as a long absence.
	 */
	long lastTouchPetDate;
	long recentFeedDate;
	long recentMyNewsDate;
    boolean isRecentFeedGift;
    boolean isRecentMyNewsGift;
    /**
     * Each last-read date pairs with a recent date above; an item counts as unread only while the
     * recent value is strictly greater.
     */
    long    lastReadFeedDate;
	long    lastReadMyNewsDate;
	
	long recentLogDate;
	String recentLog;
	long lastReadLogDate;
	
	/**
	 * Only this intent's extras are persisted, including the "notiTime" stamp in server seconds
	 * that clearExpiredNotiIntent reads.
	 */
	Intent lastNotiIntent;
	boolean hasPetCafeNotiFlag;
	long lastPetCafeCheckedTime;
	long lastArticleUid;

    boolean mngrMode;
    boolean todayGamePopupShown;

    // 비디오광고 보기 후 다음 광고를 볼 수 있는 쿨타임 시간
    long videoAdCoolTime;

	/**
	 * Three hours in milliseconds (1000 * 60 * 60 * 3 = 10,800,000), the minimum gap between pet
	 * cafe article checks.
	 */
	final long checkInterval = 1000 * 60 * 60 * 3;

	/**
	 * -1 means no grade recorded; loadFromBundle falls back to -1 and resetMasterGrade returns
	 * both fields to it.
	 */
	int lastMasterGrade = -1;
	int lastMasterMaxGrade = -1;
	
	public MPUserActionData() {
	}

	@Override
	protected void saveToBundle(Bundle b) {
		b.putLong("lastTouchPetDate", lastTouchPetDate);
        b.putLong("lastReadFeedDate", lastReadFeedDate);
        b.putLong("lastReadMyNewsDate", lastReadMyNewsDate);
        b.putLong("recentFeedDate", recentFeedDate);
        b.putLong("recentMyNewsDate", recentMyNewsDate);
        b.putBoolean("isRecentFeedGift", isRecentFeedGift);
        b.putBoolean("isRecentMyNewsGift", isRecentMyNewsGift);
        b.putLong("lastReadLogDate", lastReadLogDate);
        b.putString("recentLog", recentLog);
        b.putLong("recentLogDate", recentLogDate);
        // Expiry is checked before writing, so an intent older than six hours is not saved.
        clearExpiredNotiIntent();
        if(lastNotiIntent != null) {
        	// Only the extras are stored, not the action or component; loadFromBundle rebuilds the
        	// intent around them.
        	b.putBundle("lastNotiIntent", lastNotiIntent.getExtras());
        }
        b.putBoolean("hasPetCafeNoti", hasPetCafeNotiFlag);
        b.putLong("lastPetCafeCheckedTime", lastPetCafeCheckedTime);
        
        b.putInt("lastMasterGrade", lastMasterGrade);
        b.putInt("lastMasterMaxGrade", lastMasterMaxGrade);

        b.putBoolean("mngrMode", mngrMode);
        b.putBoolean("todayGamePopupShown", todayGamePopupShown);
	}

	@Override
	protected void loadFromBundle(Bundle b) throws Throwable {
	    lastTouchPetDate = b.getLong("lastTouchPetDate");
        lastReadFeedDate = b.getLong("lastReadFeedDate");
	    lastReadMyNewsDate = b.getLong("lastReadMyNewsDate");
	    recentFeedDate = b.getLong("recentFeedDate");
	    recentMyNewsDate = b.getLong("recentMyNewsDate");
	    isRecentFeedGift = b.getBoolean("isRecentFeedGift");
	    isRecentMyNewsGift = b.getBoolean("isRecentMyNewsGift");
	    lastReadLogDate = b.getLong("lastReadLogDate");
	    recentLog = b.getString("recentLog");
	    recentLogDate = b.getLong("recentLogDate");
	    Bundle notiIntentExtra = b.getBundle("lastNotiIntent");
	    if(notiIntentExtra != null) {
	    	// Restores the intent as the main menu intent with the saved extras copied back in,
	    	// then drops it if it has already expired.
	    	lastNotiIntent = MainActivity.getMainMenuIntent(AppInfo.getInstance().getContext(), null);
	    	lastNotiIntent.putExtras(notiIntentExtra);
	    	clearExpiredNotiIntent();
	    }
	    hasPetCafeNotiFlag = b.getBoolean("hasPetCafeNoti");
	    lastPetCafeCheckedTime = b.getLong("lastPetCafeCheckedTime");
	    lastMasterGrade = b.getInt("lastMasterGrade", -1);
	    lastMasterMaxGrade = b.getInt("lastMasterMaxGrade", -1);
        
	    mngrMode = b.getBoolean("mngrMode", false);
	    todayGamePopupShown = b.getBoolean("todayGamePopupShown");
	}

	@Override
	protected void loadFromJSON(JSONObject jsonData, boolean fromRemote) {
	}

	@Override
	protected String getFilename(Context ctx) {
		return ctx.getFilesDir() + "/userAction.dat";
	}
	
	@Override
	public String getSectionKey() {
		return "";
	}
	
	void clearExpiredNotiIntent() {
		if(lastNotiIntent == null) return;
		
        String notiTime = lastNotiIntent.getStringExtra("notiTime");
        if(notiTime == null) return;
        
        // The stamp is stored in seconds, so it is scaled to milliseconds before comparing with
        // server time.
        long notiTimeVal = TextUtil.parseLong(notiTime) * 1000;
        // if over 6 hours, clear
        final long limitTime = 1000 * 60 * 60 * 6;
        // Example: a stamp of "1000" gives 1,000,000 ms, so the intent is cleared once server time
        // passes 1,000,000 + 21,600,000 = 22,600,000.
        if(AppConfig.getCurrentServerTime() > notiTimeVal + limitTime) {
        	lastNotiIntent = null;
        }
	}
	
	public Intent getLastNotiIntent() {
		if(lastNotiIntent == null) return null;
		
		// Expiry is rechecked on every read, so a caller never gets an intent older than six hours
		// even if nothing has been saved since.
		clearExpiredNotiIntent();
		
		return lastNotiIntent;
	}
	
	public void setLastNotiIntent(Intent v, boolean sendEvent) {
		if(v == null) {
			lastNotiIntent = null;
			saveToFile(AppInfo.getInstance().getContext());
            if(sendEvent) EventDispatcher.getInstance().dispatchEvent(29, null);
		}
		else {
			lastNotiIntent = v;
			// Stamps the intent it was given, in server seconds, so the same object the caller
			// passed now carries "notiTime".
			String notiTime = "" + (AppConfig.getCurrentServerTime() / 1000);
			lastNotiIntent.putExtra("notiTime", notiTime);
			
			// Both branches save before dispatching event 29, so listeners see the persisted
			// value.
			saveToFile(AppInfo.getInstance().getContext());
	        if(sendEvent) EventDispatcher.getInstance().dispatchEvent(29, v);
		}
	}
	
    public long getLastReadFeedDate() {
        return lastReadFeedDate;
    }

    public long getLastReadMyNewsDate() {
        return lastReadMyNewsDate;
    }

    public long getLastReadLogDate() {
        return lastReadLogDate;
    }

    public String getRecentLog() {
    	return recentLog;
    }
    
    public boolean hasNewLog() {
    	// The log is unread while its date is after the last-read date.
    	return recentLogDate > lastReadLogDate;
    }

    public void setRecentLog(long newValue, String log) {
    	this.recentLogDate = newValue;
    	this.recentLog = log;
    	// On the first log ever, last-read is set one below the log date so hasNewLog reports it;
    	// a log at 500 leaves last-read at 499, and 500 > 499.
    	if(lastReadLogDate == 0) lastReadLogDate = recentLogDate - 1;
    	saveToFile(AppInfo.getInstance().getContext());
        EventDispatcher.getInstance().dispatchEvent(51, null);
    }
    
    public int getLastMasterGrade() {
    	return lastMasterGrade;
    }
    
    public void setLastMasterGrade(int grade) {
    	this.lastMasterGrade = grade;
    }
    
    public int getLastMasterMaxGrade() {
    	return lastMasterMaxGrade;
    }
    
    public void setLastMasterMaxGrade(int grade) {
    	this.lastMasterMaxGrade = grade;
    }
    
    public void resetRecentFeedDate(long newValue) {
    	// Setting recent and last-read to the same value marks everything read; the save is
    	// skipped when both already match.
    	if(newValue == recentFeedDate && newValue == lastReadFeedDate) return;

    	recentFeedDate = lastReadFeedDate = newValue;
    	saveToFile(AppInfo.getInstance().getContext());
    }
    
    public void resetRecentMyNewsDate(long newValue) {
    	if(newValue == recentMyNewsDate && newValue == lastReadMyNewsDate) return;

    	recentMyNewsDate = lastReadMyNewsDate = newValue;
    	saveToFile(AppInfo.getInstance().getContext());
    }
    
    public void resetReadLogDate(long newValue) {
    	if(newValue == recentLogDate && newValue == lastReadLogDate) return;
    	
    	recentLogDate = lastReadLogDate = newValue;
    	saveToFile(AppInfo.getInstance().getContext());
    }
    
    public void updateTouchPetTime() {
    	updateTouchPetTime(0);
    }
    
    public void updateTouchPetTime(long offset) {
    	// Not saved here; the touch time reaches disk on the next saveToFile call.
    	lastTouchPetDate = AppConfig.getCurrentServerTime() + offset;
    }

    public boolean needNoTouchEvent(long currTime, Time lastAutorunDate) {
        if(lastTouchPetDate == 0) {
            lastTouchPetDate = currTime;
			saveToFile(AppInfo.getInstance().getContext());
    		return false;
    	}
        // More than six minutes (360,000 ms) without a touch fires the event and restarts the
        // window from currTime, so it fires at most once per six-minute gap.
        if(currTime - lastTouchPetDate > 1000 * 60 * 6) {
    		lastTouchPetDate = currTime;
			saveToFile(AppInfo.getInstance().getContext());
            return true;
    	}
        return false;
    }

    public boolean hasNoPetTouchToday() {
        Time lastTouchTime = new Time();
        // Both times are moved back five hours, so a "day" runs from 05:00 to 05:00 in the
        // device's time zone; a touch at 04:30 on the 10th counts as the 9th.
        lastTouchTime.set(lastTouchPetDate - 1000 * 60 * 60 * 5);
        Time now = new Time();
        now.set(AppConfig.getCurrentServerTime() - 1000 * 60 * 60 * 5);

        // Only month and day of month are compared.
        if(lastTouchTime.month != now.month || lastTouchTime.monthDay != now.monthDay) return true;
        else return false;
    }

    public boolean hasNewNotification() {
        // True when either source has an item newer than its last-read date.
        return recentFeedDate > lastReadFeedDate || recentMyNewsDate > lastReadMyNewsDate;
    }

    public boolean isNewNotificationGift() {
        boolean hasNewFeed = recentFeedDate > lastReadFeedDate;
        boolean hasNewMyNews = recentMyNewsDate > lastReadMyNewsDate;
        // When exactly one source is unread, its gift flag decides.
        if(hasNewFeed && !hasNewMyNews) return isRecentFeedGift;
        else if(!hasNewFeed && hasNewMyNews) return isRecentMyNewsGift;
        else {
            // When both or neither are unread, the source with the later recent date decides; on
            // equal dates the my-news flag is used.
            if(recentFeedDate > recentMyNewsDate) return isRecentFeedGift;
            else return isRecentMyNewsGift;
        }
    }

    public void updateRecentFeedDate(long newValue, boolean isGift) {
    	recentFeedDate = newValue;
        isRecentFeedGift = isGift;
    	saveToFile(AppInfo.getInstance().getContext());
        EventDispatcher.getInstance().dispatchEvent(54, null);
    }

    public void updateRecentMyNewsDate(long newValue, boolean isGift) {
    	recentMyNewsDate = newValue;
        isRecentMyNewsGift = isGift;
    	saveToFile(AppInfo.getInstance().getContext());
        EventDispatcher.getInstance().dispatchEvent(54, null);
    }
    
    public void setHasPetCafeNoti(boolean v) {
    	// Saving and event 65 happen only on an actual change.
    	if(hasPetCafeNotiFlag == v) return;
    	hasPetCafeNotiFlag = v;
    	saveToFile(AppInfo.getInstance().getContext());
        EventDispatcher.getInstance().dispatchEvent(65, v);
    }
    
    public boolean hasPetCafeNoti() {
    	return hasPetCafeNotiFlag;
    }
    
    public void checkLastPetCafeArticle() {
    	if(!hasPetCafeNotiFlag) {
    		// 마지막 체크 이후로 3시간이 지났으면
    		if(System.currentTimeMillis() >= lastPetCafeCheckedTime + checkInterval) {
    	    	// The time is stamped before the request, so a failed request still waits a full
    	    	// interval before the next try.
    	    	lastPetCafeCheckedTime = System.currentTimeMillis();
    	    	
    	    	JSONCommand cmd = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("GetLastArticleUid"));
    	    	cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
					@Override
					public void onCommandCompleted(Command sender) {
						if(sender.getErrorCode() == 0) {
							// A missing key yields 0, which never exceeds a stored uid, so no
							// notification is raised.
							long lastArticleUid = JSONUtil.getJsonLong(((JSONCommand)sender).getBody(), "lastArticleUid", 0);
							// 마지막 uid가 저장되어있는 uid보다 크면 pet cafe 버튼에 뉴 바늘
							updateLastArticleUid(lastArticleUid, false);
						}
					}
				});
    	    	cmd.execute();
    		}
    	}    	
    }
    
    public void updateLastArticleUid(long newUid, boolean cafeItemClicked) {
    	lastPetCafeCheckedTime = System.currentTimeMillis();
    	// Only a strictly larger uid counts as new; when the item was clicked the uid is still
    	// recorded, but the flag is left unset.
    	if(newUid > lastArticleUid) {
    		// 아이템 클릭했으면 state 안만듬
    		lastArticleUid = newUid;
    		if(!cafeItemClicked) {
    			// setHasPetCafeNoti saves and dispatches when the flag changes.
    			setHasPetCafeNoti(true);
    		}
    	}
    	else {
	    	// Saves the refreshed check time when no newer article was found.
	    	saveToFile(AppInfo.getInstance().getContext());
    	}
    }

    public long getVideoAdCoolTime(long currentTime) {
        if(videoAdCoolTime == 0) return 0;
        // Returns the absolute end time in device milliseconds, or 0 once it has passed; the field
        // is cleared lazily on this read.
        if(currentTime > videoAdCoolTime) videoAdCoolTime = 0;
        return videoAdCoolTime;
    }

    public void setVideoAdPlayResult(boolean success) {
        if(success) {
            // Example: a cool-down of 300 seconds after a successful play at time t gives an end
            // time of t + 300,000 ms; failed plays leave any existing cool-down unchanged.
            long coolTime = RawData.getInstance().getVideoAdCoolSeconds() * 1000L;
            videoAdCoolTime = System.currentTimeMillis() + coolTime;
        }
    }

    public void resetMasterGrade() {
    	lastMasterGrade = lastMasterMaxGrade = -1;
    }
    
    public void updateMngrMode(boolean mode) {
        mngrMode = mode;
        saveToFile(AppInfo.getInstance().getContext());
    }

    public boolean isMngrMode() {
        return mngrMode;
    }

    public boolean canShowTodayGamePopup() {
        // Shown at most once, and only when more than one pet is visible.
        if(todayGamePopupShown) return false;
        // 펫이 한마리 일 경우에는 투데이 팝업 띄우지 않는다
        return MyProfile.getPets().getVisiblePetInfos().length > 1;
    }
    public void setTodayGamePopupShown() {
        todayGamePopupShown = true;
        saveToFile(AppInfo.getInstance().getContext());
    }
}
