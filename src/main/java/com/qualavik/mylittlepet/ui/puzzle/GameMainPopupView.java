/*
 * Shows the start popup for the player's next puzzle level, reusing the shared start-popup base
 * with its own layout. `getContentView` takes the base view and sets up a still, untouchable pet.
 * It then fills in that level's goal score and required puzzle count in the normal score font,
 * plus an icon. The level is the profile's next game level, and direct play is allowed.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import app.util.DisplayUtil;
import app.util.ImageUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class GameMainPopupView extends BaseGameStartPopupView {
    public GameMainPopupView(Context context, LightPopupViewController popupVC, UICommandIntf uiIntf) {
        super(context, popupVC, uiIntf);
    }

    @Override
    protected int getCurrentLevel() {
        return MyProfile.getProfile().getNextGameLevel();
    }

    @Override
    protected View getContentView() {
        // Keeps the base class's view both in the inherited `contentView` field and locally, so
        // the base and this method work on the same tree.
        View v = contentView = super.getContentView();
        GameDataManager gameDataManager = GameDataManager.getInstance();
        int level = getCurrentLevel();

        PetControl petControl = (PetControl)v.findViewById(R.id.pet_control);
        petControl.setCanMove(false);
        petControl.setTouchable(false);
        petControl.setViewScale(1.3f);
        petControl.setDraggable(false);
        int petX = DisplayUtil.PixelFromDP(100);
        // Places the pet at 100 dp on both axes, and it cannot be moved, touched or dragged.
        petControl.moveObjPosition(new Point(petX, petX), true);
        petControl.setResInfo("pet", getPetId());
        // The same level number drives the goal values shown below.
        PuzzleLevel puzzleLevel = PuzzleLevelManager.getInstance().getPuzzleLevel(level);
        BMFontInfo fontInfo = GameResManager.getInstance().getBMFontInfo(GameResManager.BMFONT_NORMAL_SCORE);

        BMFontTextView tvScore = (BMFontTextView)v.findViewById(R.id.tv_goal_score);
        tvScore.setFontInfo(fontInfo);
        // String concatenation turns the integer goal into plain decimal text for the bitmap font.
        tvScore.setText(""+puzzleLevel.getGoalScore());
        BMFontTextView tvNeedPuzzle = (BMFontTextView)v.findViewById(R.id.tv_need_puzzles);
        tvNeedPuzzle.setFontInfo(fontInfo);
        tvNeedPuzzle.setText(""+puzzleLevel.getGoalPuzzle());

        ImageView iv = (ImageView)v.findViewById(R.id.iv_need_puzzle);
        // The first entry of the puzzle image list serves as the required-puzzle icon.
        Bitmap bitmap = ImageUtil.loadBitmapFromResource(getContext(), gameDataManager.getPuzzleImageList()[0]);
        iv.setImageBitmap(bitmap);

        return v;
    }

    @Override
    protected boolean canDirectPlay() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_game_main;
    }

    @Override
    protected String getStartPetScenario() {
        return "puzzle_ready";
    }
}
