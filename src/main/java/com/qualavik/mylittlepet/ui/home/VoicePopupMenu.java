/*
 * Builds the voice-command panel: it shows the pet's name, its age in days and a ticker of the
 * commands the pet responds to. It slides the panel in and starts a speech recognition session
 * once the slide ends. While open it listens on the dispatcher: event 28 carries recognized text
 * to display briefly, and events 32, 55 and 33 switch the mic button between listening,
 * recognizing and idle images. animateClose is the exit path; it drops the four registrations,
 * stops the session, slides the panel out, runs any listener and dispatches event 56.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.SpeechSessionMngr;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.ui.common.StringTickerView;
import com.qualavik.mylittlepet.ui.popups.VoiceCommandPopupDialog;
import com.qualavik.mylittlepet.voice.BaseSpeechAdapter;

import java.util.ArrayList;

public class VoicePopupMenu extends FrameLayout implements View.OnClickListener, EventDispatcher.OnEventDispatchedListener {
	interface CloseListener {
		void onCloseActivity();
	}

	ArrayList<Command> pendingCommands = new ArrayList<>();
	CloseListener closeListener;
	/**
	 * Set by the first animateClose and never reset, so the panel closes once and later close taps
	 * do nothing.
	 */
	boolean closing;

	TextView recognizedText;
	ImageView micButton;


	PetControl petControl;
	/**
	 * Ticker text; after initVoiceCommands, index 0 holds the pet's real name and the rest are
	 * unique command strings.
	 */
	ArrayList<String> voiceCommands;

	public VoicePopupMenu(Context context, PetControl petControl) {
		super(context);
		this.petControl = petControl;
	}

	public void init() {
		View v = ControlUtil.safeInflate(getContext(), R.layout.popup_menu_voice, null);
		addView(v, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setupViews();

		// animate voice popups
		View vv = findViewById(R.id.layer_voice_panel);
		// Recognition starts only after the slide-in finishes, so the session does not begin while
		// the panel is still moving.
		ControlUtil.moveAndHideView(true, vv, 0f, 0.5f, new ControlUtil.OnViewAnimationEnd() {
			@Override
			public void onViewAnimationEnd() {
				startVoiceSession();
			}
		});

		// The matching unregister calls are in animateClose, which also stops the speech session.
		EventDispatcher.getInstance().registerObserver(28, this);
		EventDispatcher.getInstance().registerObserver(32, this);
		EventDispatcher.getInstance().registerObserver(33, this);
		EventDispatcher.getInstance().registerObserver(55, this);
	}

	/**
	 * Cancels queued commands only; the dispatcher registrations and the speech session are
	 * released by animateClose.
	 */
	public void destroy() {
		// cancel all pending commands
		for (Command command : pendingCommands)
			command.cancel();
		pendingCommands.clear();
	}

	void setupViews() {
		View v = this.findViewById(R.id.layer_voice_panel);
		v.findViewById(R.id.btn_voice_pet_menu_close).setOnClickListener(this);

		micButton = (ImageView) v.findViewById(R.id.btn_voice_mic);
		micButton.setOnClickListener(this);

		recognizedText = (TextView) v.findViewById(R.id.tv_recognized_text);
		v.findViewById(R.id.btn_voice_guide).setOnClickListener(this);

		updatePetInfo();
	}

	@Override
	public void onEventDispatched(int event, Object extras) {
		// event when speech is recognized
		if (event == 28) {
			// The extras for this event must be a String, or the cast fails.
			showRecognizedText((String)extras);
		}
		else if (event == 32) {
			showVoiceAnim(true, false);
		}
		else if (event == 33) {
			showVoiceAnim(false, false);
		}
		else if (event == 55) {
			showVoiceAnim(true, true);
		}
	}

	void animateClose(final CloseListener listener) {
		if (closing)
			return;

		EventDispatcher.getInstance().unregisterObserver(28, this);
		EventDispatcher.getInstance().unregisterObserver(32, this);
		EventDispatcher.getInstance().unregisterObserver(33, this);
		EventDispatcher.getInstance().unregisterObserver(55, this);

		// Stopped before the slide-out; with the observers already removed, late speech events no
		// longer reach this panel.
		SpeechSessionMngr.getInstance().stopSession(petControl,false);

		closeListener = listener;
		closing = true;

		View v = findViewById(R.id.layer_voice_panel);
		ControlUtil.moveAndHideView(false, v, 0f, 0.5f, 350, new ControlUtil.OnViewAnimationEnd() {
			@Override
			public void onViewAnimationEnd() {
				// hide popup menu items
				View v = findViewById(R.id.layer_voice_panel);
				v.clearAnimation();
				findViewById(R.id.layer_voice_panel).setVisibility(View.INVISIBLE);

				// The listener runs only after the panel is hidden, and is cleared so it cannot
				// run twice.
				if (closeListener != null)
					closeListener.onCloseActivity();
				closeListener = null;

				// notify that the voice panel has closed
				EventDispatcher.getInstance().dispatchEvent(56, null);
			}
		});
	}

	//-------------------- Event handlers --------------------------//

	// onClick
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_voice_pet_menu_close:
				animateClose(null);
				break;

			case R.id.btn_voice_mic:
				// Tapping the mic restarts recognition and clears any text still showing from the
				// last result.
				startVoiceSession();
				break;

			case R.id.btn_voice_guide:
				showVoiceGuide();
				break;
		}
	}


	void updatePetInfo() {
		// petControl must be non-null here.
		UserPetInfo userInfo = petControl.getUserPetInfo();
		long regDate = userInfo.getRegDate();

		// calculate number of days
		Time t = new Time();
		t.set(regDate);
		t.set(0, 0, 0, t.monthDay, t.month, t.year);
		Time t2 = new Time();
		t2.setToNow();
		// Both today and the registration date are truncated to midnight.
		t2.set(0, 0, 0, t2.monthDay, t2.month, t2.year);

		// Counts whole days between the two midnights, and the +1 below makes the registration day
		// day 1, so a pet registered on the 3rd shows 3 on the 5th. A daylight-saving change in
		// between shortens one day to 23 hours, which integer division turns into one day fewer.
		long days = (t2.toMillis(false) - t.toMillis(false)) / (1000 * 60 * 60 * 24);
		// Time.month is 0-based, hence month + 1; year % 100 passes only the last two digits.
		String detailString = String.format(getContext().getString(R.string.myroom_ui_pet_detail),
				t.year % 100, t.month + 1, t.monthDay, TextUtil.getCommaNumber((int) (days + 1)));

		View popupLayer = findViewById(R.id.layer_voice_panel);
		ControlUtil.setTextView(popupLayer, R.id.tv_voice_pet_name, userInfo.getName());
		ControlUtil.setTextView(popupLayer, R.id.tv_voice_pet_detail, detailString);

		String petId = null;
		if (petControl != null)
			petId = petControl.getObjId();
		ImageView iv = (ImageView) popupLayer.findViewById(R.id.iv_voice_pet_face);
		Bitmap bm = ObjResManager.getInstance().loadPetIconBitmap(petId, "pet_small_"+petId+".png", R.drawable.pet_small_default);
		iv.setImageBitmap(bm);

		// initialize voice command
		initVoiceCommands();
		animateVoiceTicker();
	}

	void startVoiceSession() {
		SpeechSessionMngr.getInstance().startSession(null, petControl, BaseSpeechAdapter.SpeechType.Recognizer, true);
		// Clears any earlier result, including its pending fade, before listening again.
		recognizedText.clearAnimation();
		recognizedText.setVisibility(View.INVISIBLE);
	}


	protected void initVoiceCommands() {
		// Only scenarios for the "speech" event become voice commands.
		ArrayList<Scenario> scenarioList = petControl.getObjResource().getScenariosByEvents("speech", true);

		// copy voice commands from scenario list
		voiceCommands = new ArrayList<>();
		// The localized pet-name placeholder is seeded first so that a scenario whose extracted
		// name equals it is skipped as a duplicate. For example, names placeholder, sit, sit
		// become [placeholder, sit], then [sit], then [petName, sit].
		voiceCommands.add(getContext().getString(R.string.etc_voice_scenario_pet_name));
		for (int i=0, sz=scenarioList.size(); i<sz; i++) {
			Scenario sc = scenarioList.get(i);
			String voiceCommand = TextUtil.extractLocalStringForVoiceCommand(sc.getName());
			if (indexOfVoiceCommand(voiceCommand) == -1) { // skip duplicate voice commands
				voiceCommands.add(voiceCommand);
			}
		}
		// remove the pet name placeholder
		voiceCommands.remove(0);

		// replace pet_name with real pet name
		voiceCommands.add(0, petControl.getUserPetInfo().getName());
	}

	/**
	 * Linear, exact, case-sensitive comparison with equals; returns the first matching index, or
	 * -1.
	 */
	protected int indexOfVoiceCommand(String voiceCommand) {
		for (int i=0, sz=voiceCommands.size(); i<sz; i++) {
			if (voiceCommands.get(i).equals(voiceCommand)) {
				return i;
			}
		}
		return -1;
	}

	protected void animateVoiceTicker() {
		StringTickerView ticker = (StringTickerView) findViewById(R.id.voice_ticker);
		// The ticker gets a snapshot array, so later changes to voiceCommands reach it only when
		// this runs again.
		ticker.setTickerItems(voiceCommands.toArray(new String[0]));
	}

	// display user's voice input
	protected void showRecognizedText(String command) {
		final String petName = this.petControl.getUserPetInfo().getName();
		// Both the localized placeholder and the literal [PET_NAME] token become the pet's name,
		// so a recognized "[PET_NAME] sit" is shown as the name followed by " sit".
		command = command.replace(getContext().getString(R.string.etc_voice_scenario_pet_name), petName);
		command = command.replace("[PET_NAME]", petName);

		recognizedText.setText(command);
		recognizedText.setVisibility(View.VISIBLE);

		// The text stays fully visible for 2000 ms and then fades over 1000 ms; the end listener
		// then hides it so it does not snap back to full alpha.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f) ;
		animation.setDuration(1000);
		animation.setStartOffset(2000);
		animation.setAnimationListener(new ControlUtil.SimpleAnimListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				recognizedText.clearAnimation();
				recognizedText.setVisibility(View.INVISIBLE);
			}
		});
		recognizedText.startAnimation(animation);
	}

	// switch the mic button animation
	protected void showVoiceAnim(boolean start, boolean recognizing) {
		// Guards calls made before setupViews has assigned the button.
		if (micButton == null)
			return;

		if (start) {
			int id;
			if (recognizing)
				id = R.drawable.mic_found_anim2;
			else
				id = R.drawable.mic_anim2;
			// Both mic resources must be animation-list drawables, or the cast below fails.
			micButton.setImageResource(id);

			AnimationDrawable anim = (AnimationDrawable) micButton.getDrawable();
			if (anim == null)
				return;

			if (start)
				anim.start();
		}
		else {
			// The idle state shows a fixed frame instead of an animation.
			micButton.setImageResource(R.drawable.img_mic_anim2_1);
		}
	}

	// show voice panel help popup
	protected void showVoiceGuide() {
		VoiceCommandPopupDialog dlg = new VoiceCommandPopupDialog(getContext());
		dlg.show();
	}


}
