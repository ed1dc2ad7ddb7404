/*
 * Describes one room: its name, number, default flag, floor color number, alterName and the items
 * placed in it. It is built from server JSON, where items arrive as one comma-separated string, or
 * from a Parcel written by writeToParcel. copyRoomInfo makes an independent copy by marshalling
 * the room to bytes and reading it back.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.FileUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;

import org.json.JSONObject;

/** Room information */
public class UserRoomInfo extends DataTagObject implements Parcelable {
	protected String roomName;			// 방 이름
	protected int roomNo;				// 방 번호
	protected boolean isDefault;		// default 여부
	protected int color;				// 바닥 배경 컬러 번호
	protected RoomItemInfo[] itemInfos;	// 아이템 lst
	protected int alterName;			// 앨터네임

	/** constructor */
	public UserRoomInfo() {
		// Starts with an empty array rather than null, so getItemInfos and hasIteminfo can iterate
		// it at once.
		itemInfos = new RoomItemInfo[0];
	}

	/** constructor (for parse json) */
	public UserRoomInfo(JSONObject obj) {
		roomName = JSONUtil.getJsonString(obj, "roomName");
		roomNo = JSONUtil.getJsonInt(obj, "roomNo", 1);
		color = JSONUtil.getJsonInt(obj, "color", 1);
		// Only the exact string "Y" sets the flag; a missing key, "y" or "N" all give false.
		isDefault = "Y".equals(JSONUtil.getJsonString(obj, "isDefault"));
		alterName = JSONUtil.getJsonInt(obj,  "alterName", 1);
		
		String defStr = JSONUtil.getJsonString(obj, "items");
		// A null or empty string gives no items. For "a,b", two RoomItemInfo objects are built,
		// each given this room's roomNo, which is why roomNo is parsed first.
		if ( defStr == null || defStr.length() == 0 ) itemInfos = new RoomItemInfo[0];
		else {
			String [] defs = defStr.split(",");
			int cnt = defs.length;
			itemInfos = new RoomItemInfo[cnt];
			
			for(int i=0;i<cnt;i++) {
				itemInfos[i] = new RoomItemInfo(roomNo, defs[i]);
			}
		}
	}

	/** constructor (for parcelable) */
	public UserRoomInfo(Parcel p) {
		readFromParcel(p);
	}

	// getter / setter
	public String getRoomName() {
	    // An empty or missing name falls back to the localized default room name.
	    if ( TextUtil.isEmpty(roomName) ) return Constants.getResString(R.string.myroom_ui_def_room_name);
		return roomName;
	}
	public void setAlterName(int name) { this.alterName = name; }
	public void setRoomName(String newName) { roomName = newName; }
	public boolean isDefault() { return isDefault; }
	public void setIsDefault(boolean def) { isDefault = def; }
	public int getRoomNo() { return roomNo; }
	public int getColor() { return color; }
	public RoomItemInfo[] getItemInfos() { return itemInfos; }
	public UserRoomInfo copyRoomInfo() {	// 방 복사
		// The room goes into a Bundle under key "t" and is marshalled to bytes. A fresh Parcel
		// then rebuilds a Bundle, so the result is a new object, not a shared reference.
		Bundle bundle = new Bundle();
		bundle.putParcelable("t", this);
		Parcel p = Parcel.obtain();
		bundle.writeToParcel(p, 0);
		byte[] data = p.marshall();
		
		Bundle returnBundle;
		// The first parcel can be recycled here because marshall has already copied its contents
		// into data.
		p.recycle(); p = Parcel.obtain();
		returnBundle = FileUtil.readBundleFromMemory(UserRoomInfo.class.getClassLoader(), p, data);
		p.recycle();
		
		// The key must match the "t" used when writing the bundle.
		return returnBundle.getParcelable("t");
	}
	public void setItemInfos(RoomItemInfo[] infos) { itemInfos = infos; }

	public boolean hasIteminfo(String id) {
		// Matches by objId in array order; id must not be null, since equals is called on it.
		for(RoomItemInfo info:itemInfos) {
			if ( id.equals(info.getObjId()) ) return true;
		}
		return false;
	}
	
	/** Check alter name */
	public int getAlterName() {
		return alterName;
	}

	// Parcelable implementation
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	    public UserRoomInfo createFromParcel(Parcel p) {
	        return new UserRoomInfo(p);
	    }
	    
	    public UserRoomInfo[] newArray(int size) {
	        return new UserRoomInfo[size];
	    }            
	};
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel out, int flags) {
		// The leading 1 is a version number that readFromParcel reads and discards; the remaining
		// order must match readFromParcel.
		out.writeInt(1);
		out.writeParcelableArray(itemInfos, flags);
		out.writeInt(roomNo);
		out.writeString(roomName);
		out.writeInt(isDefault ? 1 : 0);
		out.writeInt(color);
		out.writeInt(alterName);
	}
	protected void readFromParcel(Parcel in) {
		in.readInt();	// version
		
		Parcelable[] lst = in.readParcelableArray(RoomItemInfo.class.getClassLoader());
		// A null array reads back as an empty one, keeping itemInfos non-null.
		if ( lst != null ) {
			int cnt = lst.length;
			itemInfos = new RoomItemInfo[cnt];
			// Each element is cast, so the parcel must hold only RoomItemInfo objects.
			for(int i=0;i<cnt;i++) itemInfos[i] = (RoomItemInfo)lst[i];
		} else itemInfos = new RoomItemInfo[0];
		
		roomNo = in.readInt();
		roomName = in.readString();
		isDefault = in.readInt() == 1;
		color = in.readInt();
		alterName = in.readInt();
	}
}
