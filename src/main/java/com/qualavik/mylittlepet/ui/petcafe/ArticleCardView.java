/*
 * A card view for one pet-cafe article. initControls inflates the layout once and wires its
 * buttons; each setArticleData call then refills it through updateInfo, rebuilding the link
 * previews, author row, counters and photo pager. Photos share one lazily created adapter over
 * mediaList. With two or more photos the pager reports 5000 pages so it can loop both ways, and a
 * DelayedCommand advances it every second while the card is attached and the pager is idle. Block,
 * delete and like actions are handed to the ArticleCardViewListener. The detail, edit, photo and
 * profile screens are requested by dispatching an Intent on event 91, which the hosting activity
 * starts.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.util.AppUtil;
import app.util.BranchUtil;
import app.util.DisplayUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.HackyViewPager;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ArticleCardView extends FrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * List shows a compact, tappable card. Detail can show the edit panel for the author's own
     * article and disables the list-only navigation.
     */
    public enum ArticleViewType {
        List,
        Detail
    }

    /**
     * Implemented by the host activity, which owns the confirmation dialogs and network requests
     * for these three actions.
     */
    public interface ArticleCardViewListener {
        void confirmBlockUser(ArticleCardView cardView);
        void confirmDeleteCard(ArticleCardView cardView);
        void toggleLikeArticle(ArticleCardView cardView);
    }

    ArticleData article;
    ArticleViewType viewType;
    ArticleCardViewListener listener;
    View cardLayout;
    ViewPager photoPager;
    /**
     * Virtual page count the adapter reports when there are several photos; each page maps to a
     * photo by modulo.
     */
    final int maxPageCount = 5000;

    // Adapter 에서 photoList 도 리턴하게 만들면 굳이 여기서 할 필요가 없는데..
    PagerAdapter photoAdapter;
    /**
     * Photos of the current article in display order, rebuilt by each updateInfo. Both the adapter
     * and showPhoto read it.
     */
    ArrayList<ArticleMediaData> mediaList = new ArrayList<>();

    public ArticleCardView(Context context) {
        super(context);
        initControls();
    }

    public ArticleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public void setArticleData(ArticleData data, ArticleViewType vType) {
        article = data;
        viewType = vType;
        updateInfo();

        // Notified after updateInfo has refilled mediaList, so the pager rereads the page count
        // for the new article.
        if ( photoAdapter != null )
            photoAdapter.notifyDataSetChanged();
    }

    public ArticleData getArticleData() {
        return article;
    }

    public void setListener(ArticleCardViewListener listener_) {
        listener = listener_;
    }

    protected void updateInfo() {
        // Nothing is drawn until an article has been set.
        if ( article == null )
            return;

        if ( viewType == ArticleViewType.List ) {
            // Only list cards get the 15dp bottom gap between cards.
            this.setPadding(0, 0, 0, DisplayUtil.PixelFromDP(15));
        }

        // Edit and delete appear only on the author's own article in Detail view. The friend panel
        // shows only on other people's articles.
        cardLayout.findViewById(R.id.layer_edit_panel).setVisibility( viewType == ArticleViewType.Detail && article.isMyArticle() ? View.VISIBLE : View.GONE );
        cardLayout.findViewById(R.id.layer_friend_panel).setVisibility( !article.isMyArticle() ? View.VISIBLE : View.GONE );

        HashTagTextView tv_content = (HashTagTextView) findViewById(R.id.tv_content);

        int maxContentWidth = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(10);

        tv_content.setTaggedText(article.getText());
        if ( viewType == ArticleViewType.List ) {
            // In List view the text is cut to five lines, and tapping it opens the detail screen.
            tv_content.setMaxLines(5);
            tv_content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDetailAcitivity();
                }
            });
        }

        // Replaced on each refill. In Detail view the tap does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( viewType == ArticleViewType.List )
                    startDetailAcitivity();
            }
        });

        updateCommentCount();
        updateLikeCount();
        updateFriendInfo();

        // 여기서 외부 링크 부분도 보여주면 되겠구나.
        LinearLayout containerLayout = (LinearLayout) cardLayout.findViewById(R.id.layer_link_container);
        // Cleared first because the same card may be refilled with another article.
        containerLayout.removeAllViews();

        ArticleMediaData children[] = article.getMediaData();
        mediaList.clear();
        // Photos go to the pager; every other media type becomes a link preview.
        for ( ArticleMediaData item : children ) {
            if ( item.getMediaType() == ArticleMediaData.MediaType.Photo )
                addMedia(item);
            else
                addLinkMedia(containerLayout, item);
        }

        // The container is hidden when the article has no links.
        containerLayout.setVisibility( ( containerLayout.getChildCount() > 0 ) ? View.VISIBLE : View.GONE );

        int photoCount = mediaList.size();
        if ( photoCount > 0 ) {
            photoPager.setAdapter(photoAdapter);
            photoPager.setVisibility(View.VISIBLE);
            if ( photoCount > 1 ) {
                // 양쪽으로 넘길 수 있게 중간 위치에서 시작하되, 첫 번째 사진에 맞춘다.
                int pos = (maxPageCount / 2) - (maxPageCount / 2) % mediaList.size();
                photoPager.setCurrentItem(pos, false);
            }
            // Schedules the first automatic step. With a single photo, startAutoScroll returns
            // without scheduling.
            startAutoScroll(false);
        } else {
            // Without photos, any running timer is cancelled and the pager is hidden.
            stopAutoScroll();
            photoPager.setVisibility(View.GONE);
        }
    }

    /**
     * Pending one-second step of the photo loop, or null when none is scheduled.
     */
    DelayedCommand autoScrollCommand;
    /**
     * Each call first cancels any pending step, so at most one timer runs. With next true it moves
     * one page, wrapping to 0 past the last virtual page. It then schedules another call in 1000
     * ms that advances again.
     */
    void startAutoScroll(boolean next) {
        stopAutoScroll();

        if ( photoPager == null || photoAdapter == null )
            return;

        int itemCount = photoAdapter.getCount();
        // A single photo, or none, reports fewer than two pages, so nothing loops.
        if ( itemCount < 2 ) return;

        if ( next ) {
            // With 5000 pages, 4999 + 1 wraps to 0.
            int pos = (photoPager.getCurrentItem() + 1) % itemCount;
            photoPager.setCurrentItem(pos, true);
        }

        autoScrollCommand = new DelayedCommand(1000L);
        autoScrollCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                startAutoScroll(true);
            }
        });
        autoScrollCommand.execute();
    }

    void stopAutoScroll() {
        if ( autoScrollCommand != null ) {
            // Cancelling and then nulling lets startAutoScroll and the detach handler call this
            // repeatedly.
            autoScrollCommand.cancel();
            autoScrollCommand = null;
        }
    }

    protected void initControls() {
        // Inflated once per view; later updateInfo calls only refill it.
        cardLayout = ControlUtil.safeInflate(getContext(), R.layout.view_pet_cafe_article, null);
        addView( cardLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT) );

        cardLayout.findViewById(R.id.layer_profile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the article at tap time, so it follows whatever setArticleData set last.
                showUserProfile(article.getFriendInfo().getMemberUid());
            }
        });

        cardLayout.findViewById(R.id.tv_like_count).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });

        cardLayout.findViewById(R.id.tv_comment_count).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startDetailAcitivity();
            }
        });

        cardLayout.findViewById(R.id.tv_edit_article).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startEditArticle();
            }
        });

        cardLayout.findViewById(R.id.tv_delete_article).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( listener != null )
                    listener.confirmDeleteCard(ArticleCardView.this);
            }
        });

        cardLayout.findViewById(R.id.tv_block_user).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( listener != null )
                    listener.confirmBlockUser(ArticleCardView.this);
            }
        });

        // Hidden until updateInfo knows the view type and the owner.
        cardLayout.findViewById(R.id.layer_edit_panel).setVisibility( View.GONE );

        photoPager = (HackyViewPager) cardLayout.findViewById(R.id.photo_view_pager);

        int border = DisplayUtil.PixelFromDP(17);

        // 화면 너비에 맞춰 사진 높이를 비례로 계산한다.
        int contentWidth = DisplayUtil.PixelFromDP(360) - border*2;             // 360 은 디자인 상 단말 화면 너비..
        int displayWidth = DisplayUtil.getDisplayWidth(false) - border*2;
        // The design height of 271dp, drawn for a 360dp screen with 17dp side margins, is scaled
        // by the actual inner width and used as the pager height. Multiplying before dividing
        // keeps integer precision. On a screen exactly 360dp wide the height stays 271dp.
        int photoWidth = DisplayUtil.PixelFromDP(271) * displayWidth / contentWidth;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, photoWidth );
        lp.setMargins(border, DisplayUtil.PixelFromDP(15), border, 0);
        photoPager.setLayoutParams(lp);
        // Runs before the pager ever scrolls, so every animated page change uses the replacement
        // scroller.
        applyScrollSpeed(photoPager);
        photoPager.setVisibility(View.GONE);
        // Lets this view pause auto scrolling while the user drags.
        photoPager.addOnPageChangeListener(this);
    }

    protected void addLinkMedia(LinearLayout parent, ArticleMediaData media) {
        View linkView = createLinkView(media);
        int margin = DisplayUtil.PixelFromDP(10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // Each link preview gets 10dp of space below it.
        lp.setMargins(0, 0, 0, margin);
        parent.addView(linkView, lp);
    }

    void addMedia(ArticleMediaData media) {
        mediaList.add(media);
        // The adapter is created with the first photo and then reused. It always reads the current
        // mediaList, so later articles need only a notify.
        if ( photoAdapter == null ) {
            photoAdapter = new PagerAdapter() {
                @Override
                public int getCount() {
                    // 사진이 여러 장이면 계속 넘길 수 있도록 큰 페이지 수를 돌려준다.
                    if ( mediaList.size() == 0 )
                        return 0;

                    if ( mediaList.size() == 1 )
                        return 1;

                    // Both the pager's page count and the wrap in startAutoScroll rely on this
                    // value.
                    return maxPageCount;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position)   {
                    // Maps a virtual position to a real photo. For example, page 2501 with 3
                    // photos is photo 2501 % 3 = 2.
                    int realPos = position % mediaList.size();
                    ArticleMediaData item = mediaList.get(realPos);
                    View cell = createPhotoView(item, realPos);

                    container.addView(cell);
                    return cell;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // The pages are the views themselves, so isViewFromObject compares by
                    // identity.
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            };
        }
    }

    protected void startDetailAcitivity() {
        Context ctx = getContext();
        Intent intent = new Intent(ctx, ArticleDetailActivity.class);
        intent.putExtra("articleData", article);
        // The card does not start activities itself; the host that registered for event 91 does.
        EventDispatcher.getInstance().dispatchEvent(91, intent);
    }

    View createPhotoView(final ArticleMediaData media, int position) {
        View tempView = ControlUtil.safeInflate(getContext(), R.layout.view_media_photo, null);
        FrameLayout layout =  (FrameLayout) tempView;

        // 페이지 카운트 표시
        TextView tv_page_count = (TextView) layout.findViewById(R.id.tv_page_count);
        // Shows the real index, for example 2/3, not the virtual page.
        tv_page_count.setText(String.format("%d/%d", position+1, mediaList.size()));

        String comment = media.getMediaCaption();
        // An empty caption hides both the caption text and the gradient behind it.
        boolean noComment = TextUtil.isEmpty(comment);

        TextView tv_photo_comment = (TextView) layout.findViewById(R.id.tv_photo_comment);
        tv_photo_comment.setText(comment);
        tv_photo_comment.setVisibility( noComment ? View.GONE : View.VISIBLE );

        layout.findViewById(R.id.view_gradient).setVisibility( noComment ? View.GONE : View.VISIBLE );
        SimpleDraweeView photoView = (SimpleDraweeView) layout.findViewById(R.id.iv_photo);
        photoView.setImageURI(Uri.parse(media.getUrl()));

        // The media is kept in the tag so the click handler finds the picked photo without
        // capturing the position.
        layout.setTag(media);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoto( (ArticleMediaData) view.getTag() );
            }
        });

        return layout;
    }

    View createLinkView(ArticleMediaData media) {
        WebLinkPreviewView linkView = new WebLinkPreviewView( getContext() );
        linkView.setUrl( media.getUrl() );
        linkView.setOnLinkClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String url =  ((WebLinkPreviewView) view).getUrl();
                // BranchUtil gets the first try. When it returns false, the URL is opened with
                // AppUtil instead.
                if ( !BranchUtil.openBranchApplication(getContext(), url) )
                    AppUtil.executeUrl(getContext(), url);
            }
        });
        return linkView;
    }

    // 좋아요 토글을 컨테이너 액티비티에서 처리하고 있네.
    protected void toggleLike() {
        if ( listener != null )
            listener.toggleLikeArticle(ArticleCardView.this);
    }

    protected void updateLikeCount() {
        String htmlText;
        // When liked, the label is also wrapped in a color tag. In both cases the count is
        // comma-formatted and colored.
        if ( article.isLiked() )
            htmlText = String.format("<FONT color=\"#f77c33\">%s</FONT> <FONT color=\"#494949\">%s</FONT>", getContext().getString(R.string.petcafe_ui_like), TextUtil.getCommaNumber(article.getLikeCount()));
        else
            htmlText = String.format("%s <FONT color=\"#494949\">%s</FONT>", getContext().getString(R.string.petcafe_ui_like), TextUtil.getCommaNumber(article.getLikeCount()));
        ((TextView)cardLayout.findViewById(R.id.tv_like_count)).setText(Html.fromHtml(htmlText));
    }

    protected void updateFriendInfo() {
        HelloPetFriend friendInfo = article.getFriendInfo();

        ControlUtil.setTextView(cardLayout, R.id.tv_row_title, friendInfo.getName());
        ControlUtil.setMasterGrade( (ImageView) cardLayout.findViewById(R.id.iv_master_grade), friendInfo.getMasterGrade());

        ControlUtil.setTextView(cardLayout, R.id.tv_row_desc, TimeUtil.getPetCafeRecentTimeString(article.getRegDate()));
        ControlUtil.setPhotoImageView( (SimpleDraweeView) cardLayout.findViewById(R.id.image_user_profile), friendInfo.getImageUrl() );

        // The couple icon uses INVISIBLE rather than GONE, so the row keeps its layout whether the
        // icon shows or not.
        boolean isMyBestFriend = friendInfo.getMemberUid().equals(MyProfile.getProfile().getBestFriendUid());
        cardLayout.findViewById(R.id.iv_couple).setVisibility( isMyBestFriend ? View.VISIBLE : View.INVISIBLE );

        ControlUtil.setTextView(cardLayout, R.id.tv_pet_count, TextUtil.getCommaNumber(article.getPetCount()));
        ControlUtil.setTextView(cardLayout, R.id.tv_heart_count, friendInfo.getHeartCountString());

        // 방꾸미기 보여주고...
        int roomSize = DisplayUtil.PixelFromDP(23);
        Context ctx = getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        final LinearLayout roomContainer = (LinearLayout) cardLayout.findViewById(R.id.layer_room_container);
        final LinearLayout.LayoutParams roomLayoutParams = new LinearLayout.LayoutParams(roomSize, roomSize);
        roomContainer.removeAllViews();

        // Rooms 1 to 14 are rebuilt on each refill as 23dp squares. Rooms without color are drawn
        // at 15% opacity, and the default marker shows for default rooms.
        for ( int roomId = 1; roomId <= 14; roomId++ ) {
            View roomView = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, null);
            ImageView roomImage = (ImageView) roomView.findViewById(R.id.iv_room);
            roomImage.setImageResource( Constants.getRoomImageRes(roomId) );
            boolean hasColor = friendInfo.hasRoomColor(roomId);
            boolean isDefault = friendInfo.isRoomDefault(roomId);

            roomImage.setAlpha( hasColor ? 1.0f : 0.15f);
            roomView.findViewById(R.id.tv_default).setVisibility( isDefault ? View.VISIBLE : View.INVISIBLE );

            roomContainer.addView(roomView, roomLayoutParams);
        }
    }

    protected void updateCommentCount() {
        // prefix, suffix 를 색상있는 텍스트 한 줄로 만들어 버림.
        String commentMsg = String.format("%s <FONT color=\"#494949\">%s</FONT>", getContext().getString(R.string.petcafe_ui_show_comments), TextUtil.getCommaNumber(article.getCommentCount()));
        TextView tv_comment_count = (TextView) cardLayout.findViewById(R.id.tv_comment_count);
        tv_comment_count.setText(Html.fromHtml(commentMsg));

        // 목록 화면에서만 눌러서 상세 화면으로 이동할 수 있다.
        tv_comment_count.setEnabled( viewType == ArticleViewType.List );
    }

    // 글 수정하기
    protected void startEditArticle() {
        Context ctx = getContext();
        Intent intent = new Intent(ctx, WriteArticleActivity.class);
        intent.putExtra( "articleData", article);
        EventDispatcher.getInstance().dispatchEvent(91, intent);
    }

    protected void openArticleMediaData(ArticleMediaData media) {
        // Photos open the photo viewer and web links open directly by URL; any other type is
        // ignored.
        switch ( media.mediaType ) {
            case Photo:
                showPhoto(media);
                break;
            case WebLink:
                AppUtil.executeUrl(getContext(), media.getUrl());
                break;
            default:
                break;
        }
    }

    protected void showPhoto(ArticleMediaData pickMedia) {
        ArticleMediaData list[] = article.getMediaData();

        // 선택한 사진의 위치는 url 로 찾는다.
        ArrayList<String> urlList = new ArrayList<>();
        for ( ArticleMediaData item : list ) {
            if ( item.mediaType == ArticleMediaData.MediaType.Photo ) {
                urlList.add(item.getUrl());
            }
        }

        int selectedPos = urlList.indexOf(pickMedia.getUrl());
        // Tells the viewer whether the signed-in member wrote the article.
        boolean myContent = article.getRegUid().equals(MyProfile.getProfile().getMemberUid());

        Intent intent = new Intent(getContext(), PhotoViewActivity.class);
        intent.putExtra("myContent", myContent);
        // The list sent is mediaList, which holds the same photos in the same order as urlList.
        intent.putExtra("photoList", mediaList);
        intent.putExtra("index", selectedPos);
        intent.putExtra("articleText", article.getText());
        intent.putExtra("nickname", article.getFriendInfo().getName());
        EventDispatcher.getInstance().dispatchEvent(91, intent);
    }

    protected void showUserProfile(String memberUid) {
        Intent intent = new Intent( getContext(), UserProfileActivity.class);
        // Your own profile opens without a friendUid extra; any other member's uid is passed in
        // it.
        if ( !memberUid.equals(MyProfile.getInstance().getMemberUid()) ) {
            intent.putExtra("friendUid", memberUid);
        }
        EventDispatcher.getInstance().dispatchEvent(91, intent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the loop when a card returns to the window; a detached card cancels its timer.
        startAutoScroll(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 스크롤이 멈춘 상태에서만 자동 넘김을 한다.
        if ( state == 0 ) {
            startAutoScroll(false);
        } else {
            stopAutoScroll();
        }
    }

    // ViewPager 내부 scroller 필드를 교체해서 넘김 속도를 고정한다.
    void applyScrollSpeed(ViewPager viewPager) {
        // Replaces the private mScroller field through reflection. If the field is absent or
        // access fails, the error is swallowed and the stock scroller stays.
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(viewPager, new FixedSpeedScroller(viewPager.getContext(), 800));
        } catch (Throwable e) {
        }
    }
}
