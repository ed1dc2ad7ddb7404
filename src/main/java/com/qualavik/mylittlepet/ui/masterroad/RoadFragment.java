/*
 * Shows one stage of a staged mission road: the reward pets, the mission text and progress, and
 * one action button. Arguments packed by newInstance are read in onCreate, where the stage is
 * compared with the player's current stage to pick a Status. For the current stage only, the
 * profile's road progress also supplies the mission Type and goal. onCreateView then fills the
 * reward views, the mission views and the button from those fields, so loadArguments must run
 * before any binding. Button clicks either dispatch events through EventDispatcher or open another
 * activity, depending on status and type.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.MissionData;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetControl;

public class RoadFragment extends RoadBaseFragment implements UICommandIntf {
    /**
     * Stages below the current one are FINISHED and stages above are LOCKED. The current stage is
     * CHALLENGE until its goal is met, and REWARD after that.
     */
    public enum Status {
        LOCKED,
        CHALLENGE,
        REWARD,
        FINISHED
    }

    /**
     * Set from the one-letter goal code in loadArguments. It stays None for every stage other than
     * the current one, and for a code that matches no case.
     */
    public enum Type {
        None,
        HEART,
        WATCH,
        COOKIE,
        ADOPT,
    }

    LinearLayout rootView;

    TextView stageText;
    TextView rewardTitleText;
    TextView rewardDescText;

    TextView missionDescText;
    TextView progressText;

    TextView lockedText;

    FrameLayout challengeButton;
    TextView challengeText;
    ImageView lockIcon;

    MissionData mission;
    /**
     * currentStage and currentState are copied from the arguments. currentState holds a number for
     * HEART, WATCH and COOKIE missions. For ADOPT it is a string whose '1' characters are counted
     * as progress.
     */
    int currentStage;
    String currentState;

    int stage;
    Type type;
    Status status;
    String goal;
    String rewardPetNames;
    String rewardDesc;
    String adoptPetNames;

    // newInstance constructor for creating fragment with arguments
    public static RoadFragment newInstance(MissionData mission, int currStage, String currState) {
        // Values go into the arguments Bundle so they are restored when the framework recreates
        // the fragment; mission must therefore be Parcelable.
        RoadFragment fragment = new RoadFragment();
        Bundle args = new Bundle();
        args.putParcelable("mission", mission);
        args.putInt("currentStage", currStage);
        args.putString("currentState", currState);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; all state
     * comes from the arguments.
     */
    public RoadFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    void loadArguments() {
        // Without arguments every field keeps its default, including a null status.
        if(getArguments() == null)
            return;

        currentStage = getArguments().getInt("currentStage");
        currentState = getArguments().getString("currentState");

        mission = getArguments().getParcelable("mission");

        stage = mission.getStage();
        type = Type.None;

        rewardPetNames = ObjResManager.getInstance().getPetNames(mission.getReward());

        rewardDesc = mission.getRewardDesc();

        // Example: with currentStage 5, stage 3 becomes FINISHED, stage 6 becomes LOCKED, and only
        // stage 5 reads the profile's progress.
        if(stage < currentStage) {
            status = Status.FINISHED;
        } else if(stage > currentStage) {
            status = Status.LOCKED;
        } else {
            RoadProc roadProc = MyProfile.getProfile().getRoadProc();
            String goalType = roadProc.getType();
            // An absent goal type leaves type as None, skips setting goal, and shows the stage as LOCKED.
            if(goalType == null) {
                status = Status.LOCKED;
                return;
            }

            // get mission type
            switch (goalType) {
                case "H":
                    type = Type.HEART;
                    break;
                case "W":
                    type = Type.WATCH;
                    break;
                case "C":
                    type = Type.COOKIE;
                    break;
                case "A":
                    type = Type.ADOPT;
                    break;
            }

            if(type == Type.ADOPT) {
                // For ADOPT, goal is the comma-separated target list from getGoalTargets, while
                // completion compares the state with getGoal() instead.
                goal = roadProc.getGoalTargets();
                adoptPetNames = ObjResManager.getInstance().getPetNames(goal);
                if(adoptPetNames == null)
                    adoptPetNames = "";
                if(currentState.equals(MyProfile.getProfile().getRoadProc().getGoal()))
                    status = Status.REWARD;
                else
                    status = Status.CHALLENGE;
            } else {
                goal = roadProc.getGoal();
                // Both strings must parse as integers, or parseInt throws. Example: state "7" with
                // goal "10" gives CHALLENGE, and "10" or more gives REWARD.
                status = (Integer.parseInt(currentState) >= Integer.parseInt(goal)) ? Status.REWARD : Status.CHALLENGE;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_road, container, false);

        // Binding runs in order, so a throw skips the steps after it; the catch still lets the
        // inflated root be returned.
        try {
            bindRewardViews();
            bindMissionViews();
            bindChallengeButton();
        } catch (Throwable tr) {
        }

        return rootView;
    }

    void bindRewardViews() {
        stageText = rootView.findViewById(R.id.tv_bm_stage);
        rewardTitleText = rootView.findViewById(R.id.tv_bm_reward_title);
        rewardDescText = rootView.findViewById(R.id.tv_bm_reward_desc);

        stageText.setText(String.format(getString(R.string.mission_format_stage), "" + stage));
        rewardTitleText.setText(rewardPetNames);

        // Shrinks the title font until the names fit the display width minus 80dp.
        TextUtil.adjustTextViewFontSize(rewardTitleText, DisplayUtil.DPFromPixel((int) rewardTitleText.getTextSize()),  DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(80));
        rewardDescText.setText(rewardDesc);

        // Reward ids are comma-separated. Two or more ids fill the first two slots, and any
        // further id is not shown. The single id "2010" expands to three slots with ids 2011 to
        // 2013. Any other single id uses slot one and hides slot two.
        String[] rewardPets = mission.getReward().split(",");
        if(rewardPets.length > 1) {
            rootView.findViewById(R.id.layout_reward_pet_2).setVisibility(View.VISIBLE);
            setupPetControl(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, rewardPets[0]);
            setupPetControl(R.id.layout_reward_pet_2, R.id.reward_pet_control_2, rewardPets[1]);
        } else if(rewardPets[0].equals("2010")) {
            rootView.findViewById(R.id.layout_reward_pet_2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_reward_pet_3).setVisibility(View.VISIBLE);
            setupPetControl(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, "2011");
            setupPetControl(R.id.layout_reward_pet_2, R.id.reward_pet_control_2, "2012");
            setupPetControl(R.id.layout_reward_pet_3, R.id.reward_pet_control_3, "2013");
        } else {
            rootView.findViewById(R.id.layout_reward_pet_2).setVisibility(View.GONE);
            setupPetControl(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, rewardPets[0]);
        }
    }

    /**
     * Sets up a fixed, centred pet preview that cannot be touched or moved and only plays "event"
     * actions. Its scale is 137dp in pixels divided by 1280; at 3x density that is 411 / 1280,
     * about 0.32.
     */
    void setupPetControl(int layout, int control, String petId) {
        PetControl ctrl = rootView.findViewById(control);
        ctrl.clearAll(true);
        ctrl.changeBaseImageScale(DisplayUtil.PixelFromDP(137) / 1280.0f);
        ctrl.setTouchable(false);
        ctrl.setInitialCenter(true);
        ctrl.setCanMove(false);

        ctrl.setFixedActionCategory("event");
        ctrl.setNeedCache(false);
        ctrl.setResInfo("pet", petId);
    }

    void bindMissionViews() {
        missionDescText = rootView.findViewById(R.id.tv_bm_mission_desc);
        progressText = rootView.findViewById(R.id.tv_bm_mission_progress);
        lockedText = rootView.findViewById(R.id.tv_bm_locked);

        // FINISHED counts as done as well, so past stages would use the completed wording.
        boolean done = (status == Status.REWARD || status == Status.FINISHED);
        // Only the current stage has a type, so mission text shows only there.
        if(type == Type.None) {
            missionDescText.setVisibility(View.GONE);
        } else {
            missionDescText.setVisibility(View.VISIBLE);

            switch(type) {
                case HEART:
                    missionDescText.setText(Html.fromHtml(getMissionText(done, done ? R.string.mission_heart_completed : R.string.mission_heart_challenge)));
                    break;

                case WATCH:
                    missionDescText.setText(Html.fromHtml(getMissionText(done, done ? R.string.mission_watch_completed : R.string.mission_watch_challenge)));
                    break;

                case COOKIE:
                    missionDescText.setText(Html.fromHtml(getMissionText(done, done ? R.string.mission_cookie_completed : R.string.mission_cookie_challenge)));
                    break;

                case ADOPT:
                    if(done) {
                        missionDescText.setText(Html.fromHtml(getString(R.string.mission_adopt_completed, adoptPetNames)));
                    } else {
                        // Fills in the adopt names and then the reward names, each followed by
                        // TextUtil.getBottomLetterEulRul applied to that same text.
                        missionDescText.setText(Html.fromHtml(getString(R.string.mission_adopt_challenge, adoptPetNames, TextUtil.getBottomLetterEulRul(adoptPetNames), rewardPetNames, TextUtil.getBottomLetterEulRul(rewardPetNames))));
                    }
                    break;
            }
        }

        String txt = "";
        if(status == Status.LOCKED) {
            lockedText.setVisibility(View.VISIBLE);
        } else {
            // ADOPT shows the number of targets instead of the raw list: a goal of "a,b,c" gives
            // "3".
            String numGoal = goal;
            if(type == Type.ADOPT) {
                String[] goalList = goal.split(",");
                numGoal = "" + goalList.length;
            }
            switch (status) {
                case CHALLENGE:
                    String numStr = currentState;
                    if(type == Type.ADOPT) {
                        // count of "1" characters in the state
                        int numCurr = currentState.length();
                        String adjString = currentState.replaceAll("1", "");
                        int numOmitted = adjString.length();
                        // Example: state "1011" has length 4 and leaves "0" after stripping, so
                        // progress is 4 - 1 = 3.
                        numStr = "" + (numCurr - numOmitted);
                    }
                    txt = String.format(getString(R.string.mission_format_progress), numStr, numGoal);
                    break;

                case REWARD:
                case FINISHED:
                    txt = getString(R.string.mission_completed);
                    break;
            }
        }

        progressText.setText(txt);
    }

    void bindChallengeButton() {
        challengeButton = rootView.findViewById(R.id.btn_bm_challenge);
        challengeText = rootView.findViewById(R.id.tv_bm_challenge);
        lockIcon = rootView.findViewById(R.id.iv_bm_lock);

        // A locked stage hides the button label and shows the lock icon instead.
        boolean isLocked = (status == Status.LOCKED);

        challengeText.setVisibility(isLocked ? View.GONE : View.VISIBLE);
        lockIcon.setVisibility(isLocked ? View.VISIBLE : View.GONE);

        switch (status) {
            case CHALLENGE:
                challengeText.setText(R.string.mission_challenge);
                challengeButton.setBackgroundResource(R.drawable.btn_cc_offerwall);
                challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onChallengeClick();
                    }
                });
                break;

            case REWARD:
                challengeText.setText(R.string.mission_reward);
                challengeButton.setBackgroundResource(R.drawable.btn_mission_reward);
                challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends event 97 with the stage number and reward pet names as a pair.
                        Pair<Integer, String>obj = new Pair<>(stage, rewardPetNames);
                        EventDispatcher.getInstance().dispatchEvent(97, obj);
                    }
                });
                break;

            case FINISHED:
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                challengeButton.setVisibility(View.INVISIBLE);
                challengeButton.setOnClickListener(null);
                break;

            case LOCKED:
                challengeButton.setBackgroundResource(R.drawable.btn_mission_locked);
                challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String txt;
                        // The message depends on whether the road has been started at all.
                        if(MyProfile.getProfile().getRoadProc().isStarted())
                            txt = getBaseActivity().getResources().getString(R.string.mission_lock_message);
                        else
                            txt = getBaseActivity().getResources().getString(R.string.mission_lock_start);

                        AlertUtil.showAlertOK(getBaseActivity(), txt);
                    }
                });
        }
    }

    void onChallengeClick() {
        // A type of None matches no case, so the click is ignored.
        switch (type) {
            case HEART:
                EventDispatcher.getInstance().dispatchEvent(96, null);
                break;

            case WATCH:
                EventDispatcher.getInstance().dispatchEvent(95, null);
                break;

            case COOKIE:
                openOfferwall();
                break;

            case ADOPT:
                openAdoptPopup();
                break;
        }
    }

    void openOfferwall() {
        Intent intent = new Intent(getBaseActivity(), OfferwallActivity.class);
        startActivity(intent);
    }

    void openAdoptPopup() {
        // Reads the targets again from the profile rather than the goal field, and passes them
        // with the current state as the extras "pets" and "state".
        String goal = MyProfile.getProfile().getRoadProc().getGoalTargets();
        String state = currentState;

        Intent intent = new Intent(getBaseActivity(), AdoptPopupActivity.class);
        intent.putExtra("state", state);
        intent.putExtra("pets", goal);
        startActivity(intent);
    }

    /**
     * Completed text is formatted with the goal only. Challenge text also takes the reward names
     * and getBottomLetterEulRul of them, so each string resource must accept those arguments in
     * that order.
     */
    String getMissionText(boolean done, int resId) {
        String txt;
        if(done)
            txt = String.format(getString(resId), "" + goal);
        else
            txt = String.format(getString(resId), "" + goal, this.rewardPetNames, TextUtil.getBottomLetterEulRul(this.rewardPetNames));
        return txt;
    }

    /**
     * Every UI command is ignored.
     */
    @Override
    public void onUICommand(int command, Object object, int currCounter, int totalCounter) {

    }
}
