/*
 * Shared base for pet-cafe screens that show article cards. It receives delete, block and like
 * requests from ArticleCardView through the listener interface and confirms delete and block with
 * dialogs. It posts each request to the server as a JSONCommand and passes successful results to
 * the subclass through two abstract hooks. currentArticle is set by the card callback before a
 * delete or like request goes out, and it is read again when the response arrives; a block request
 * carries its article inside the command instead. While resumed, the activity listens for event 91
 * and starts whatever Intent a card dispatches with it, which is how cards open other screens.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public abstract class ArticleBaseActivity extends BaseActivity implements ArticleCardView.ArticleCardViewListener {
    /**
     * Article picked by the last delete or like tap. The response handlers read it, so it must be
     * set before the request is sent.
     */
    ArticleData currentArticle;
    /**
     * Subclass hook called after the server confirms the delete of currentArticle, for example to
     * drop it from the list.
     */
    protected abstract void handleDeleteArticleData();
    /**
     * Subclass hook called after currentArticle has changed locally, so its view can be refreshed.
     */
    protected abstract void handleUpdateArticleData();

    protected void handleLikeArticleCommand(JSONCommand cmd) {
        // A nonzero error code shows the server message and leaves the article's like state
        // untouched.
        if ( cmd.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }
        // The reply is not read back. The flag is flipped locally, the inverse of the current
        // value, which is the same value toggleLikeArticle sent.
        currentArticle.updateLiked(!currentArticle.isLiked());
        handleUpdateArticleData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the base class for user data with the block-user flag set.
        requestAllUserData(true, MyProfile.FLAG_USER_DATA_BLOCK_USER);
    }

    protected void handleDeleteAritcleCommand(JSONCommand cmd) {
        if ( cmd.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }
        // 삭제된 글을 리스트에서 없애준다.
        handleDeleteArticleData();
    }

    protected void requestDeleteAritcle() {
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("DeleteArticle"));

        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // The progress dialog shown before execute is hidden before the result is handled,
                // on success and on error alike.
                AlertUtil.hideProgress(ArticleBaseActivity.this);
                handleDeleteAritcleCommand((JSONCommand) cmd);
            }
        });
        cmd.addPostBodyVariable("articleUid", currentArticle.getArticleUid());
        cmd.execute();
    }

    @Override
    public void confirmDeleteCard(ArticleCardView cardView) {
        // Stored here because both the confirm dialog and the later network reply act on this
        // article.
        currentArticle = cardView.getArticleData();

        AlertUtil.showAlertConfirm(this, getString(R.string.petcafe_alert_delete_confirm),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        requestDeleteAritcle();
                }
            },
            null);
    }

    @Override
    public void confirmBlockUser(ArticleCardView cardView) {
        final ArticleData articleData = cardView.getArticleData();
        String nickname = articleData.getFriendInfo().getName();

        AlertUtil.showAlertConfirm(this, true,
            String.format(getString(R.string.petcafe_alert_block_user), nickname),
            getString(R.string.common_button_block),
            getString(R.string.common_button_cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestBlockUser(articleData);
                }
            },
            null);
    }

    @Override
    public void toggleLikeArticle(ArticleCardView cardView) {
        // 펫카페 이용이 허용되지 않은 경우는 좋아요 하지 못한다.
        if ( !MyProfile.getProfile().isAllowPetcafe() ) {
            AlertUtil.showAlertOK(this, getString(R.string.like_constraints));
            return;
        }

        currentArticle = cardView.getArticleData();
        // The requested state is the inverse of the current one and is sent as "Y" or "N".
        boolean like = !currentArticle.isLiked();
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetArticleLike"));
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd_) {
                AlertUtil.hideProgress(ArticleBaseActivity.this);
                handleLikeArticleCommand((JSONCommand) cmd_);
            }
        });
        cmd.addPostBodyVariable("like", like ? "Y" : "N" );
        cmd.addPostBodyVariable("articleUid", currentArticle.getArticleUid());
        cmd.execute();
    }

    void requestBlockUser(final ArticleData articleData) {
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("SetBlockUser"));
        cmd.addPostBodyVariable("targetUid", articleData.getFriendInfo().getMemberUid());
        cmd.addPostBodyVariable("articleUid", articleData.getArticleUid());
        // The article travels on the command so the handler knows whom to block, independent of
        // currentArticle.
        cmd.setData(articleData);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // Skips all UI work once the activity is gone; in that case the progress dialog is
                // not hidden either.
                if ( isActivityDestroyed ) return;

                AlertUtil.hideProgress(ArticleBaseActivity.this);
                handleSetBlockUserCommand((JSONCommand) cmd);
            }
        });
        cmd.execute();
    }

    /**
     * Returns true only on success, after the article's author is added to the local block list.
     * Subclasses can use the result to update their own list.
     */
    protected boolean handleSetBlockUserCommand(JSONCommand cmd) {
        if ( cmd.getErrorCode() != 0 ) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return false;
        }

        // data 에 글 정보가 들어가 있음.
        ArticleData data = (ArticleData) cmd.getData();
        MyProfile.getBlockUser().addBlockUser(data.getFriendInfo().getMemberUid());
        return true;
    }

    EventDispatcher.OnEventDispatchedListener dispatchListener = new EventDispatcher.OnEventDispatchedListener() {
        @Override
        public void onEventDispatched(int eventCode, Object eventObj) {
            // The event object is cast to an Intent, as cards dispatch for the detail, edit, photo
            // and profile screens.
            startActivity((Intent) eventObj);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so only the foreground activity
        // starts the screens that cards request.
        EventDispatcher.getInstance().registerObserver(91, dispatchListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventDispatcher.getInstance().unregisterObserver(91, dispatchListener);
    }
}
