/*
 * Sends a ServiceLog API request and retries it with growing delays after failures. sendServiceLog
 * sets a budget of 100 tries and stores it in the "SLRetryRemainCount" preference, so init after a
 * restart resumes an unsent log. Each failure spends one try and books a DelayedCommand, and a
 * success clears the budget. Event 22 calls retryIfPending, which books a three-second retry when
 * tries remain and nothing is in flight. logCommand marks a request in flight and retryCommand a
 * waiting retry; logout cancels both.
 */
package com.qualavik.mylittlepet.global;

import android.os.Build;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AppUtil;
import app.util.PrefUtil;

public class ServiceLogManager implements Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener {
    static ServiceLogManager instance;
    public static ServiceLogManager getInstance() {
        if (instance == null)
            instance = new ServiceLogManager();

        return instance;
    }

    final long baseRetryMillis = 60000; // 1분
    final long maxRetryMillis = 3600000; // 60분
    final int maxRetryCount = 100;

    JSONCommand logCommand;
    DelayedCommand retryCommand;

    boolean initialized;
    int retryRemainCount;

	public void init() {
		if (initialized)
			return;

		initialized = true;
		
		EventDispatcher.getInstance().registerObserver(22, this);

		// The remaining count is read back from preferences, so a send that failed before the
		// restart is tried again.
		retryRemainCount = PrefUtil.getIntValue(AppInfo.getInstance().getContext(), "SLRetryRemainCount", 0);
		
		if (retryRemainCount > 0)	// 전송실패한 ServiceLog가 있는지 체크 
			sendLog(); 
	}
	
	public void logout() {
		if (!initialized)
			return;
		
		initialized = false;
		
		if (logCommand != null) {
			logCommand.cancel();
			logCommand = null;
		}
		
		if (retryCommand != null) {
			retryCommand.cancel();
			retryCommand = null;
		}
		
		EventDispatcher.getInstance().unregisterObserver(22, this);
		
		retryRemainCount = 0;
	}

	public void sendServiceLog() {
	    // Cancels any request in flight or waiting retry before restoring the full budget, so only
	    // one chain runs.
	    retryRemainCount = 0;
	    
	    if (logCommand != null) {
	        logCommand.cancel();
            logCommand = null;
	    }
	    
	    if (retryCommand != null) {
            retryCommand.cancel();
            retryCommand = null;
        }
	    
		retryRemainCount = maxRetryCount;
		PrefUtil.setIntValue(AppInfo.getInstance().getContext(), "SLRetryRemainCount", retryRemainCount);
		sendLog();
	}

	void retryIfPending() {
	    if (retryRemainCount == 0)
	        return;
	    
	    // A request in flight will report back through onCommandCompleted, so nothing more is
	    // booked.
	    if (logCommand != null)
	        return;
	    
	    if (retryCommand != null) {
	        retryCommand.cancel();
	        retryCommand = null;
	    }
	    
	    scheduleRetry(3000);
	}
	
	void sendLog() {
		// Allows only one request at a time.
		if (logCommand != null)
			return;
		
		// usage stat 권한 여부를 함께 전송
		boolean useForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? AppUtil.checkUsageStatOn(AppInfo.getInstance().getContext()) : false;

		logCommand = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("ServiceLog"));
		logCommand.addPostBodyVariable("helper", useForeground ? "Y" : "N");
		logCommand.setOnCommandResult(this);

		logCommand.execute();
	}
	
	@Override
	public void onCommandCompleted(Command cmd) {
		// Cleared first so the next sendLog is not blocked by this finished command.
		logCommand = null;
		
		if (cmd.getErrorCode() != 0) {
			retryRemainCount--;
			
			PrefUtil.setIntValue(AppInfo.getInstance().getContext(), "SLRetryRemainCount", retryRemainCount);
			
			if (retryRemainCount == 0) // 더 이상 Retry 금지
				return;
			
			// The exponent is the number of failures so far: the first failure waits 2 minutes,
			// then 4, 8, 16 and 32, and from the sixth (3840000 ms) the cap of one hour applies.
			long delay = (long)(baseRetryMillis * Math.pow(2, maxRetryCount - retryRemainCount)); // 재시도마다 2배씩 증가, 최대 1시간
			
			if (delay > maxRetryMillis)
				delay = maxRetryMillis;
			
			scheduleRetry(delay);
		} else {
			retryRemainCount = 0;
			PrefUtil.setIntValue(AppInfo.getInstance().getContext(), "SLRetryRemainCount", 0);
		}
	}

	void scheduleRetry(long delay) {
	    // Overrides the delay with 12 hours when an app update is needed, or 2 hours while the
	    // ServiceLog API is under maintenance.
	    if (JSONCommand.isNeedAppUpdate())
	        delay = 12 * 3600000; // 12시간 인터벌
        else if (JSONCommand.isMaintenanceAPI(Constants.getAPIUrl("ServiceLog")))
            delay = 2 * 3600000; // 2시간 인터벌
	    
        retryCommand = new DelayedCommand(delay);
        retryCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // Cleared before sendLog so retryIfPending and sendServiceLog see no waiting
                // retry.
                retryCommand = null;
                sendLog();
            }
        });
        
        retryCommand.execute();
	}
	
	@Override
	public void onEventDispatched(int eventId, Object data) {
		// Every event 22, whatever its data, triggers a retry check.
		retryIfPending();
	}
}
