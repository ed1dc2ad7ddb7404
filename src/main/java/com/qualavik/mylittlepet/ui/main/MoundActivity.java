/*
 * Drives the mound screen: a hub where the user's at-home pets, five park pets and today's game
 * pet are drawn into three separate layers over an animated backdrop, and where menu buttons open
 * other screens. onResume refreshes the counters and badges from MyProfile, then rebuilds or
 * reuses each pet layer and restarts the animations; onPause stops them. Every menu button funnels
 * through handleLink, which maps an action string to an Intent and refuses all of them when the
 * profile has no account. The animationStarted flag is shared between startAnimations, the
 * self-rescheduling animateClouds loop and stopAnimations. The menu's hidden state is kept in the
 * "HideMainMenu" preference so it survives restarts.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.PrefUtil;
import app.util.UnitUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.HungryBallonDecoView;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.common.SizeCheckFrameLayout;
import com.qualavik.mylittlepet.ui.etc.HelpListActivity;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity;
import com.qualavik.mylittlepet.ui.puzzle.TodayGamePetPopupView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

public class MoundActivity extends BaseActivity implements SizeCheckFrameLayout.OnViewSizeChangedListener {
    /**
     * Last known on-screen position of each at-home pet, keyed by the pet's object id; filled by
     * reloadMyPets before the layer is cleared and read back by addMyPet, and never cleared, so
     * positions from earlier visits are kept.
     */
    HashMap<String, Point> petPositions = new HashMap<>();

    /**
     * True while the cloud loop is running; startAnimations sets it, stopAnimations clears it, and
     * animateClouds stops rescheduling itself once it is false.
     */
    boolean animationStarted;
    /**
     * True when the menu balloon is hidden and the small "hide menu" layer is shown instead;
     * loaded from and saved to the "HideMainMenu" preference.
     */
    boolean menuHidden;
    /**
     * Subtracted from the wall clock to get the animation time; it is never assigned here, so it
     * stays 0 and the clouds move by absolute wall-clock time.
     */
    long animationStartTime;
    /**
     * Display width in pixels, read once in initViews and used as the distance the clouds travel.
     */
    int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mound);
        initViews();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Counters and badges first, then the three pet layers, then the animations, so a return
        // from another screen shows fresh cookie, spin and badge values.
        refreshUi();
        // 펫 리로드
        reloadMyPets();

        // 동산의 펫
        setupPetPark();

        // 게임에 사용되는 펫.
        showGamePet();


        // 애니메이션 동작
        startAnimations();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // 애니메이션 종료
        stopAnimations();
    }

    void initViews() {
        ((SizeCheckFrameLayout) findViewById(R.id.root_view)).setOnViewSizeListener(this);

        // Must be read before startAnimations at the end of this method, because animateClouds
        // divides it to size the cloud path.
        screenWidth = DisplayUtil.getDisplayWidth(false);

        findViewById(R.id.menu_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no-account mode
                if (MyProfile.getInstance().hasAccount() == false)
                    return;

                // The click toggles the stored state: passing !menuHidden hides the menu when it
                // is shown and shows it when it is hidden.
                setMenuOpen(!menuHidden);
            }
        });
        // Restore the saved state without animation; setMenuOpen is not used here because it would
        // fade and write the preference again.
        menuHidden = PrefUtil.getConfigBool(this, "HideMainMenu", false);
        findViewById(R.id.layer_menu_balloon).setVisibility(menuHidden ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.layer_hide_menu).setVisibility(menuHidden ? View.VISIBLE : View.INVISIBLE);

        // Each area of the hub has a picture button and a text label; both get the same action so
        // either one opens the same screen.
        findViewById(R.id.btn_my_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen sits on top of the my-room screen, so returning there just finishes
                // this activity; handleLink("myroom") does the same.
                MoundActivity.this.finish();
            }
        });
        findViewById(R.id.tv_main_myroom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoundActivity.this.finish();
            }
        });
        findViewById(R.id.btn_pet_park).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("petpark");
            }
        });
        findViewById(R.id.tv_main_petpark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("petpark");
            }
        });
        findViewById(R.id.btn_pet_cafe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("petcafe");
            }
        });
        findViewById(R.id.tv_main_petcafe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("petcafe");
            }
        });
        findViewById(R.id.btn_pet_spin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("petspin");
            }
        });
        findViewById(R.id.tv_main_petspin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("petspin");
            }
        });
        findViewById(R.id.btn_cookie_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("cookie");
            }
        });
        findViewById(R.id.tv_main_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("cookie");
            }
        });
        findViewById(R.id.btn_offerwall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("offerwall");
            }
        });
        findViewById(R.id.tv_main_offerwall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("offerwall");
            }
        });
        findViewById(R.id.btn_attendance_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("attendance");
            }
        });
        findViewById(R.id.btn_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("noti");
            }
        });
        findViewById(R.id.btn_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("friend");
            }
        });
        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("help");
            }
        });
        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("setting");
            }
        });
        findViewById(R.id.btn_main_cookie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("cookie");
            }
        });

        // The profile button does its own account check rather than going through handleLink,
        // which has no "profile" action.
        findViewById(R.id.btn_my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyProfile.getInstance().hasAccount() == false)
                    return;

                Intent intent = new Intent(MoundActivity.this, UserProfileActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_pet_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("petbook");
            }
        });
        findViewById(R.id.btn_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLink("game");
            }
        });

        // Starts the backdrop as soon as the views exist; the following onResume call to
        // startAnimations then returns early because the flag is already set.
        startAnimations();
    }

    /**
     * Reads current values from the MyProfile singletons and pushes them into the views; it
     * changes no state of its own.
     */
    void refreshUi() {
        updateCookieCount();
        updateMyProfile();
        updateBadges();
    }

    void updateBadges() {
        updatePetCafeBadge();
        updateSpinCount();
        updateMyRoomBadge();
        updateFriendBadge();
        updateNoticeBadge();
        updateStoreEventBadge();
    }
    void updatePetCafeBadge() {
        boolean cafeNew = MyProfile.getUserActionData().hasPetCafeNoti();
        // The cafe badge appears in two places (button and label), and both follow the same flag.
        findViewById(R.id.iv_pet_cafe_new).setVisibility(cafeNew ? View.VISIBLE : View.GONE);
        findViewById(R.id.iv_pet_cafe_new_2).setVisibility(cafeNew ? View.VISIBLE : View.GONE);
    }
    void updateMyRoomBadge() {
        boolean hasNewLog = MyProfile.getUserActionData().hasNewLog();
        // The comment icon uses its selected state for new logs, while the my-room badge uses
        // visibility.
        findViewById(R.id.iv_comment_new).setSelected(hasNewLog);
        findViewById(R.id.iv_myroom_new).setVisibility(hasNewLog ? View.VISIBLE : View.GONE);
    }
    void updateFriendBadge() {
        boolean hasNewFriend = MyProfile.getProfile().hasNewFriendInfo();
        findViewById(R.id.iv_friend_new).setVisibility(hasNewFriend ? View.VISIBLE : View.GONE);
    }
    void updateNoticeBadge() {
        boolean hasNotice = MyProfile.getUserActionData().hasNewNotification();
        findViewById(R.id.iv_notice_new).setVisibility(hasNotice ? View.VISIBLE : View.GONE);
    }

    void updateStoreEventBadge() {
        boolean showed = MyProfile.getProfile().isShowPackage();
        findViewById(R.id.iv_store_event).setVisibility(showed ? View.VISIBLE : View.GONE);
    }

    void updateSpinCount() {
        int opportunity = MyProfile.getProfile().getSpin();
        TextView tv = (TextView) findViewById(R.id.tv_spin_count);
        // A count of 0 or less hides both spin labels; for example 3 shows "3" on the button and
        // on the text label.
        tv.setText("" + opportunity);
        tv.setVisibility(opportunity > 0 ? View.VISIBLE : View.GONE);
        tv = (TextView) findViewById(R.id.tv_spin_count_2);
        tv.setText("" + opportunity);
        tv.setVisibility(opportunity > 0 ? View.VISIBLE : View.GONE);
    }
    void updateMyProfile() {
        View layer = findViewById(R.id.layer_my_profile);
        SimpleDraweeView iv = (SimpleDraweeView) layer.findViewById(R.id.iv_my_profile);
        ControlUtil.setPhotoImageView(iv, MyProfile.getProfile().getProfileImage());

        ControlUtil.setTextView(layer, R.id.tv_my_nickname, MyProfile.getProfile().getNickname(false));

        ImageView masterIcon = (ImageView) layer.findViewById(R.id.iv_master_grade);
        ControlUtil.setMasterGrade(masterIcon, MyProfile.getProfile().getMasterGrade());

        ControlUtil.setTextView(layer, R.id.tv_heart_count, MyProfile.getProfile().getHeartCountString());

        // 펫 마스터 뱃지
        UserPetInfo petInfo = MyProfile.getPets().getLastBadgeInfo();
        PetMasterBadgeView masterBadge = (PetMasterBadgeView) findViewById(R.id.btn_pet_book);
        masterBadge.setBadgeInfo(petInfo.getPetId(), MyProfile.getPets().getMyBadgeCount(petInfo.getPetId()));
        masterBadge.setUseWhiteBack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 28 is the only one this screen handles; a denial or an empty result (a
            // cancelled request) closes the screen, and any other code goes to BaseActivity.
            case 28:
                // 1개 요청하고 1개만 왔으므로 first element만 체크
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission 허가 안됨.
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Rebuilds the at-home pet layer from current profile data while keeping where each pet was
     * standing.
     */
    void reloadMyPets() {
        FrameLayout layer = (FrameLayout)findViewById(R.id.layer_pet_container);

        // 펫이 있으면 위치 백업해두기.
        int count = layer.getChildCount();
        // Saving positions first means a pet that wandered keeps its spot across a pause and
        // resume instead of jumping to a new random place.
        for (int i = 0; i < count; i++) {
            View view = layer.getChildAt(i);
            if (view instanceof PetControl) {
                PetControl pet = (PetControl) view;
                petPositions.put(pet.getUserPetInfo().getObjId(), pet.getObjPosition());
            }
        }

        // 레이어에서 제거
        layer.removeAllViews();

        // Only pets with status 1 that are also marked as at home are drawn; all others are
        // skipped.
        UserPetInfo[] pets = MyProfile.getPets().getMyPetInfos();

        for (UserPetInfo info : pets) {
            if (info.getStatus() != 1)
                continue;
            if (MyProfile.getPets().isPetAtHome(info.getObjId()))
                addMyPet(info.getObjId());
        }
    }
    /**
     * Creates one PetControl for the pet with this object id and places it in the at-home layer;
     * an unknown id adds nothing.
     */
    void addMyPet(String petUid) {
        FrameLayout layer = (FrameLayout)findViewById(R.id.layer_pet_container);

        UserPetInfo info = MyProfile.getPets().findMyPetInfoFromPetUid(petUid);
        if (info == null)
            return;

        // 1014, 1021 펫은 고정 위치. 그외는 영역 안에서 랜덤
        boolean canMove = ("1014".equals(info.getPetId()) || "1021".equals(info.getPetId())) ? false : true;

        // 펫 얻기.
        PetControl pet = new PetControl(getApplicationContext(), false);
        // The view is attached before it is configured, so the scale, info and position calls act
        // on a view already in the layer.
        layer.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pet.setTouchable(false);
        pet.setCanMove(canMove);
        pet.setViewScale(0.4f);
        pet.setUserPetInfo(info);
        pet.setBlockPetBalloon(true);

        Point targetPos = null;

        if (canMove) {
            // 활동영역
            int maxX = DisplayUtil.PixelFromDP(160);
            int maxY = DisplayUtil.PixelFromDP(180);
            int margin = DisplayUtil.PixelFromDP(20);
            int topMargin = DisplayUtil.PixelFromDP(100);
            int bottomMargin = DisplayUtil.PixelFromDP(60);
            // In dp this is left 20, top 100, right 140, bottom 120: a 120 by 20 strip the pet may
            // walk in.
            Rect activeRect = new Rect(margin, topMargin, maxX - margin, maxY - bottomMargin);

            // 가지고 있던 위치가 있으면 사용
            targetPos = petPositions.get(info.getObjId());
            if (targetPos == null) {
                // 랜덤한 위치를 정해줌
                int randomX = Constants.getRandomInt(maxX - margin * 2);
                int randomY = Constants.getRandomInt(maxY - topMargin - bottomMargin);

                targetPos = new Point(margin + randomX, topMargin + randomY);
            }

            pet.setMovableRect(activeRect, 0, false);
        }
        else {
            // canMove is false only for these two ids, so one of the two branches always sets
            // targetPos before it is used.
            if ("1014".equals(info.getPetId()))
                targetPos = new Point(DisplayUtil.PixelFromDP(30), DisplayUtil.PixelFromDP(80));
            else if ("1021".equals(info.getPetId()))
                targetPos = new Point(DisplayUtil.PixelFromDP(90), DisplayUtil.PixelFromDP(50));
        }
        // The resource is set after the position, so the pet's image is loaded only once it
        // already has a place.
        pet.moveObjPosition(targetPos, true);
        pet.setResInfo("pet", info.getPetId());
    }

    void updateCookieCount() {
        // Shown with thousands separators, for example 12345 cookies becomes "12,345".
        ControlUtil.setTextView(this, R.id.btn_main_cookie, UnitUtil.getCommaNumber(MyProfile.getProfile().getCookieCount()));
    }

    /**
     * Fills the park layer once; later resumes return at the first check unless clearPetContainers
     * has emptied the layer.
     */
    void setupPetPark() {
        FrameLayout layer = (FrameLayout) findViewById(R.id.layer_petpark_container);
        if (layer.getChildCount() > 0)
            return;

        String seq = RawData.getInstance().getPetSequence();
        // Without a pet sequence in RawData the park stays empty and the event icon keeps its
        // layout visibility.
        if (seq == null)
            return;
        // The sequence is split on commas and needs at least five entries, since the loop reads
        // indexes 0 to 4.
        String[] arPets = seq.split(",");

        // 동산에는 5마리만 뿌려준다.
        int count = 5;
        View viewEvent = findViewById(R.id.iv_petpark_event);
        // The event icon starts hidden and is shown only when some raw pet entry is flagged as an
        // event.
        viewEvent.setVisibility(View.GONE);
        for (int i = 0; i < count; i++) {
            // Entries are taken in reverse, so slot 0 gets arPets[4] and slot 4 gets arPets[0].
            addPetParkPet(arPets[count - i - 1], layer, i);
        }

        RawDataPet[] pets = RawData.getInstance().getPetRawData();
        for (RawDataPet pet : pets) {
            if (pet.isEvent()) {
                viewEvent.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    /**
     * Places a fixed, non-moving park pet in one of five slots; index must be 0 to 4 to match
     * arPos.
     */
    void addPetParkPet(String petId, FrameLayout layer, int index) {
        // 자리 잡기
        Point[] arPos = new Point[] {
                new Point(112,33),
                new Point(75,37),
                new Point(35,58),
                new Point(104,68),
                new Point(60,70),
        };
        // Slot coordinates are in dp and converted here, so the layout scales with screen density;
        // index 2 becomes (35dp, 58dp).
        Point targetPos = new Point(DisplayUtil.PixelFromDP(arPos[index].x), DisplayUtil.PixelFromDP(arPos[index].y));

        // 펫 얻기.
        PetControl pet = new PetControl(getApplicationContext(), false);
        layer.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pet.setTouchable(false);
        pet.setCanMove(false);
        pet.setViewScale(0.5f);
        pet.setBlockPetBalloon(true);
        pet.moveObjPosition(targetPos, true);
        pet.setResInfo("pet", petId);
    }

    /**
     * Guarded by the flag so the calls from initViews and onResume start only one cloud loop at a
     * time.
     */
    void startAnimations() {
        if (animationStarted)
            return;

        View cloud = findViewById(R.id.iv_big_cloud);
        // Without the cloud view nothing starts and the flag stays false, so a later call can try
        // again.
        if (cloud == null)
            return;

        animationStarted = true;

        // 구름
        animateClouds();

        // 애니메이션 동작
        try {
            // The three frame animations come from the ImageViews' drawables; any failure here,
            // such as a drawable that is not an AnimationDrawable, is swallowed so the cloud loop
            // started above keeps running.
            ImageView iv = (ImageView) findViewById(R.id.iv_anim_cat);
            AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
            ad.start();

            iv = (ImageView) findViewById(R.id.iv_anim_cup);
            ad = (AnimationDrawable) iv.getDrawable();
            ad.start();

            iv = (ImageView) findViewById(R.id.iv_anim_parrot);
            ad = (AnimationDrawable) iv.getDrawable();
            ad.start();
        } catch (Throwable e) {

        }
    }
    /**
     * Moves the clouds and pulses the balloon, and reschedules itself through a DelayedCommand
     * until stopAnimations clears the flag.
     */
    void animateClouds() {
        if (animationStarted == false)
            return;

        // 20ms 마다 갱신.
        DelayedCommand cmd = new DelayedCommand(20);
        // The listener calls animateClouds again, which checks the flag first; this recursion
        // through callbacks is what forms the loop.
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // 구름 애니메이션 동작
                animateClouds();
            }
        });
        // The next tick is scheduled before this frame's views are moved, so the loop keeps going
        // even if a position update below throws.
        cmd.execute();

        View cloud = findViewById(R.id.iv_big_cloud);

        // The 6000 offset shifts the big cloud's phase; position is a pure function of time, so a
        // pause and resume does not reset the cloud.
        long time = 6000 + System.currentTimeMillis() - animationStartTime;
        // 큰 구름은 1분 주기로 화면을 가로질러 이동한다.
        // 화면 폭의 1/6 만큼 바깥에서 시작해서 반대편 바깥까지 이동.
        int sizeX = screenWidth / 6;
        float timeRate = (float) (time % 60000) / 60000;
        float offset = screenWidth + sizeX * 2;
        // For example with screenWidth 1080, sizeX is 180 and offset 1440; at timeRate 0.5 the
        // cloud x is -180 + 720 = 540, the middle of the screen.
        cloud.setX(-sizeX + (int) (offset * timeRate));

        cloud = findViewById(R.id.iv_small_cloud);
        // The small cloud uses a 44000 phase shift and a 110000 period, so it drifts slower and
        // out of step with the big one over the same path.
        time += 44000;
        timeRate = (float) (time % 110000) / 110000;
        offset = screenWidth + sizeX * 2;
        cloud.setX(-sizeX + (int) (offset * timeRate));

        float balloonScale = 0;
        // Position within a 2000 time-unit cycle, from 0 up to but not including 1.
        float scale = (float) (time % 2000) / 2000;
        // A triangle wave between 0.975 and 1.025: phase 0 gives 0.975, 0.25 gives 1.0, 0.5 peaks
        // at 1.025, and 0.75 is back at 1.0.
        if (scale < 0.5)
            balloonScale = 0.975f + (scale * 2) * 0.05f;
        else
            balloonScale = 1.025f - ((scale - 0.5f) * 2) * 0.05f;
        findViewById(R.id.iv_main_balloon).setScaleY(balloonScale);
    }
    /**
     * Only clears the flag; the pending DelayedCommand still fires once, and that call returns
     * without rescheduling.
     */
    void stopAnimations() {
        if (!animationStarted)
            return;
        animationStarted = false;
    }

    /**
     * An argument of true hides the menu balloon and shows the hide-menu layer; false does the
     * reverse. The result is saved as "HideMainMenu" for initViews to restore.
     */
    void setMenuOpen(boolean open) {
        menuHidden = open;
        if (open) {
            // 메뉴 숨김
            View layer = findViewById(R.id.layer_hide_menu);
            // The layer is made visible before fading in, since a fade alone would not show a view
            // left INVISIBLE.
            layer.setVisibility(View.VISIBLE);
            ControlUtil.fadeInView(layer, 200);
            layer = findViewById(R.id.layer_menu_balloon);
            ControlUtil.fadeOutAndHideView(layer, 200, 0);
        }
        else {
            View layer = findViewById(R.id.layer_menu_balloon);
            layer.setVisibility(View.VISIBLE);
            ControlUtil.fadeInView(layer, 200);
            layer = findViewById(R.id.layer_hide_menu);
            ControlUtil.fadeOutAndHideView(layer, 200, 0);
        }
        PrefUtil.setConfigBool(this, "HideMainMenu", open);
    }

    /**
     * Shows today's game pet and its hunger balloon in the game layer, rebuilding it only when the
     * pet id has changed.
     */
    void showGamePet() {
        // 기존 펫과 같은 펫인지 확인후 다른경우에만
        FrameLayout layer = (FrameLayout)findViewById(R.id.layer_game_container);
        String curPetId = GameDataManager.getInstance().getTodayPetId();

        PetControl exPet = (PetControl) layer.findViewWithTag("pet");
        // The existing pet is found by its "pet" tag; if it already shows today's id the layer is
        // left as is, which keeps its movement and balloon.
        if (exPet != null && curPetId.equals(exPet.getObjId())) {
            return;
        }

        // Clearing first means the layer never holds more than the one tagged pet plus what
        // HungryBallonDecoView adds.
        layer.removeAllViews();
        PetControl pet = new PetControl(this, false);
        layer.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pet.setDraggable(false);
        pet.setTouchable(false);
        pet.setViewScale(0.5f);
        pet.setTag("pet");
        pet.setResetEvent("puzzle_main");

        // 활동영역 215x35
        Rect activeRect = new Rect(0,0,DisplayUtil.PixelFromDP(215), DisplayUtil.PixelFromDP(35));
        // 펫 이동 가능 영역.
        activeRect.offset(DisplayUtil.PixelFromDP(85), DisplayUtil.PixelFromDP(525));
        pet.setMovableRect(activeRect, 0, false);

        // The start point (228dp, 544dp) lies inside the movable rectangle set above.
        Point offset = new Point(DisplayUtil.PixelFromDP(228), DisplayUtil.PixelFromDP(544));
        pet.moveObjPosition(offset, true);
        pet.setResInfo("pet", curPetId);

        // The 360 by 640 dp size matches the reference size used in applyMenuScale.
        new HungryBallonDecoView(this, false, pet, curPetId).show(DisplayUtil.PixelFromDP(360), DisplayUtil.PixelFromDP(640));
    }

    /**
     * Empties all three pet layers; the next onResume sees empty layers and rebuilds the at-home,
     * park and game pets from scratch.
     */
    void clearPetContainers() {
        // 펫 레이어를 모두 비운다.
        FrameLayout layer = (FrameLayout) findViewById(R.id.layer_game_container);
        layer.removeAllViews();

        layer = (FrameLayout) findViewById(R.id.layer_pet_container);
        layer.removeAllViews();

        layer = (FrameLayout) findViewById(R.id.layer_petpark_container);
        layer.removeAllViews();
    }

    /**
     * Maps an action string to the screen to open and returns true only when an activity was
     * started; with no account, an unknown action, "myroom", a blocked ban check or the popup path
     * it returns false.
     */
    boolean handleLink(String action) {
        if (MyProfile.getInstance().hasAccount() == false)
            return false;

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "handleHelloPetLink : " + action);
        }

        Intent intent = null;

        if ("cookie".equals(action)) {
            intent = new Intent(this, MyCookieActivity.class);
        }
        else if ("playHello".equals(action)) {
            intent = new Intent(this, PlayHelloActivity.class);
        }
        else if ("hello".equals(action)) {
            // A new screen opens only when showBannedMessage returns false; otherwise no intent is
            // made.
            if (MyProfile.getProfile().showBannedMessage(this) == false)
                intent = new Intent(this, SendHelloActivity.class);
        }
        else if ("myroom".equals(action)) {
            // Returns to my room by finishing this screen; intent stays null, so the method
            // reports false.
            finish();
        }
        else if ("noti".equals(action)) {
            intent = new Intent(this, NotiListActivity.class);
        }
        else if ("petpark".equals(action)) {
            intent = new Intent(this, PetParkActivity.class);
        }
        else if ("friend".equals(action)) {
            intent = new Intent(this, FriendListActivity.class);
        }
        else if ("setting".equals(action)) {
            intent = new Intent(this, SettingActivity.class);
        }
        else if ("gift".equals(action)) {
            intent = new Intent(this, ReceiveGiftActivity.class);
        }
        else if ("petDetail".equals(action)) {
            intent = new Intent(this, PetDetailActivity.class);
        }
        else if ("offerwall".equals(action)) {
            intent = new Intent(this, OfferwallActivity.class);
        }
        else if ("petcafe".equals(action)) {
            if (MyProfile.getProfile().showBannedMessage(this) == false)
                intent = new Intent(this, ArticleListActivity.class);
        }
        else if ("petspin".equals(action)) {
            intent = new Intent(this, FortuneWheelActivity.class);
        }
        else if ("attendance".equals(action)) {
            intent = new Intent(this, AttendanceCheckActivity.class);
        }
        else if ("help".equals(action)) {
            intent = new Intent(this, HelpListActivity.class);
        }
        else if ("petbook".equals(action)) {
            intent = new Intent(this, PetBookActivity.class);
        }
        else if ("game".equals(action)) {
            // 게임 시작 전에 펫 레이어를 비운다.
            if (MyProfile.getProfile().isAllowHungry()) {
                // a new day's first game begins with today's game pet (the popup's OK starts it)
                if (GameDataManager.getInstance().isDayChanged())
                    new TodayGamePetPopupView(this, popupController, GameDataManager.getInstance().getTodayPetId()).show();
                else {
                    // The pet layers are emptied only on this direct start path; the popup path
                    // above leaves them and starts nothing here.
                    intent = new Intent(this, PuzzleGameActivity.class);
                    clearPetContainers();
                }
            }
            else {
                String msg = getString(R.string.game_ui_need_more_heart);
                AlertUtil.showAlertOK(this, msg);
            }
        }

        // Only one place starts the chosen activity, so every branch just sets intent or leaves it
        // null.
        if (intent != null)
            startActivity(intent);

        return intent != null;
    }


    @Override
    public void onViewSizeChanged(SizeCheckFrameLayout view, int width, int height, int oldWidth, int oldHeight) {
        // A zero height would give a zero Y scale and hide the menu, so such layout passes are
        // skipped.
        if (height == 0)
            return;

        applyMenuScale(width, height);
    }

    /**
     * Scales the menu to the measured root size against a 360 by 640 dp design; at density 3 a
     * 1080 by 2160 pixel view gives scaleX 1080/1080 = 1 and scaleY 2160/1920 = 1.125.
     */
    void applyMenuScale(float width, float height) {
        float scaleX = width / DisplayUtil.PixelFromDP(360);
        float scaleY = height / DisplayUtil.PixelFromDP(640);

        // 메뉴 scale
        View layer = findViewById(R.id.menu_container);
        layer.setScaleX(scaleX);
        layer.setScaleY(scaleY);
    }

    @Override
    protected String getScreenName() {
        // Fixed name of this screen, returned to BaseActivity.
        return "동산";
    }
}
