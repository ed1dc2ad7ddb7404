/*
 * Shows a small home-screen popup that holds one main-menu button with a new-items badge, and
 * closes itself after a countdown. init registers for dispatcher events 51 and 54, inflates the
 * layout, wires the button and starts a 2000 ms close timer. Either of those events recomputes the
 * badge. Closing, from the timer or a tap, plays one slide-out animation, then hides the layer,
 * runs any listener and dispatches event 46. destroy cancels the timer and drops both
 * registrations.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NotiPopupManager;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import java.util.ArrayList;

public class PetMenuPopupView extends FrameLayout implements View.OnClickListener, EventDispatcher.OnEventDispatchedListener {
	interface CloseListener {
		void onCloseActivity();
	}

	/**
	 * Auto-close delay in milliseconds, used for the first countdown and for each restart through
	 * upateCloseTimer.
	 */
	final long closeDelay = 2000;

	ArrayList<Command> pendingCommands = new ArrayList<>();
	CloseListener closeListener;
	/**
	 * Set once a close animation starts and never cleared, so after one close the popup ignores
	 * further close requests and timer restarts.
	 */
	boolean closing;

	DelayedCommand closeTimer;

	public PetMenuPopupView(Context context) {
		super(context);
	}

	public void init() {
		EventDispatcher.getInstance().registerObserver(51, this);
		EventDispatcher.getInstance().registerObserver(54, this);

		View v = ControlUtil.safeInflate(getContext(), R.layout.popup_menu_pet, null);
		addView(v, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setupViews();

		// animate menu items
		View vv = findViewById(R.id.layer_main_menu);
		// Slides the menu layer in; animateClose later calls the same helper with false and the
		// same 0.5f/0f arguments to play it back out.
		ControlUtil.moveAndHideView(true, vv, 0.5f, 0f);
	}

	/**
	 * Until this runs, the view stays registered with the dispatcher singleton and the close timer
	 * can still fire animateClose.
	 */
	public void destroy() {
		// cancel all pending commands
		for (Command command : pendingCommands)
			command.cancel();
		pendingCommands.clear();
		cancelCloseTimer();

		EventDispatcher.getInstance().unregisterObserver(51, this);
		EventDispatcher.getInstance().unregisterObserver(54, this);
	}

	void setupViews() {
		View v = this.findViewById(R.id.popup_bg);

		// Each lookup searches only below the previous view, so the layout must nest btn_main_menu
		// inside layer_main_menu inside popup_bg, or v becomes null.
		v = v.findViewById(R.id.layer_main_menu);
		v = v.findViewById(R.id.btn_main_menu);
		v.setOnClickListener(this);

		updateNewBadge();

		startCloseTimer(closeDelay); // close this popup automatically
	}

	void updateNewBadge() {
		View v = this.findViewById(R.id.popup_bg);
		// The checks stop at the first source that reports something new; any one of the four
		// turns the badge on.
		boolean visible = NotiPopupManager.getInstance().getAvailNotiPopup().length > 0;
		if (!visible)
			visible = MyProfile.getProfile().hasNewFriendInfo();
		if (!visible)
			visible = MyProfile.getUserActionData().hasNewNotification();
		if (!visible) {
			visible = MyProfile.getUserActionData().hasNewLog();
		}
		// INVISIBLE rather than GONE keeps the badge's space in the layout, so nothing shifts when
		// it toggles.
		v.findViewById(R.id.iv_new).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	void startCloseTimer(long msec) {
		// Cancelling first keeps at most one live timer, so a restart replaces the countdown
		// instead of adding a second close.
		cancelCloseTimer();
		closeTimer = new DelayedCommand(msec);
		closeTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command command) {
				animateClose(null);
			}
		});
		closeTimer.execute();
	}

	void cancelCloseTimer() {
		if (closeTimer == null)
			return;

		closeTimer.cancel();
		closeTimer = null;
	}

	@Override
	public void onEventDispatched(int event, Object extras) {
		// refresh the badge when notification or friend data changes
		if (event == 51 || event == 54) {
			updateNewBadge();
		}
	}

	/**
	 * Restarts the full countdown unless a close is already running; a call 1500 ms into the
	 * countdown moves the close to 3500 ms after the first start.
	 */
	public void upateCloseTimer() {
		if (closing)
			return;

		startCloseTimer(closeDelay);
	}

	//-------------------- Animations -----------//

	void animateClose(final CloseListener listener) {
		// The timer is cancelled even when closing is already true, so a tap during the slide-out
		// cannot leave a timer behind.
		cancelCloseTimer();

		// A second request while closing is dropped along with its listener, so a tap on the
		// button during the timer's own close does not open the main menu.
		if (closing)
			return;

		closeListener = listener;
		closing = true;

		View v = findViewById(R.id.layer_main_menu);
		ControlUtil.moveAndHideView(false, v, 0.5f, 0f, 350, new ControlUtil.OnViewAnimationEnd() {
			@Override
			public void onViewAnimationEnd() {
				// hide popup menu items
				View v = findViewById(R.id.layer_main_menu);
				v.clearAnimation();
				findViewById(R.id.layer_main_menu).setVisibility(View.INVISIBLE);

				// The listener runs only after the layer is hidden, and is cleared so it cannot
				// run twice.
				if (closeListener != null)
					closeListener.onCloseActivity();
				closeListener = null;

				// notify that the menu has closed
				EventDispatcher.getInstance().dispatchEvent(46, null);
			}
		});
	}

	//-------------------- Event handlers --------------------------//

	// onClick
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_main_menu:
				openMainMenu();
				break;
		}
	}


	// open main menu activity
	void openMainMenu() {
		// The context is captured now because the start call happens later, from the animation-end
		// callback.
		final Context context = getContext();
		animateClose(new CloseListener() {
			@Override
			public void onCloseActivity() {
				MainActivity.startMainMenu(context, null);
			}
		});
	}

}
