/*
 * Runs one voice session at a time for a pet. It checks that a recognizer is available and that
 * the microphone permission is granted, starts a text-recognizer or audio-recorder adapter, and
 * restarts it after each failure with a delay until an error budget runs out. Recognized text is
 * first checked for phrases that launch an app, open a web search, compose an SMS or open the
 * dialer; any handled command ends the session, and otherwise the pet's "speech" scenario plays.
 * The shared instance holds the current pet, speech type, adapter and error budget. Pending timers
 * re-check the pet before acting, so stopSession also cancels pending restarts.
 */
package com.qualavik.mylittlepet.global;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.commands.FindContactByNameCommand;
import com.qualavik.mylittlepet.pet.ObjSpeechControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity;
import com.qualavik.mylittlepet.voice.AudioSpeechAdapter;
import com.qualavik.mylittlepet.voice.BaseSpeechAdapter;
import com.qualavik.mylittlepet.voice.SpeechAdapterListener;
import com.qualavik.mylittlepet.voice.TextSpeechAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SpeechSessionMngr implements EventDispatcher.OnEventDispatchedListener, SpeechAdapterListener {
	static SpeechSessionMngr instance;
	
	/**
	 * Creates the shared instance on first use; the constructor is public, and any other instance
	 * would keep its own separate session state.
	 */
	public static SpeechSessionMngr getInstance() {
		if (instance == null) instance = new SpeechSessionMngr();
		return instance;
	}
	
	public SpeechSessionMngr() {
		
	}
	
	public void init(Context context) {
		// Reads the configured retry delay, falling back to 1000 ms; until init runs, the field
		// keeps defaultRetryDelayMs.
		errorRetryDelay = PrefUtil.getConfigLong(context, "SpeechErrorRetryDelay", 1000);
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "SpeechErrorRetryDelay : " + errorRetryDelay);
	}
	
	public void setErrorRetryDelay(long delay) {
		errorRetryDelay = delay;
	}
	public long getErrorRetryDelay() {
		return errorRetryDelay;
	}
	
	public BaseSpeechAdapter.SpeechType getSpeechType() {
		return speechType;
	}
	
	public ObjSpeechControl getRecordingPet() {
		return recordingPet;
	}
	
	/**
	 * Error budget per session: a timeout costs 2 and any other failure costs 1. For example, 5
	 * minus two timeouts leaves 1, and one more failure reaches 0 and ends the session.
	 */
	final int maxErrorCount = 5;
	final int defaultRetryDelay = 1000;
	final long defaultRetryDelayMs = defaultRetryDelay;
	
	ObjSpeechControl recordingPet;
	BaseSpeechAdapter.SpeechType speechType;
	BaseSpeechAdapter adapter;
	/**
	 * Reset to the full budget on session start, on a pet change and on each successful
	 * recognition.
	 */
	int remainingErrors = maxErrorCount;
	String[] lastRecognizedTexts;
	
	/**
	 * Set on a fresh adapter start, which dispatches event 32; clearSpeechActive sends event 33
	 * only while this flag is set, so it fires at most once per start.
	 */
	boolean speechActive;
	long errorRetryDelay = defaultRetryDelayMs;
	boolean permissionPending;
	
	/**
	 * With startExec true this begins a session for petAnimation. With false it continues the
	 * current one and is ignored unless petAnimation is already the recording pet.
	 */
	public void startSession(BaseActivity activity, ObjSpeechControl petAnimation, BaseSpeechAdapter.SpeechType startType, boolean startExec) {
		
		if (petAnimation == null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "No PetControl");
			return;
		}
		if (!startExec && recordingPet != petAnimation) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Invalid Pet Control");
			return;
		}

		if (startType == BaseSpeechAdapter.SpeechType.Recognizer) {
			if (!SpeechRecognizer.isRecognitionAvailable(AppInfo.getInstance().getContext())) {
				if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "No Speech Module");
				alertNeedGoogleQuickSearch();
				return;
			}
		}
		
		// Pet and type are stored before the permission check so that retryStartAfterPermission
		// can restart the session with them.
		recordingPet = petAnimation;
		speechType = startType;
		remainingErrors = maxErrorCount;
		
		// A missing permission has already been requested by this point; the session resumes
		// through onEventDispatched or onRequestPermissionsResult.
		if (!checkRecordPermission(activity)) return;
		
		if (startExec) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Started");
			EventDispatcher.getInstance().dispatchEvent(73, null);
			
			if (speechType == BaseSpeechAdapter.SpeechType.Recognizer && Constants.SPEECH_VOLUME_TYPE == 1) {
				SoundManager.getInstance().muteVolume(0);
			}
		}
		// A fresh start waits only 200 ms, while a continuation first waits errorRetryDelay.
		scheduleNextStep(false, startExec, false);
	}
	
	boolean checkRecordPermission(BaseActivity activity) {
		// Runtime permissions exist only from API 23, so older devices pass without a check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		
		Context context = (activity != null) ? activity : AppInfo.getInstance().getContext();
		if (context.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
			if (activity == null) {
				// No activity at hand: ask through a separate activity and wait for its completion event
				EventDispatcher.getInstance().unregisterObserver(78, this);
				EventDispatcher.getInstance().registerObserver(78, this);
				Intent intent = new Intent(context, ReqPermissionActivity.class);
				intent.putExtra("permission", "android.permission.RECORD_AUDIO");
				intent.putExtra("message",Constants.getResString(R.string.etc_permission_audio));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				// The activity must pass its result to onRequestPermissionsResult, which accepts
				// only request code 25.
				permissionPending = true;
				activity.requestPermission("android.permission.RECORD_AUDIO", R.string.etc_permission_audio, 25);
			}
			return false;
		}
		return true;
	}
	
	
	/**
	 * Sends the text through the same path as a real result; a session must be running, because
	 * recordingPet is dereferenced there.
	 */
	public void simulateRecognizedVoice(String text) {
		ArrayList<String> commands = new ArrayList<String>();
		commands.add(text);
		onResultRecognizedStrings(commands);
	}
	
	public String[] getLastRecognizedTexts() {
		return lastRecognizedTexts;	
	}
	
	/**
	 * Carries asError as the timer's Boolean data and the timeout flag as tag 1 or 0. With now
	 * false it waits errorRetryDelay and then 200 ms; with now true it waits only 200 ms.
	 */
	void scheduleNextStep(boolean asError, boolean now, final boolean failedAsTimeout) {
		if (!now) {
			if (errorRetryDelay > 0) {
				DelayedCommand timer = new DelayedCommand(errorRetryDelay);
				timer.setData(asError);
				timer.setTag(failedAsTimeout ? 1 : 0);
				timer.setOnCommandResult(new Command.OnCommandCompletedListener() {
					@Override
					public void onCommandCompleted(final Command cmd) {
						// Checked after each wait so that a session stopped in the meantime is not
						// restarted.
						if (recordingPet == null) return;
						
						DelayedCommand timer2 = new DelayedCommand(200);
						timer2.setData(cmd.getData());
						timer2.setTag(cmd.getTag());
						timer2.setOnCommandResult(new Command.OnCommandCompletedListener() {
							@Override
							public void onCommandCompleted(Command cmd) {
								if (recordingPet == null) return;
								startAdapter(((Boolean)cmd.getData()).booleanValue(), (cmd.getTag() == 1));
							}
							
						});
						timer2.execute();
					}
					
				});
				timer.execute();
			} else {
				// A delay of zero or less starts the adapter at once, skipping the 200 ms step as
				// well.
				startAdapter(asError, failedAsTimeout);
			}
		} else {
			DelayedCommand timer2 = new DelayedCommand(200);
			timer2.setData(asError);
			timer2.setTag(failedAsTimeout ? 1 : 0);
			timer2.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					if (recordingPet == null) return;
					startAdapter(((Boolean)cmd.getData()).booleanValue(), (cmd.getTag() == 1));
				}
				
			});
			timer2.execute();
		}
	}
	
	
	/**
	 * Any running adapter is always released first, so at most one adapter is held at a time.
	 */
	void startAdapter(boolean asError, boolean failedAsTimeout) {
		releaseAdapter();
		
		// Once the budget is spent, the session ends instead of restarting; failedAsTimeout then
		// selects the error UI in stopSession.
		if (remainingErrors <= 0) {
			stopSession(null, failedAsTimeout);
			return;
		}
		
		// Retries after an error leave the current UI alone and do not repeat event 32.
		if (!asError) {
			recordingPet.showSpeechStartUI();
		}
		switch (speechType) {
		case Recognizer:
			adapter = new TextSpeechAdapter();
			break;
		case Recorder:
			adapter = new AudioSpeechAdapter();
			break;
		}
		// Volume types above 1 mute before every adapter start. A fresh start restores first, so
		// each mute is paired with an earlier restore.
		if (speechType == BaseSpeechAdapter.SpeechType.Recognizer && Constants.SPEECH_VOLUME_TYPE > 1) {
			if (!asError) SoundManager.getInstance().restoreVolume(0);
			SoundManager.getInstance().muteVolume(0);
		}
		adapter.setListener(this);
		adapter.start(AppInfo.getInstance().getContext());
		
		if (!asError) {
			speechActive = true;
			EventDispatcher.getInstance().dispatchEvent(32, true);
		}
	}
	
	/**
	 * A null petAnimation stops whatever session is running, while a non-null one stops it only if
	 * that pet is recording.
	 */
	public void stopSession(ObjSpeechControl petAnimation, boolean failedAsTimeout) {
		if (recordingPet == null) return;
		if (petAnimation != null && recordingPet != petAnimation) return;
		
		if (Constants.SPEECH_VOLUME_TYPE != 0 && speechType == BaseSpeechAdapter.SpeechType.Recognizer ) {
			// Type 3 restores at once; other non-zero types pass 1000 instead of 0.
			if (Constants.SPEECH_VOLUME_TYPE != 3) { 
				SoundManager.getInstance().restoreVolume(1000);
			} else {
				SoundManager.getInstance().restoreVolume(0);
			}
		}
		releaseAdapter();
		
		// The pet is kept in a local because the field is cleared before event 74, so listeners
		// calling getRecordingPet during that event get null.
		ObjSpeechControl pet = recordingPet;
		recordingPet = null;
		
		clearSpeechActive();
		if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Stopped");
		EventDispatcher.getInstance().dispatchEvent(74, null);
		
		if (failedAsTimeout) {
			pet.showSpeechErrorUI();
		} else {
			pet.hideSpeechUI();
		}
	}
	
	void releaseAdapter() {
		if (adapter != null) {
			adapter.stop();
			adapter = null;
		}
	}
	
	/**
	 * Moves a running session to another pet without dispatching the stop and start events (74 and
	 * 73). It resets the budget and restarts the adapter after 200 ms.
	 */
	public void changePet(ObjSpeechControl petAnimation) {
		if (recordingPet == null || recordingPet == petAnimation) return;
		ObjSpeechControl oldAnimation = recordingPet;
		recordingPet = petAnimation;

		oldAnimation.hideSpeechUI();
		
		if (Constants.SPEECH_VOLUME_TYPE != 0 && speechType == BaseSpeechAdapter.SpeechType.Recognizer) {
			SoundManager.getInstance().restoreVolume(0);
		}

		releaseAdapter();
		clearSpeechActive();
		if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Stopped");
		
		remainingErrors = maxErrorCount;
		if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Started");
		if (speechType == BaseSpeechAdapter.SpeechType.Recognizer && Constants.SPEECH_VOLUME_TYPE == 1) { 
			SoundManager.getInstance().muteVolume(0);
		}
		scheduleNextStep(false, true, false);
		if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Pet Changed : " + petAnimation.getObjId());
		
	}

	@Override
	public void onPartialRecognizedStrings(ArrayList<String> arrText) {
		EventDispatcher.getInstance().dispatchEvent(55, arrText);
	}
	@Override
	public void onResultRecognizedStrings(ArrayList<String> arrText) {
		// A successful recognition restores the full error budget.
		remainingErrors = maxErrorCount;

		lastRecognizedTexts = arrText.toArray(new String[0]);
		
		// Normalizing happens before any phrase matching; dialFromSpeech reads the field rather
		// than a parameter, so it must be set first.
		recordingPet.normalizeRecognizedTexts(lastRecognizedTexts);
		
		// Command handlers run in a fixed order: app launch, web search, SMS, then dial. The first
		// one that claims the text ends the session.
		if (launchAppFromSpeech(lastRecognizedTexts)) {
			stopSession(null, false);
			return;
		} else if (searchWebFromSpeech(lastRecognizedTexts)) {
			stopSession(null, false);
			return;
		} else if (parseContactCommand(lastRecognizedTexts)) {
			stopSession(null, false);
			return;
		} else if (dialFromSpeech()) {
			stopSession(null, false);
			return;
		}
		
		if (recordingPet == null) return;

		if (speechType == BaseSpeechAdapter.SpeechType.Recognizer && Constants.SPEECH_VOLUME_TYPE > 1) { 
			SoundManager.getInstance().restoreVolume(0);
		}
		
		recordingPet.playNewScenarioByEvent("speech", lastRecognizedTexts, true, null);
		
		Scenario scn = recordingPet.getCurrentScenario();
		// Event 28 carries the scenario's selected parameter when one is set, otherwise the top
		// recognition result.
		if (scn.canApplyEvent("speech")) {
			if (!scn.isDefaultEventsParam()) {
				EventDispatcher.getInstance().dispatchEvent(28, scn.getSelectedEventParam());
			} else {
				EventDispatcher.getInstance().dispatchEvent(28, lastRecognizedTexts[0]);
			}
			recordingPet.showSpeechPlayUI();
		}
	}
	
	@Override
	public void onRecordStarted() {
		if(Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "onRecordStarted");
	}
	
	@Override
	public void onRecordSucceeded() {
		if (recordingPet == null) return;
		if(Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "onRecordSucceeded");
		
		clearSpeechActive();
		
		if (speechType == BaseSpeechAdapter.SpeechType.Recorder) {
			recordingPet.playNewScenarioByEvent("recordEnd", true);
			recordingPet.showSpeechPlayUI();
		}
	}
	@Override
	public void onFailed(SpeechError error, String msg) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "onFailed : " + error);
		
		if (recordingPet == null) return;

		if (speechType == BaseSpeechAdapter.SpeechType.Recorder) {
			recordingPet.playNewScenarioByEvent("recordError", true);
		}

		// A timeout uses up two retries
		remainingErrors -= (error == SpeechError.Timeout) ? 2 : 1;
		
		// The message is shown only once the budget is spent, not on every retry.
		if (remainingErrors <= 0 && msg != null) {
			Toast.makeText(AppInfo.getInstance().getContext(), msg, Toast.LENGTH_LONG).show();
		}
		// The timeout flag passed on is really "a message exists", so the error UI shows at
		// exhaustion only when the adapter supplied a message.
		scheduleNextStep(true, false, (msg != null));
		
		if (error == SpeechError.Timeout || error == SpeechError.NoMatch) {
			EventDispatcher.getInstance().dispatchEvent(75, null);
		}
	}

	
	// Looks for a spoken "send a text message" command with an optional recipient and body
	boolean parseContactCommand(String[] args) {
		String targetName = null;
		String message = null;
		
		for (String command : args) {
			int pos = command.indexOf("문자");
			if (pos == -1) {
				pos = command.indexOf("문짜");
			}
			if (pos == -1) {
				pos = command.indexOf("에스엠에스");
			}
			if (pos != -1) {
				
				String cmd = command.substring(0, pos);
							
				int pos0 = cmd.indexOf("에게");
				if (pos0 == -1) {
					pos0 = cmd.indexOf("애개");
				}
				if (pos0 == -1) {
					pos0 = cmd.indexOf("한테");
				}

				int pos1 = cmd.indexOf("내용으로");
				if (pos1 == -1) {
					pos1 = cmd.indexOf("라고");
				}
				if (pos1 == -1) {
					// A bare "고" counts only when it sits right before the keyword or one
					// character earlier. For example, with cmd "B고 " and pos 3, pos1 1 equals pos
					// − 2 and is kept. The first "고" found elsewhere drops the marker.
					pos1 = cmd.indexOf("고");
					if (pos1 != -1 && pos1 != pos - 1) {
						pos -= 2;
						if (pos1 != pos) pos1 = -1;
					}
				}
				
				if (pos0 == - 1 && pos1 == -1) {
					sendSmsIntent(null, null);
				} else if (pos0 == -1) {
					String msg = cmd.substring(0, pos1).trim();
					sendSmsIntent(null, msg);
				} else if (pos1 == -1) {
					targetName = cmd.substring(0, pos0).trim();
					sendSmsToContact(targetName, null);
				} else if (pos0 < pos1) {
					targetName = cmd.substring(0, pos0).trim();
					message = cmd.substring(pos0 + 2, pos1).trim();
					sendSmsToContact(targetName, message);
				} else {
					message = cmd.substring(0, pos1).trim();
					// Body first: the recipient starts after the marker, whose length (4, 2 or 1)
					// is worked out again here because only its position was kept.
					targetName = cmd.substring(pos1 + (cmd.startsWith("내용으로", pos1) ? 4 : cmd.startsWith("라고", pos1) ? 2 : 1), pos0).trim();
					sendSmsToContact(targetName, message);
				}
				return true;
			}
		}
		
		return false;
	}
	
	void sendSmsToContact(final String contactName, final String msg) {
		// The name is kept in a static field on ObjSpeechControl before the lookup completes.
		ObjSpeechControl.currentContactName = contactName;
		
		FindContactByNameCommand cmdPhone = new FindContactByNameCommand(contactName);
		// The body rides on the command's data and is read back in the completion callback.
		cmdPhone.setData(msg);
		cmdPhone.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				FindContactByNameCommand cmd = (FindContactByNameCommand)command;
				final String address = cmd.getContact().phoneNumber;
				sendSmsIntent(address, (String)command.getData());	
			}
			
		});
		cmdPhone.execute();

	}
	
	void sendSmsIntent(String address, String body) {
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (address != null) smsIntent.putExtra("address", address);
		if (body != null) smsIntent.putExtra("sms_body", body);
		// Failure to open the messaging app is swallowed, and event 38 is still dispatched.
		try {
			AppInfo.getInstance().getContext().startActivity(smsIntent);
		} catch (Throwable tx) {
		}
		EventDispatcher.getInstance().dispatchEvent(38, null);
	}
	
	
	/**
	 * Takes the text before the launch keyword, reduces it with extractLocalString and lowercases
	 * it, then looks up a package by app name. If a launch fails, the next text is tried.
	 */
	boolean launchAppFromSpeech(String[] args) {
		for (String command : args) {
			int pos = command.indexOf("실행");
			if (pos != -1) {
				String cmd = command.substring(0, pos);
				cmd = TextUtil.extractLocalString(cmd);
				cmd = cmd.toLowerCase();

				AppInfo appInfo = AppInfo.getInstance();
				String packageName = appInfo.getPackageNameForAppName(cmd);
				if (packageName != null) {
					if (launchPackage(packageName)) return true;
				}
			}
		}
		
		return false;
	}

	
	boolean searchWebFromSpeech(String[] args) {
		for (String command : args) {
			int pos = command.indexOf("검색");
			if (pos != -1) {
				String cmd = command.substring(0, pos).trim();

				// A text with nothing before the search keyword is skipped rather than opening an
				// empty search.
				if (cmd.length() == 0) continue;
				
				// The suffixed placeholder forms are removed before the bare one; otherwise the
				// bare replacement would leave the suffix behind.
				cmd = cmd.replace("[PET_NAME]야", "");
				cmd = cmd.replace("[PET_NAME]아", "");
				cmd = cmd.replace("[PET_NAME]", "");
				try {
					// UTF-8 is a charset every Java platform must support, so the catch only logs.
					cmd = URLEncoder.encode(cmd, "utf-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				
				Context context = AppInfo.getInstance().getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("http://search.naver.com/search.naver?where=nexearch&query=" + cmd + "&sm=top_hty&fbm=1&ie=utf8"));
				context.startActivity(intent);

				EventDispatcher.getInstance().dispatchEvent(30, null);
				
				return true;
			}
		}
		
		return false;
	}
	
	

	/**
	 * Scans lastRecognizedTexts, not a parameter, for a call keyword and uses the first match.
	 */
	boolean dialFromSpeech() {
		for (String command : lastRecognizedTexts) {
			int pos = command.indexOf("전화");	
			if (pos == -1) {
				pos = command.indexOf("통화");
			}
			if (pos != -1) {
				String cmd = command.substring(0, pos);
				int pos0 = cmd.indexOf("에게");
				if (pos0 == -1) {
					pos0 = cmd.indexOf("애개");
				}
				if (pos0 == -1) {
					pos0 = cmd.indexOf("한테");
				}
				// A particle wins as the name end. Without one, a keyword at position 0 dials
				// blank, and one further in uses the whole prefix, so "A 전화" dials contact A.
				if (pos0 != -1 || pos <= 0) pos = pos0;
				if (pos == -1) {
					dialNumber((String)null);
				} else {
					String targetName = cmd.substring(0, pos).trim();
					
					if (TextUtil.isEmpty(targetName)) {
						dialNumber((String)null);
					} else {
						dialContactByName(targetName);
					}
				}
				return true;
			}
		}

		return false;
	}

	void dialContactByName(String targetName) {
		ObjSpeechControl.currentContactName = targetName;
		FindContactByNameCommand cmd = new FindContactByNameCommand(targetName);
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				final FindContactByNameCommand cmd = (FindContactByNameCommand)command;
				final String address = cmd.getContact().phoneNumber;
				// An empty number plays the "noTarget" scenario, but only while a pet is still
				// recording.
				if (TextUtil.isEmpty(address)) {
					if (recordingPet != null) {
						recordingPet.playNewScenarioByEvent("noTarget", true);
					}
				} else {
					dialNumber(address);	
				}
			}
			
		});
		cmd.execute();		
	}
	
	void dialNumber(String telNumber) {
		Intent intent;
		// A null number opens the dialer with an empty "tel:" URI; fromParts builds the URI from a
		// raw number.
		if (telNumber == null) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
		} else {
			intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",telNumber, null));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			AppInfo.getInstance().getContext().startActivity(intent);
		} catch (Throwable tx) {
			// If the dialer cannot start, the session is left as is; stopSession runs only on
			// success.
			return;
		}
		stopSession(null, false);
	}

	boolean launchPackage(String packageName) {
		// Every failure, including a package with no launch intent, is caught and reported as
		// false so the caller tries the next text.
		try {
			Context context = AppInfo.getInstance().getContext();
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
			EventDispatcher.getInstance().dispatchEvent(30, null);
			return true;
		} catch (Throwable tx) {
			return false;
		}
	}
	
	/**
	 * Static so that only one prompt is up at a time across instances; both buttons clear it.
	 */
	static boolean alertShown;
	
	
	protected void alertNeedGoogleQuickSearch() {
		if (alertShown) return;
		// The prompt is a system-level dialog built from the app context, so it is skipped without
		// overlay permission.
		if (!AppUtil.checkCanDrawOverlays(AppInfo.getInstance().getContext())) return;
		
		alertShown = true;
		AlertUtil.showSystemConfirm(AppInfo.getInstance().getContext(), Constants.getResString(R.string.etc_alert_need_google_app), Constants.getResString(R.string.common_button_navigate), Constants.getResString(R.string.common_button_cancel), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertShown = false;
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
						AppInfo.getInstance().getContext().startActivity(intent);
					} catch (Throwable tx) {
					}
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertShown = false;
				}
			});
	}
	
	void clearSpeechActive() {
		// Requires a recording pet, so it does nothing once recordingPet has been cleared.
		if (recordingPet != null && speechActive) {
			speechActive = false;
			EventDispatcher.getInstance().dispatchEvent(33, null);
		}
	}
	
	
	@Override
	public void onEventDispatched(int eventCode, Object data) {
		EventDispatcher.getInstance().unregisterObserver(78, this);
		retryStartAfterPermission();
	}
	
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The grant results are not read here; retryStartAfterPermission checks the permission
		// itself.
		if (requestCode != 25 || !permissionPending) return false;
		
		if (permissions != null && permissions.length > 0 && "android.permission.RECORD_AUDIO".equals(permissions[0])) {
			permissionPending = false;
			retryStartAfterPermission();
			return true;
		}
		return false;
	}
	
	@TargetApi(23)
	void retryStartAfterPermission() {
		if (AppInfo.getInstance().getContext().checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
			startSession(null, recordingPet, speechType, true);
		} else {
			recordingPet = null;
		}
	}
}
