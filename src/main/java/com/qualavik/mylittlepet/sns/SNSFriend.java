/*
 * Profile of a social-network friend or of the signed-in user. It is built from Google or Facebook
 * JSON, a FirebaseUser, a Parcel or a Bundle, and updateInfo later adds member uid, name and pet
 * lists from server JSON. Pet ids and names are comma-separated strings: getPetNames can shorten
 * them, and getName falls back to a parent name taken from the first pet. getUid turns the object
 * id into a SHA-1 hex string. Arrays of friends are saved to and restored from a Bundle under
 * prefixed keys plus a count.
 */
package com.qualavik.mylittlepet.sns;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.UserInfoBase;
import com.qualavik.mylittlepet.global.Constants;
import com.google.firebase.auth.FirebaseUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class SNSFriend extends UserInfoBase {
    String profileUrl;
    String memberUid;
    String petIds;
    String petNames;

    public SNSFriend(JSONObject json, SNSAccountActivity.SNSAccountType accountType) {
        super(json);
        switch (accountType) {
            case Google :
                profileUrl = JSONUtil.getJsonString(json, "profileUrl");
                break;
            case Facebook :
                // The Facebook picture URL sits at picture.data.url, matching the picture field
                // requested in the Graph call.
                JSONObject pictureObject = JSONUtil.getJsonObject(json, "picture");
                JSONObject pictureDataObject = JSONUtil.getJsonObject(pictureObject, "data");
                profileUrl = JSONUtil.getJsonString(pictureDataObject, "url");
                break;
        }
    }

    public SNSFriend(FirebaseUser firebaseUser) {
        // The email becomes the object id, so getUid hashes the email and saveInstanceState stores
        // it under "_email".
        objId = firebaseUser.getEmail();
        name = firebaseUser.getDisplayName();
        Uri photoUrl = firebaseUser.getPhotoUrl();
        profileUrl = (photoUrl != null) ? photoUrl.toString() : null;
    }

    public String getProfileUrl() { return profileUrl; }
    /**
     * Empty ids give null. Otherwise the id bytes, in the platform default charset, are SHA-1
     * hashed into 40 lowercase hex characters, two per byte. If SHA-1 is unavailable the result is
     * "".
     */
    public String getUid() {
        String uid = getObjId();
        if (TextUtil.isEmpty(uid)) return null;

        String sha1 = "";
        try {
            byte[] data = uid.getBytes();

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash = md.digest(data);
            for (byte b : sha1hash) {
                sha1 += String.format("%02x", b);
            }
            return sha1;
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    public void updateInfo(JSONObject json) {
        memberUid = JSONUtil.getJsonString(json, "memberUid");
        String memberName = JSONUtil.getJsonString(json, "name");
        // The server name replaces the current name only when it is non-empty.
        if (memberName != null && memberName.length() > 0) name = memberName;
        petIds = JSONUtil.getJsonString(json, "petIds");
        petNames = JSONUtil.getJsonString(json, "petNames");
    }

    public String getMemberUid() {
        return memberUid;
    }

    /**
     * Short form keeps at most three names and appends the rest as a count: "A,B,C,D,E" gives
     * "A,B,C 외 2마리", "A,B" gives "A,B", and an empty list gives "".
     */
    public String getPetNames(boolean shortName) {
        if (shortName) {
            if (TextUtil.isEmpty(petNames)) return "";
            String result = null;
            String[] names = petNames.split(",");
            int maxCount = 3;
            int namesCount = names.length;
            for (int ix = 0; ix < namesCount; ix ++) {
                if (ix == 0) {
                    result = names[ix];
                } else if (ix == maxCount) {
                    break;
                } else {
                    result += "," + names[ix];
                }
            }
            if (names.length > maxCount) {
                result += " 외 " + (names.length - maxCount) + "마리";
            }
            return result;
        } else {
            return petNames;
        }
    }
    public String getPetIds() {
        return petIds;
    }
    public boolean hasPet(String petId) {
        if (petIds == null) return false;
        return TextUtil.containsString(petIds, petId, 0);
    }

    public String getName() {
        if (!TextUtil.isEmpty(name)) return name;

        // Only the first entry of each list is used, or null when that list is empty.
        String zeroPetId = (petIds != null && petIds.length() > 0) ? petIds.split(",")[0] : null;
        String zeroPetName = (petNames != null && petNames.length() > 0) ? petNames.split(",")[0] : null;
        return Constants.getPetParentName(zeroPetId, zeroPetName, false);
    }

    @Override
    protected String getIdName() { return "id"; }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        // Read order must match writeToParcel: profile URL, member uid, pet ids, pet names.
        profileUrl = in.readString();
        memberUid = in.readString();
        petIds = in.readString();
        petNames = in.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(profileUrl);
        dest.writeString(memberUid);
        dest.writeString(petIds);
        dest.writeString(petNames);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SNSFriend createFromParcel(Parcel in) {
            return new SNSFriend(in);
        }

        @Override
        public SNSFriend[] newArray(int size) {
            return new SNSFriend[size];
        }
    };

    public SNSFriend(Parcel in) {
        super(in);
    }

    public static void saveInstanceState(Bundle bundle, SNSFriend[] friends, String prefix) {
        // A null array writes nothing, not even the count; restoreInstanceStates then reads count
        // 0 and returns an empty array.
        if (friends == null) return;

        int count = friends.length;
        bundle.putInt(prefix + "_count", count);
        for (int ix = 0; ix < count; ix ++) {
            // Each friend's keys get the prefix plus its index, for example "friends_2_name" for
            // the third friend under prefix "friends".
            friends[ix].saveInstanceState(bundle, prefix + "_" + ix);
        }
    }
    public void saveInstanceState(Bundle bundle, String prefix) {
        bundle.putString(prefix + "_email", getObjId());
        // getName is saved, so a fallback parent name is restored as the stored name.
        bundle.putString(prefix + "_name", getName());
        bundle.putString(prefix + "_profileUrl", profileUrl);
        bundle.putString(prefix + "_memberUid", memberUid);
        bundle.putString(prefix + "_petIds", petIds);
        bundle.putString(prefix + "_petNames", petNames);
    }

    public SNSFriend(Bundle bundle, String prefix) {
        objId = bundle.getString(prefix + "_email");
        name = bundle.getString(prefix + "_name");
        profileUrl = bundle.getString(prefix + "_profileUrl");
        memberUid = bundle.getString(prefix + "_memberUid");
        petIds = bundle.getString(prefix + "_petIds");
        petNames = bundle.getString(prefix + "_petNames");
    }
    public static SNSFriend restoreInstanceState(Bundle bundle, String prefix) {
        return new SNSFriend(bundle, prefix);
    }
    public static SNSFriend[] restoreInstanceStates(Bundle bundle, String prefix) {
        int count = bundle.getInt(prefix + "_count");
        // A zero or missing count returns an empty array rather than null.
        if (count == 0) return new SNSFriend[0];

        SNSFriend[] friends = new SNSFriend[count];
        for (int ix = 0; ix < count; ix ++) {
            friends[ix] = new SNSFriend(bundle, prefix + "_" + ix);
        }
        return friends;
    }
}
