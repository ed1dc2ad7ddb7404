/*
 * Holds one pet cafe article parsed from a server JSON object and carries it between screens as a
 * Parcelable. The JSON constructor fills every field. The Parcel constructor reads the fields back
 * in exactly the order writeToParcel writes them, after the base class's own part. updateLiked and
 * updateCommentCount adjust the counts locally after the user acts. getShortText cuts the text to
 * a preview of at most five lines, measured with a TextView's paint.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.global.MyProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleData extends BaseArticleData implements Parcelable
{
    protected HelloPetFriend friendInfo;
    protected int commentCount;
    protected int likeCount;
    protected int petCount;
    protected long regDate;
    protected boolean liked;
    protected String regUid;
    protected ArticleMediaData mediaData[];
    protected String publicType;

    public ArticleData(JSONObject articleData)
    {
        super(ArticleType.Article);

        articleUid = JSONUtil.getJsonString(articleData, "articleUid");
        friendInfo = new HelloPetFriend(articleData);
        text = JSONUtil.getJsonString(articleData, "text");
        commentCount = JSONUtil.getJsonInt(articleData, "commentCnt", 0);
        likeCount = JSONUtil.getJsonInt(articleData, "likeCnt", 0);
        petCount = JSONUtil.getJsonInt(articleData, "petCount", 0);
        // The server value is multiplied by 1000, so 1500 becomes 1500000; when the key is missing
        // the date stays 0.
        regDate = JSONUtil.getJsonLong(articleData, "regDate", 0) * 1000;
        // Only the exact string "Y" counts as liked, so a missing key or any other value gives
        // false.
        liked = "Y".equals(JSONUtil.getJsonString(articleData, "liked"));
        publicType = JSONUtil.getJsonString(articleData, "publicType");
        regUid = JSONUtil.getJsonString(articleData, "regUid");

        JSONArray mediaArray = JSONUtil.getJsonArray(articleData, "media");
        // A missing media array becomes a zero-length array, so this constructor never leaves
        // mediaData null.
        int count = (mediaArray == null) ? 0 : mediaArray.length();
        mediaData = new ArticleMediaData[count];
        for (int i = 0; i < count; i++) {
            mediaData[i] = new ArticleMediaData(JSONUtil.getJsonObject(mediaArray, i));
        }
    }

    /**
     * The read order must match writeToParcel field for field; moving one read without the
     * matching write shifts every later value.
     */
    protected ArticleData(Parcel in) {
        super(in);
        friendInfo = in.readParcelable(HelloPetFriend.class.getClassLoader());
        commentCount = in.readInt();
        likeCount = in.readInt();
        petCount = in.readInt();
        regDate = in.readLong();
        liked = in.readByte() != 0;
        mediaData = in.createTypedArray(ArticleMediaData.CREATOR);
        publicType = in.readString();
        regUid = in.readString();
    }

    public boolean isMyArticle()
    {
        return MyProfile.getInstance().getMemberUid().equals(friendInfo.getMemberUid());
    }

    public void updateLiked(boolean likeOnOff)
    {
        // Returning early on an unchanged state keeps repeated calls from drifting the count;
        // liking an already liked article twice leaves likeCount as it was.
        if (liked == likeOnOff) return;

        liked = likeOnOff;
        if (likeOnOff) likeCount++;
        else likeCount--;
    }

    public void updateCommentCount(int n)
    {
        commentCount = n;
    }

    public static final Creator<ArticleData> CREATOR = new Creator<ArticleData>() {
        @Override
        public ArticleData createFromParcel(Parcel in) {
            return new ArticleData(in);
        }

        @Override
        public ArticleData[] newArray(int size) {
            return new ArticleData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(friendInfo, flags);
        dest.writeInt(commentCount);
        dest.writeInt(likeCount);
        dest.writeInt(petCount);
        dest.writeLong(regDate);
        // The boolean is stored as one byte and read back as true for any non-zero byte.
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeTypedArray(mediaData, flags);
        dest.writeString(publicType);
        dest.writeString(regUid);
    }

    public HelloPetFriend getFriendInfo() {
        return friendInfo;
    }

    public int getPetCount() {
        return petCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public long getRegDate() {
        return regDate;
    }

    public boolean isLiked() {
        return liked;
    }

    public ArticleMediaData[] getMediaData() {
        return mediaData;
    }

    public String getPublicType() {
        return publicType;
    }

    /**
     * Returns HTML when the text is cut, so the caller must render it as HTML. Say width fits 20
     * characters per line and the text has 150: after five lines start is 100, and the result is
     * the first 90 characters, "...", and the gray "more" label. If the text ends within five
     * lines, or the fifth line has 10 characters or fewer, the full text comes back.
     */
    public String getShortText(TextView tvText, float width)
    {
        if (TextUtil.isEmpty(text)) return text;
        int maxLine = 5;
        Paint txtPaint = tvText.getPaint();
        Context ctx = tvText.getContext();
        String subText = "";
        int start = 0;
        int len = text.length();
        for (int i = 0; i < maxLine; i++) {
            // breakText measures forward from start and returns how many characters fit in width,
            // which is one rendered line here.
            int nChars = txtPaint.breakText(text, start, len, true, width, null);
            subText = text.substring(start, start + nChars);
            start += nChars;
            if (start >= len) return text;
        }
        if (subText.length() > 10) {
            String tmpText = text.substring(0, start - 10);
            return tmpText + "... <font color=\"#999999\">" + ctx.getString(R.string.petcafe_ui_more) + "</font>";
        }
        return text;
    }

    public String getRegUid() {
        return regUid;
    }
}
