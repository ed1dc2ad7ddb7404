/*
 * Carries one friend who is waiting, built from Intent extras or a JSON object, with the
 * best-friend flag always supplied by the caller. The two sources use different keys: the Intent
 * reads "friendUid" and "petMessage", while JSON reads "memberUid" and "message". It is passed
 * through Parcels in a layout that begins with a version int.
 */
package com.qualavik.mylittlepet.data;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import com.qualavik.mylittlepet.global.Constants;

import org.json.JSONObject;

public class WaitingFriend extends DataTagObject implements Parcelable {
	String memberUid;
	String nickname;
	String imageUrl;
	String petId;
	String petName;
	boolean bestFriend;
	String message;

	public WaitingFriend(Intent intent, boolean bf) {
		memberUid = intent.getStringExtra("friendUid");
		nickname = intent.getStringExtra("nickname");
		imageUrl = intent.getStringExtra("profileImage");
		petId = intent.getStringExtra("petId");
		petName = intent.getStringExtra("petName");
		message = intent.getStringExtra("petMessage");
		bestFriend = bf;
	}

	public WaitingFriend(JSONObject obj, boolean bf) {
		memberUid = JSONUtil.getJsonString(obj, "memberUid");
		nickname = JSONUtil.getJsonString(obj, "nickname");
		imageUrl = JSONUtil.getJsonString(obj, "profileImage");
		petId = JSONUtil.getJsonString(obj, "petId");
		petName = JSONUtil.getJsonString(obj, "petName");
		message = JSONUtil.getJsonString(obj, "message");
		bestFriend = bf;
	}

	/** constructor (for parcelable) */
	public WaitingFriend(Parcel p) {
		readFromParcel(p);
	}

	public boolean isBestFriend() { return bestFriend; }
	public String getMemberUid() { return memberUid; }
	public String getName() {
		// A non-empty nickname wins; otherwise a name is derived from the pet id and pet name
		// without the suffix.
		if ( nickname != null && nickname.length() > 0 ) return nickname;
		return Constants.getPetParentName(petId, petName, false);
	}
	public String getName(boolean useSuffix) {
		// Same rule as getName(), but the caller chooses whether the derived name gets the suffix.
		if ( nickname != null && nickname.length() > 0 ) return nickname;
		return Constants.getPetParentName(petId, petName, useSuffix);
	}
	public String getMessage() { return message; }
	public String getImageUrl() { return imageUrl; }
	
	protected void readFromParcel(Parcel in) {
		// The version is read only to advance past it; the layout below is version 1.
		in.readInt();	// version
		
		memberUid = in.readString();
		nickname = in.readString();
		imageUrl = in.readString();
		petId = in.readString();
		petName = in.readString();
		message = in.readString();
		// Only 1 reads as true, matching how writeToParcel encodes the flag.
		bestFriend = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order must match readFromParcel, which reads these values in the same sequence.
		int version = 1;
		out.writeInt(version);
		
		out.writeString(memberUid);
		out.writeString(nickname);
		out.writeString(imageUrl);
		out.writeString(petId);
		out.writeString(petName);
		out.writeString(message);
		out.writeInt(bestFriend ? 1 : 0);
	}
	
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public WaitingFriend createFromParcel(Parcel p) {
            return new WaitingFriend(p);
        }
        
        public WaitingFriend[] newArray(int size) {
            return new WaitingFriend[size];
        }            
    };
    @Override
    public int describeContents() {
    	return 0;
    }
}
