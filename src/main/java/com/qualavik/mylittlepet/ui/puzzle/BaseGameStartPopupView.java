/*
 * Abstract game-start popup that builds its screen from a layout chosen by the subclass and shows
 * item counts, the current level, the player's ranking and score, chance progress, cookie and
 * heart counts, and today's play counters. Subclasses supply the layout, level, pet scenario and
 * whether the challenge button starts the game directly. While attached, it listens for five
 * dispatcher events that refresh counts, re-enable the challenge button or slide the popup out.
 * Leaving goes through slideOut, which animates once, fires a UI command unless an exit was
 * requested, and then dismisses.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import app.pattern.EventDispatcher;
import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

/**
 * 게임 시작 화면
 * - 보유 아이템, 오늘 남은/전체 플레이 횟수, 현재 도전 단계, 내 랭킹/하이스코어 등 표시
 */
public abstract class BaseGameStartPopupView extends LightPopupView implements EventDispatcher.OnEventDispatchedListener {

    /**
     * Set only by event 86; the slide-out then ends with a plain dismiss and fires no UI command.
     */
    boolean exitRequested;
    /**
     * Set on the first slideOut and never cleared, so back taps, challenge taps and events
     * arriving during the animation cannot start it again or fire a second command.
     */
    boolean slidingOut;

    // 컨스트럭터
    public BaseGameStartPopupView(Context context, LightPopupViewController controller, UICommandIntf listener) {
        super(context, controller);
        setUiCommandListener(listener);
    }

    // -------------------------------------------------------------------------------
    // 초기화
    // -------------------------------------------------------------------------------

    /**
     * 레이아웃 얻기
     * @return 게임 시작 화면 레이아웃 ID
     */
    abstract protected int getLayoutId();

    /**
     * 현재 도전단계 얻기
     * @return 도전단계 번호
     */
    abstract protected int getCurrentLevel();

    /**
     * 해당 도전단계에 대한 펫 시나리오 얻기
     * @return 펫 시나리오 명
     */
    abstract protected String getStartPetScenario();

    /**
     * 직접 플레이 가능 여부
     * @return true=바로 게임 실행, false=화면을 슬라이드 아웃
     */
    abstract protected boolean canDirectPlay();

    /**
     * View 구조 만들기 루틴
     * @return 화면 구성에 사용된 inflated containerView 리턴
     */
    @Override
    protected View getContentView() {

        // contentView must be assigned first, because applyLayoutScale, the refresh methods and
        // updateGameData all look up views through it. slideIn runs last, after every view is
        // filled.
        contentView = safeInflate(getLayoutId());
        contentView.setPadding(0, DisplayUtil.getPopupThemePaddingTop(), 0, 0);

        applyLayoutScale();


        GameDataManager gameData = GameDataManager.getInstance();

        // 펫 모델
        PetControl miniPet = (PetControl)contentView.findViewById(R.id.pet_control);
        miniPet.setCanMove(false);
        miniPet.setTouchable(false);
        miniPet.setViewScale(1.2f);
        miniPet.setDraggable(false);
        // Pet is placed 100 dp from the left and top, converted to pixels for moveObjPosition.
        int newPos = DisplayUtil.PixelFromDP(100);
        miniPet.moveObjPosition(new Point(newPos, newPos), true);
        miniPet.setResInfo("pet", getPetId());
        miniPet.setResetEvent(getStartPetScenario());

        // 보유 아이템 - 펫파트너
        GameItemCountView itemCount = (GameItemCountView)contentView.findViewById(R.id.btn_item_master);
        itemCount.setItemType(GameDataManager.GameItemType.Master, false);
        contentView.findViewById(R.id.btn_item_master).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPetMasterPopup();
            }
        });

        // 보유 아이템 - 타이머
        itemCount = (GameItemCountView)contentView.findViewById(R.id.btn_item_timer);
        itemCount.setItemType(GameDataManager.GameItemType.Timer, true);
        contentView.findViewById(R.id.btn_item_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showTimerPopup(); }
        });

        // 보유 아이템 - 크로스
        itemCount = (GameItemCountView)contentView.findViewById(R.id.btn_item_cross);
        itemCount.setItemType(GameDataManager.GameItemType.Cross, true);
        contentView.findViewById(R.id.btn_item_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showCrossPopup(); }
        });

        // 보유 아이템 - 콤보
        itemCount = (GameItemCountView)contentView.findViewById(R.id.btn_item_combo);
        itemCount.setItemType(GameDataManager.GameItemType.Combo, true);
        contentView.findViewById(R.id.btn_item_combo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showComboPopup(); }
        });

        // 도전 버튼
        contentView.findViewById(R.id.btn_challenge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChallengeGame();
            }
        });

        // 현재 도전단계
        ControlUtil.setTextView(contentView, R.id.tv_current_level, ""+getCurrentLevel());

        // 내 랭킹 표시
        int myRank = gameData.getMyRank();
        // A rank of 0 is shown as "-"; any other rank is passed through getCommaNumber.
        String strRank = (myRank == 0) ? "-" : TextUtil.getCommaNumber(myRank);
        String strRanking = String.format(getContext().getString(R.string.game_ui_ranking), strRank, TextUtil.getCommaNumber(gameData.getMyHighScore()));
        ControlUtil.setTextView(contentView, R.id.tv_my_ranking, strRanking);

        // 다음 게임 단계가 50 이하일 때만 기회 표시
        boolean chanceMode = MyProfile.getProfile().getNextGameLevel() <= 50;
        View layer_chance = contentView.findViewById(R.id.layer_chance);
        layer_chance.setVisibility(chanceMode ? View.VISIBLE : View.GONE);
        if (chanceMode) {
            try {
                ImageView ivPet = (ImageView)contentView.findViewById(R.id.iv_pet_chance);
                // drawable이 AnimationDrawable이 아닐 수 있으므로 예외는 무시
                AnimationDrawable animFrames = (AnimationDrawable)ivPet.getDrawable();
                animFrames.start();
            } catch(Throwable t) {}
        }
        // The listener is attached even when the layer is GONE; a gone view receives no clicks, so
        // it only matters in chance mode.
        layer_chance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChancePopup();
            }
        });
        // Shows the current game level over 50, for example level 7 as "7/50", while visibility
        // depends on the next game level.
        ControlUtil.setTextView(layer_chance, R.id.tv_chance_status, String.format("%d/50", MyProfile.getProfile().getGameLevel()));

        // 쿠키 버튼 및 표시
        contentView.findViewById(R.id.btn_my_cookie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyCookies();
            }
        });
        refreshCookieCount();
        // 하트 버튼 및 표시
        contentView.findViewById(R.id.btn_my_heart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyProfile();
            }
        });
        refreshHeartCount();

        // 게임정보 초기화
        updateGameData();

        // 게임 랭킹 버튼
        contentView.findViewById(R.id.btn_ranking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGameRankings();
            }
        });

        // 게임 도움말 버튼
        contentView.findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGameHelp();
            }
        });

        slideIn();

        return contentView;
    }

    void showChancePopup() {
        LightPopupView popup = new GamePetChancePopupView(getContext(), controller);
        popup.show();
    }

    /**
     * 나의 쿠키 화면 실행
     */
    void openMyCookies() {
        // Starts the screen from the controller's activity instead of this view's context.
        Intent intent = new Intent(controller.getActivity(), MyCookieActivity.class);
        controller.getActivity().startActivity(intent);
    }

    /**
     * 내 프로파일 화면 실행
     */
    void openMyProfile() {
        Intent intent = new Intent(controller.getActivity(), UserProfileActivity.class);
        controller.getActivity().startActivity(intent);
    }

    void refreshCookieCount() {
        // 쿠키 개수 표시
        String strCookie = TextUtil.getCommaNumber(MyProfile.getProfile().getCookieCount());
        ControlUtil.setTextView(contentView, R.id.tv_my_cookie, strCookie);
    }

    void refreshHeartCount() {
        // 하트 카운트 표시
        ControlUtil.setTextView(contentView, R.id.tv_my_heart, MyProfile.getProfile().getHeartCountString());
    }

    /**
     * There are three outcomes: direct play fires command 29 and disables the button; otherwise
     * the popup slides out and slideOut fires the command; when no play is allowed, command 34 is
     * fired. A disabled button comes back only through event 89, and only while the popup is not
     * dismissed.
     */
    protected void handleChallengeGame() {
        // 플레이 가능 여부 확인
        if (GameDataManager.getInstance().canPlayGame()) {
            if (canDirectPlay()) {
                // 게임 화면 바로 실행
                contentView.findViewById(R.id.btn_challenge).setEnabled(false);     // 더블클릭 방지
                fireUICommand(29, getCurrentLevel());
            } else {
                // 슬라이드 아웃 후 UI 명령 발행
                slideOut();
            }
        } else {
            // 횟수 초과 안내
            fireUICommand(34, getCurrentLevel());
        }
    }

    /**
     * Scales the body to the display relative to a 360 x 615 dp design. For example, a 1080 x 1920
     * display with a 1080 x 1845 design size and a 72-pixel status bar gives scaleX 1.0 and scaleY
     * about 1.0016, which is then clamped to 1.0. Scaling uses the view's default pivot, its
     * centre.
     */
    void applyLayoutScale() {
        // 화면 크기에 따른 스케일 처리 루틴
        Point displaySize = DisplayUtil.getDisplaySize(false);
        int designWidth = DisplayUtil.PixelFromDP(360);   // 디자인 기준 너비
        int designHeight = DisplayUtil.PixelFromDP(615);  // 디자인 기준 높이
        float scaleX = (float)displaySize.x / (float)designWidth;
        float scaleY = ((float)displaySize.y - DisplayUtil.getStatusBarHeight()) / (float)designHeight;
        if (scaleY > scaleX) scaleY = scaleX; // 세로 스케일은 가로 스케일을 넘지 않도록 함
        View layer = contentView.findViewById(R.id.layer_scale_body);
        layer.setScaleX(scaleX);       // Scale
        layer.setScaleY(scaleY);       // Scale
    }

    @Override
    public void show() {
        // Runs after the base show so any click listener on the content view is removed from then
        // on.
        super.show();
        contentView.setOnClickListener(null);
    }

    /**
     * 플레이할 펫 id 리턴
     * @return 오늘의 펫 ID
     */
    protected String getPetId() {
        return GameDataManager.getInstance().getTodayPetId();
    }

    /**
     * 게임 랭킹 화면 띄우기
     */
    protected void showGameRankings() {
        Intent intent = new Intent(controller.getActivity(), PuzzleRankingActivity.class);
        controller.getActivity().startActivity(intent);
    }

    /**
     * 게임 도움말 화면 띄우기
     */
    protected void showGameHelp() {
        // 도움말 화면
        LightPopupView popup = new GameTutorialPopupView(getContext(), controller, -1, null);
        popup.show();
    }

    //------------------------------------------------------------------------------
    // 아이템 관련 popup view 관리
    //------------------------------------------------------------------------------

    /**
     * 타이머 아이템 정보 화면 보기
     */
    protected void showTimerPopup() {
        LightPopupView popup = new GameItemDescPopupView(
                controller.getActivity(), controller, GameDataManager.GameItemType.Timer, listener);
        popup.show();
    }

    protected void showComboPopup() {
        LightPopupView popup = new GameItemDescPopupView(
                controller.getActivity(), controller, GameDataManager.GameItemType.Combo, listener);
        popup.show();
    }

    protected void showCrossPopup() {
        LightPopupView popup = new GameItemDescPopupView(
                controller.getActivity(), controller, GameDataManager.GameItemType.Cross, listener);
        popup.show();
    }

    protected void showPetMasterPopup() {
        LightPopupView popup = new GameItemDescPopupView(
                controller.getActivity(), controller, GameDataManager.GameItemType.Master, listener);
        popup.show();
    }

    //------------------------------------------------------------------------------
    // Event handling
    //------------------------------------------------------------------------------

    @Override
    public void onEventDispatched(int eventId, Object param) {
        // Event IDs not listed are ignored. Every ID handled here must also be registered in
        // onAttachedToWindow and unregistered in onDetachedFromWindow.
        switch(eventId) {
            case 85:
                updateGameData();
                break;
            case 86:
                // 종료 요청 시 슬라이드 아웃 후 UI 명령을 발행하지 않음
                exitRequested = true;
                slideOut();
                break;
            case 82:
                fireUICommand(37);
                break;
            case 89: {
                // Skipped once dismissed, so a late event does not touch a popup that is closing.
                if (!dismissed && contentView != null) {
                    contentView.findViewById(R.id.btn_challenge).setEnabled(true);
                }
                break;
            }
            case 25: {
                if (contentView != null) {
                    refreshCookieCount();
                    refreshHeartCount();
                }
                break;
            }
        }
    }

    /**
     * 최신 게임 정보 화면 갱신
     */
    protected void updateGameData() {
        // A total of -1 is shown as "-". For example, 3 plays of 5 reads "3/5", and 3 plays with
        // no limit reads "3/-".
        GameDataManager gameData = GameDataManager.getInstance();

        //오늘의 플레이/플레이 가능 갱신 (-1이면 무제한)
        String strTotal = (gameData.getTotalToday() == -1 ? "-" : ""+gameData.getTotalToday());
        ControlUtil.setTextView(contentView,R.id.tv_today_avail, String.format("%d/%s", gameData.getToday(), strTotal));

        // 진행단계/재도전단계 갱신
        ControlUtil.setTextView(contentView,R.id.tv_today_clear, String.format("%d/%d", gameData.getClear(), gameData.getTotalClear()));
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration follows the attach lifetime, so events that arrive after detach never reach
        // the removed views.
        super.onAttachedToWindow();
        EventDispatcher.getInstance().registerObserver(82, this);
        EventDispatcher.getInstance().registerObserver(86, this);
        EventDispatcher.getInstance().registerObserver(85, this);
        EventDispatcher.getInstance().registerObserver(89, this);
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.getInstance().unregisterObserver(82, this);
        EventDispatcher.getInstance().unregisterObserver(86, this);
        EventDispatcher.getInstance().unregisterObserver(85, this);
        EventDispatcher.getInstance().unregisterObserver(89, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);
    }

    /**
     * 슬라이드 인 이펙트
     */
    protected void slideIn() {
        View targetView = contentView.findViewById(R.id.layer_anim_body);
        ControlUtil.moveAndHideView(true, targetView, 0f, 1f);
    }

    /**
     * 슬라이드 아웃 이펙트
     * 슬라이드 애니메이션 완료 후 명령 발행
     */
    protected void slideOut() {
        if (slidingOut) return;
        slidingOut = true;

        View targetView = contentView.findViewById(R.id.layer_anim_body);
        // The end callback fires 31 for a GameMainPopupView and 36 for any other subclass, unless
        // an exit was requested. It dismisses in every case.
        ControlUtil.moveAndHideView(false, targetView, 0f, 1f, new ControlUtil.OnViewAnimationEnd() {
            @Override
            public void onViewAnimationEnd() {
                if (!exitRequested) {
                    if (BaseGameStartPopupView.this instanceof GameMainPopupView) {
                        fireUICommand(31);
                    } else {
                        fireUICommand(36);
                    }
                }
                dismiss();
            }
        });
    }

    @Override
    public void handleBackgroundCancel() {
        // A background tap takes the same path as the challenge slide-out, so it also fires 31 or
        // 36 unless event 86 has arrived.
        slideOut();
    }
}
