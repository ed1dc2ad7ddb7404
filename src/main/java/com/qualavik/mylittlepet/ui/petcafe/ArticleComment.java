/*
 * An article comment, built either from a server JSON object or from a Parcel so it can travel in
 * Intents. Apart from masterGrade, nothing changes it after construction.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.global.Constants;

import org.json.JSONObject;

public class ArticleComment implements Parcelable {
    protected String commentUid;
    protected String comment;
    protected long regDate;
    protected String memberUid;

    protected String nickname;
    protected String profileImage;
    protected int masterGrade;

    public ArticleComment(JSONObject jsonData) {
        this.commentUid = JSONUtil.getJsonString( jsonData, "commentUid" );
        this.comment = JSONUtil.getJsonString( jsonData, "comment" );
        // A missing regDate defaults to 0. The value is multiplied by 1000, so 1500 becomes
        // 1500000.
        this.regDate = JSONUtil.getJsonLong( jsonData, "regDate", 0 ) * 1000L;
        // The author id is read from the regUid key.
        this.memberUid = JSONUtil.getJsonString( jsonData, "regUid" );

        this.nickname = JSONUtil.getJsonString( jsonData, "nickname" );
        // The raw image value is turned into a full URL through Constants.getPhotoUrl.
        this.profileImage = Constants.getPhotoUrl(JSONUtil.getJsonString( jsonData, "profileImage"));
        this.masterGrade = JSONUtil.getJsonInt( jsonData, "masterGrade", 0 );
    }

    /**
     * Leaves every field null or 0.
     */
    public ArticleComment() {
    }

    public void setMasterGrade(int grade) {
        masterGrade = grade;
    }

    public String getCommentUid() {
        return commentUid;
    }

    public String getComment() {
        return comment;
    }

    public long getRegDate() {
        return regDate;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public int getMasterGrade() {
        return masterGrade;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The leading 1 is a format marker that the Parcel constructor reads first. Fields must
        // then be read in exactly the order they are written here.
        dest.writeInt(1);
        dest.writeString(commentUid);
        dest.writeString(comment);
        dest.writeLong(regDate);
        dest.writeString(memberUid);
        dest.writeString(nickname);
        dest.writeString(profileImage);
        dest.writeInt(masterGrade);
    }

    protected ArticleComment(Parcel in) {
        // Read so that the field reads that follow start past the marker and line up.
        int version = in.readInt();
        commentUid = in.readString();
        comment = in.readString();
        regDate = in.readLong();
        memberUid = in.readString();
        nickname = in.readString();
        profileImage = in.readString();
        masterGrade = in.readInt();
    }

    /**
     * Required by Parcelable for Intent extras. newArray only allocates an empty array.
     */
    public static final Creator<ArticleComment> CREATOR = new Creator<ArticleComment>() {
        @Override
        public ArticleComment createFromParcel(Parcel in) {
            return new ArticleComment(in);
        }

        @Override
        public ArticleComment[] newArray(int size) {
            return new ArticleComment[size];
        }
    };
}
