/*
 * Runs a screen that plays a received hello from a friend's pet. It shows the friend's title and
 * profile image, the pet's balloon message, the pet's icon, and an animated pet fixed on one
 * action. setupPet runs shortly after onCreate, and once the pet's resources are ready,
 * checkPetPosition runs shortly after that. Both of these set problem, a record that onDestroy
 * writes to ProblemManager when it is still non-null. The reply button opens a pet picker, and its
 * UI command 14 starts SendHelloActivity with the chosen pet and the friend's info.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.global.VisitingPetManager;
import com.qualavik.mylittlepet.pet.BalloonContentView;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.SelectPetPopupView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PlayHelloActivity extends BaseActivity implements UICommandIntf, BalloonContentView.IBalloonTagDecoder, ObjControlBase.OnObjResourceReadyEvent {
    /**
     * Set in onCreate and cleared in onDestroy, so isShowing reports whether a live instance
     * exists.
     */
    static PlayHelloActivity instance;
    public static boolean isShowing() {
        return instance != null;
    }

    VisitingPetInfo petInfo;
    PetControl petControl;
    Problem problem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_hello);
        instance = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;

        // Writes any problem still pending at close: a resource failure set in setupPet that was
        // never cleared, or a size or position error from checkPetPosition.
        if(problem != null)
            ProblemManager.getInstance().writeProblem(problem);
    }

    void initViews() {
        Intent intent = getIntent();
        // The screen depends on a VisitingPetInfo passed as the "petInfo" extra; later steps
        // dereference it without a null check.
        petInfo = intent.getParcelableExtra("petInfo");
        ((TextView)findViewById(R.id.tv_title)).setText(String.format(getString(R.string.hello_ui_title), petInfo.getFriendName()).replace("님님", "님"));
        SimpleDraweeView profileView = (SimpleDraweeView)findViewById(R.id.iv_profile);

        String profileUrl = petInfo.getImageUrl();
        if(profileUrl != null && profileUrl.length() > 0) {
            Uri u = Uri.parse(profileUrl);
            profileView.setImageURI(u);
        }

        FrameLayout balloonView = (FrameLayout)findViewById(R.id.layer_balloon_container);
        BalloonContentView content = new BalloonContentView(this, true, DisplayUtil.PixelFromDP(98.0f));
        content.parsePetBalloonText(petInfo.getPetMessage(), this);
        balloonView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        View btnReply = findViewById(R.id.btn_reply);
        // Street pets get an invisible reply button, which keeps the layout's space but gives
        // nothing to tap.
        btnReply.setVisibility(petInfo.isStreetPet() ? View.INVISIBLE : View.VISIBLE);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectPetDialog();
            }
        });

        ControlUtil.setTextView(this, R.id.tv_pet_name, petInfo.getName());

        ImageView faceView = (ImageView)findViewById(R.id.iv_pet_face);
        String petId = petInfo.getPetId();
        faceView.setImageBitmap(ObjResManager.getInstance().loadPetIconBitmap(petId, "pet_small_" + petId + ".png", R.drawable.pet_small_default));

        // setupPet reads the container's height, which is 0 until the first layout pass, so the
        // call is deferred with a DelayedCommand instead of running inside onCreate.
        DelayedCommand cmd = new DelayedCommand(100);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                setupPet();
            }
        });
        cmd.execute();

        // The hello is removed from the received list as soon as the screen is built, whether or
        // not the pet loads.
        VisitingPetManager.getInstance().removeReceivedHello(petInfo);
    }

    void setupPet() {
        // The failure record is set before loading, so if loading does not finish, onDestroy still
        // writes it. checkPetPosition later replaces it or clears it.
        problem = new Problem("HELLO", "Load Res Failed : " + petInfo.getPetId());
        ObjAction action = ObjResManager.getInstance().loadObjResource(this, "pet", petInfo.getPetId())
                .getObjActionById(Integer.valueOf(petInfo.getActionId()));
        View container = findViewById(R.id.container);
        Point displaySize = DisplayUtil.getDisplaySize(false);
        int containerHeight = container.getHeight();

        petControl = (PetControl)findViewById(R.id.pet_control);
        petControl.setUserPetInfo(petInfo);
        petControl.setTouchable(false);
        petControl.setCanMove(false);
        petControl.setIgnorePositionOffset(true);
        if(action.isCategory("event")) {
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            petControl.setLayoutParams(layout);
            float baseScale = petControl.getBaseImageScale();
            // Event actions are scaled by container height over display height times 1.35. For
            // example, a 1000px container on a 2000px display multiplies the base scale by 0.675.
            baseScale = baseScale * ((float)containerHeight * 1.35f / displaySize.y);
            petControl.changeBaseImageScale(baseScale);
        }
        petControl.setFixedActionId(Integer.valueOf(petInfo.getActionId()));
        // Centres a 71.5dp-wide pet horizontally and puts its top at 95dp, which is half of 190dp.
        petControl.moveObjPosition(new Point((displaySize.x - DisplayUtil.PixelFromDP(71.5f))/2, DisplayUtil.PixelFromDP(190.0f) / 2), false);
        petControl.setResInfo("pet", petInfo.getPetId());
        petControl.setObjResourceEvent(this);
    }

    void showSelectPetDialog() {
        String msg = getString(R.string.hello_alert_select_pet);
        HelloPetFriend friend = petInfo.getFriendInfo();
        SelectPetPopupView popup = new SelectPetPopupView(this, popupController, this, friend, MyProfile.getPets().getVisiblePetInfos(), msg);
        popup.show();
    }

    @Override
    public void onUICommand(int command, Object source, int param1, int param2) {
        // Only command 14 is handled; its source is the UserPetInfo chosen in SelectPetPopupView.
        if(command == 14) {
            UserPetInfo fromPet = (UserPetInfo) source;
            sendHello(fromPet);
        }
    }

    void sendHello(UserPetInfo fromPet) {
        // When showBannedMessage returns true, no hello screen is opened.
        if(MyProfile.getProfile().showBannedMessage(this))
            return;

        Intent intent = new Intent(this, SendHelloActivity.class);
        intent.putExtra("petInfo", fromPet);
        intent.putExtra("friendInfo", petInfo.getFriendInfo());
        startActivity(intent);
    }

    @Override
    public void onObjResourceReady(ObjControlBase control) {
        // The position check is deferred by a DelayedCommand so it measures the pet control after
        // its resources have been applied.
        DelayedCommand cmd = new DelayedCommand(100);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                checkPetPosition();
            }
        });
        cmd.execute();
    }

    void checkPetPosition() {
        petControl = (PetControl)findViewById(R.id.pet_control);
        int width = petControl.getWidth();
        int height = petControl.getHeight();
        int left = petControl.getLeft();
        int top = petControl.getTop();

        View container = findViewById(R.id.container);
        int parentW = container.getWidth();
        int parentH = container.getHeight();

        // A control under 10px on either side is a size problem. A control lying wholly outside
        // the container is a position problem. Otherwise problem is cleared and onDestroy writes
        // nothing.
        if(width < 10 || height < 10)
            problem = new Problem("HELLO", "Size Error : " + width + "," + height);
        else if(left + width <= 0 || top + height <= 0 || left >= parentW || top >= parentH)
            problem = new Problem("HELLO", "Pos Error : " + left + "," + top + "("+width + "," + height+")");
        else
            problem = null;
    }

    @Override
    public String decodeBalloonTag(String tag) {
        // Tags are passed back unchanged, so the balloon shows them as written.
        return tag;
    }

    @Override
    protected String getScreenName() {
        return "헬로 Play";
    }

    @Override
    public void onObjResourceFailed(ObjControlBase control) {

    }
}
