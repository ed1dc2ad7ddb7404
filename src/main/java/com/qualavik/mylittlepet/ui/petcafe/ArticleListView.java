/*
 * Shows the pet cafe feed as a RecyclerView list built from JSON. parseItemData turns each JSON
 * item into a BaseArticleData subclass chosen by its "type" string. The update, remove and block
 * methods edit the inherited listItems in place, and each one sends the matching adapter
 * notification for the same index so the RecyclerView stays in step. Those edit methods touch only
 * ordinary posts, which they match by ArticleType.Article and article uid. The last three methods
 * give callers the adapter, the inner RecyclerView and its last visible position.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;

import org.json.JSONObject;

public class ArticleListView extends JSONListViewBase<BaseArticleData>
{
    public ArticleListView(Context context) {
        super(context);
    }

    public ArticleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected BaseArticleData parseItemData(JSONObject json) {
        // Any type string not matched below, including a missing one, falls through to the
        // ordinary post path at the end.
        String type = JSONUtil.getJsonString(json, "type");
        if("cookieChance".equals(type)){
            return new CookieChanceArticleData(json);
        }
        else if("petInfo".equals(type)){
            return new PetInfoArticleData(json);
        }
        else if("petRecommend".equals(type)){
            return new PetRecommendArticleData(json);
        }
        else if("event".equals(type)){
            return new CommonInfoArticleData(json, BaseArticleData.ArticleType.Event);
        }
        else if("info".equals(type)){
            return new CommonInfoArticleData(json, BaseArticleData.ArticleType.Info);
        }
        else if("ad".equals(type)){
            return new CommonInfoArticleData(json, BaseArticleData.ArticleType.Ad);
        }
        else if("nativeAd".equals(type)){
            return new NativeAdArticleData(json, BaseArticleData.ArticleType.NativeAd);
        }
        else if("petChance2".equals(type)){
            return new PetChance2ArticleData(json);
        }
        else if("pkgChance".equals(type)){
            return new PkgChanceArticleData(json);
        }
        // An ordinary post is returned only if it carries author info with a member uid; if either
        // is missing the result is null.
        ArticleData article = new ArticleData(json);
        HelloPetFriend friendInfo = article.getFriendInfo();
        if( friendInfo == null )
            return null;

        // 차단한 사용자가 쓴 기사 안보이게 하기.
        String memberUid = friendInfo.getMemberUid();
        if( memberUid == null )
            return null;

        if( MyProfile.getBlockUser().isBlockedUser(memberUid) )
            return null;

        return article;
    }

    public void updateArticle(ArticleData articleData){
        final String articleUid = articleData.getArticleUid();

        // 일반 포스트를 찾자.
        int count = listItems.size();
        // This is a linear scan that replaces only the first Article item with the same uid, and
        // the break ends the loop right after it. Removing and then inserting at i keeps the
        // item's position, so notifyItemChanged(i) refers to the same row.
        for(int i=0; i<count; i++) {
            BaseArticleData item = listItems.get(i);
            if( item.getArticleType() != BaseArticleData.ArticleType.Article )
                continue;

            if( !articleUid.equals(item.getArticleUid()) )
                continue;

            try {
                listItems.remove(i);
                listItems.add(i, articleData);
                adapter.notifyItemChanged(i);
            }
            catch (Throwable t) {}
            break;
        }
    }

    public void removeArticle(ArticleData articleData){
        final String articleUid = articleData.getArticleUid();

        // 일반 포스트를 찾자.
        int count = listItems.size();
        // notifyItemRemoved must use the index the item had before removal, and the break keeps
        // the now stale count from being used after the list has shrunk.
        for(int i=0; i<count; i++) {
            BaseArticleData item = listItems.get(i);
            if( item.getArticleType() != BaseArticleData.ArticleType.Article )
                continue;

            if( !articleUid.equals(item.getArticleUid()) )
                continue;

            listItems.remove(i);
            adapter.notifyItemRemoved(i);
            break;
        }
    }

    public void blockMemberUid(String memberUid){
        // 일반 포스트를 찾자.
        for(int i=listItems.size()-1; i >=0; i--){
            BaseArticleData item = listItems.get(i);
            if( item.getArticleType() != BaseArticleData.ArticleType.Article )
                continue;

            // The cast relies on each Article-typed item being an ArticleData; any other class
            // with that type would throw ClassCastException.
            ArticleData articleData = (ArticleData) item;
            if( memberUid.equals(articleData.getFriendInfo().getMemberUid()) ){
                listItems.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    public RecyclerView.Adapter getAdapter(){
        return this.adapter;
    }

    public int getLastVisiblePosition(){
        // Assumes the list uses a LinearLayoutManager. findLastVisibleItemPosition returns
        // RecyclerView.NO_POSITION (-1) when no item is shown.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) listView.getLayoutManager();
        return linearLayoutManager.findLastVisibleItemPosition();
    }

    public RecyclerView getRawListView(){
        return listView;
    }
}
