/*
 * Describes a shop item parsed from JSON or restored from a Parcel, adding fields to ObjInfo's
 * common ones. The category is derived from the two-digit prefix of the object id rather than read
 * from data. The optional param string is kept as a Uri so its host and query can be read by the
 * item view.
 */
package com.qualavik.mylittlepet.pet;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONObject;

public class ItemInfo extends ObjInfo {
	public ItemInfo(JSONObject obj) {
		super(obj);
		itemCategory = getItemCategoryFromUid(objId);
		this.extra = JSONUtil.getJsonString(obj, "extra", null);
		String param = JSONUtil.getJsonString(obj, "param", null);
		
		// 빈 extra는 null로 처리
		if (extra != null && extra.length() == 0)
			extra = null;

		if (param != null && param.length() > 0) {
			// 임시로 추가해서 Uri 형태로 파싱함
			this.param = Uri.parse("http://" + param);
		}
	}

	public ItemInfo(Parcel src) {
		super(src);
	}

	static public String getItemCategoryName(ItemCategory cat) {
		switch (cat) {
		default:
		// Any category not listed, including None, gets the same label.
		case None:		return "기타";
		case Wallpaper:	return "벽";
		case Floor:		return "바닥";
		case WallDeco:	return "벽장식";
		case FloorDeco:	return "바닥장식";
		case PetItem:	return "펫용품";
		case Toy:		return "장난감";
		}
	}

	/**
	 * Only the first two digits matter: 1205 gives Floor and 1611 gives Toy, while an id with any
	 * other prefix gives None.
	 */
	static public ItemCategory getItemCategoryFromUid(String uid) {
		if (uid.startsWith("11"))
			return ItemCategory.Wallpaper;
		else if (uid.startsWith("12"))
			return ItemCategory.Floor;
		else if (uid.startsWith("13"))
			return ItemCategory.WallDeco;
		else if (uid.startsWith("14"))
			return ItemCategory.FloorDeco;
		else if (uid.startsWith("15"))
			return ItemCategory.PetItem;
		else if (uid.startsWith("16"))
			return ItemCategory.Toy;
		
		return ItemCategory.None;
	}

	// 장난감의 경우 하위 타입 리턴 (콩, 비눗방울, 파리)
	static public ToyType getToyTypeFromItemId(String uid) {
		// Checks four-digit prefixes within the Toy range; for example, 1612 gives Bubble.
		if (uid.startsWith("1611"))
			return ToyType.Kong;
		else if (uid.startsWith("1612"))
			return ToyType.Bubble;
		else if (uid.startsWith("1613"))
			return ToyType.Fly;
		
		return ToyType.None;
	}

	public enum ItemCategory {
		None,
		Wallpaper,
		Floor,
		WallDeco,		// 벽장식
		FloorDeco,		// 바닥장식
		PetItem,		// 펫용품
		Toy,			// 장난감
	};

	// 장난감 종류
	public enum ToyType {
		None,	
		// 장난감
		Kong,		// 콩
		Bubble,		// 비눗방울
		Fly,		// 파리
	}

	public ItemCategory getItemCategory() {
		return itemCategory;
	}

	ItemCategory itemCategory;
	Uri param;

	public Uri getParam() {
		return param;
	}

	String extra;			// 추가 설정
	
	public String getExtra() {
		return extra;
	}
	
	@Override
	public String targetType() {
		// Returns the ordinal as text, so Floor gives "2"; reordering the enum changes this value.
		return "" + itemCategory.ordinal();
	}
	
	@Override 
	// C : ObjInfo
	protected void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		this.extra = src.readString();
		itemCategory = getItemCategoryFromUid(objId);
		String paramStr = src.readString();
		if (paramStr != null && paramStr.length() > 0) {
			param = Uri.parse(paramStr);
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(extra);
		if (param == null) {
			dest.writeString(null);
		} else {
			dest.writeString(param.toString());
		}
	}

	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
		public ItemInfo createFromParcel(Parcel in) {
			return new ItemInfo(in);
		}

		public ItemInfo[] newArray(int size) {
			return new ItemInfo[size];
		}
	};
}
