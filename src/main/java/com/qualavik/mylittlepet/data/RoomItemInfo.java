/*
 * Describes one item placed in a room: its item id, position, facing, draw order and optional
 * extra data, with a category derived from the item id. It is built from a slash-separated record,
 * from explicit values, from a Parcel, or as a copy, and writes itself back to the record form
 * through writeToStringBuffer. The record order objId/itemId/posX/posY/direction/zOrder/itemData
 * is shared by the parsing constructor and writeToStringBuffer. The Parcel form carries a format
 * version so parcels without itemData can still be read.
 */
package com.qualavik.mylittlepet.data;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Data class for objects in my room
 */
public class RoomItemInfo extends IdObject
{
    protected int roomNo;           // room number
    protected String itemId;
    protected float posX;
    protected float posY;
    protected int zOrder;
    ObjControlBase.PetDirection direction;
    protected String itemData;

    /**
     * Derived from itemId by the parsing and explicit constructors and by readFromParcel; it is
     * never parcelled or written to a record.
     */
    ItemInfo.ItemCategory category = null;

    @Override protected String getIdName() { return "itemUid"; }

    /**
     * Constructor
     * @param roomNo room number
     * @param param all parameters
     */
    public RoomItemInfo(int roomNo, String param)
    {
        this.roomNo = roomNo;
        // The -1 limit keeps trailing empty fields, so a record ending in "/" still has an empty
        // seventh entry instead of too few entries.
        String[] arItemInfo = param.split("\\/", -1);
        objId = arItemInfo[0];
        itemId = arItemInfo[1];
        category = ItemInfo.getItemCategoryFromUid(itemId);
        // If any of fields 2 to 6 is missing or unparsable, every positional value is reset to its
        // default, even ones already parsed; objId, itemId and category stay set. A missing field
        // 1 throws out of the constructor.
        try {
            posX = Float.valueOf(arItemInfo[2]);
            posY = Float.valueOf(arItemInfo[3]);
            direction = ObjControlBase.PetDirection.values()[Integer.valueOf(arItemInfo[4])];
            zOrder = Integer.valueOf(arItemInfo[5]);
            itemData = arItemInfo[6];
            // Empty or single-space data means none; writeToStringBuffer writes a space for null,
            // so the round trip keeps it null. Other data is URL-decoded as UTF-8.
            if (itemData != null && (itemData.length() == 0 || itemData.equals(" ")))
                itemData = null;
            else
                itemData = URLDecoder.decode(itemData, "utf-8");
        } catch (Throwable e) {
            posX = posY = 0;
            direction = ObjControlBase.PetDirection.Left;
            zOrder = 0;
            itemData = null;
        }
    }

    public RoomItemInfo(int roomNo, String itemUid, float posX, float posY, int z)
    {
        // A null objId is written as "0" by writeToStringBuffer; itemData stays null.
        this.objId = null;
        this.roomNo = roomNo;
        this.itemId = itemUid;
        this.category = ItemInfo.getItemCategoryFromUid(itemUid);
        this.posX = posX;
        this.posY = posY;
        this.direction = ObjControlBase.PetDirection.Left;
        this.zOrder = z;
    }

    /**
     * Constructor: copy object
     * @param item
     */
    public RoomItemInfo(RoomItemInfo item)
    {
        super();
        // parcel to new object
        Parcel readOutParcel = Parcel.obtain();
        item.writeToParcel(readOutParcel, 0);
        byte[] parcelBytes = readOutParcel.marshall();
        readOutParcel.recycle();

        Parcel readInParcel = Parcel.obtain();
        readInParcel.unmarshall(parcelBytes, 0, parcelBytes.length);
        // unmarshall leaves the position at the end of the data, so it is rewound before reading.
        readInParcel.setDataPosition(0);
        readFromParcel(readInParcel);
        readInParcel.recycle();
    }

    public String getItemId() { return itemId; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public void setPosXY(float posX, float posY) { this.posX = posX; this.posY = posY; }
    public int getZOrder() { return zOrder; }
    public ObjControlBase.PetDirection getDirection() { return direction; }

    public String getItemData() { return itemData; }
    public void setItemData(String itemData) { this.itemData = itemData; }

    public void setDirection(ObjControlBase.PetDirection dir) { direction = dir; }
    public void setObjId(String objId) { this.objId = objId; }

    public boolean isWallpaper() { return category == ItemInfo.ItemCategory.Wallpaper; }
    public boolean isFloor() { return category == ItemInfo.ItemCategory.Floor; }

    public void setRoomNo(int roomNo) { this.roomNo = roomNo; }
    public int getRoomNo() { return roomNo; }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RoomItemInfo createFromParcel(Parcel in) {
            return new RoomItemInfo(in);
        }

        public RoomItemInfo[] newArray(int size) {
            return new RoomItemInfo[size];
        }
    };

    public RoomItemInfo(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Version 1 parcels carry no itemData, so the field then keeps its prior value.
        int version = parcel.readInt();
        itemId = parcel.readString();
        posX = parcel.readFloat();
        posY = parcel.readFloat();
        // The stored int indexes PetDirection.values(); writeToParcel writes 0 for Left and 1 for
        // any other direction.
        direction = ObjControlBase.PetDirection.values()[parcel.readInt()];
        zOrder = parcel.readInt();
        category = ItemInfo.getItemCategoryFromUid(itemId);
        roomNo = parcel.readInt();
        // parcel version 2 : support itemData
        if (version > 1)
            itemData = parcel.readString();
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        // Raising this version needs a matching branch in readFromParcel, and the field order here
        // must equal the read order there.
        parcel.writeInt(2); // version 2
        parcel.writeString(itemId);
        parcel.writeFloat(posX);
        parcel.writeFloat(posY);
        parcel.writeInt(direction == ObjControlBase.PetDirection.Left ? 0 : 1);
        parcel.writeInt(zOrder);
        parcel.writeInt(roomNo);
        // parcel version 2 : support itemData
        parcel.writeString(itemData);
    }

    public void setPosition(PointF newPos, ObjControlBase.PetDirection dir)
    {
        posX = newPos.x;
        posY = newPos.y;
        direction = dir;
    }

    public void setZOrder(int newZOrder)
    {
        zOrder = newZOrder;
    }

    /**
     * write RoomItemInfo to StringBuffer
     * @param out StringBuffer
     * @param noParam only write item id
     * @param imageItems collects items whose data is a local file
     */
    public void writeToStringBuffer(StringBuffer out, boolean noParam, ArrayList<RoomItemInfo> imageItems) {
        if (objId == null)
            out.append("0");
        else
            out.append(objId);
        out.append('/');
        out.append(itemId);
        if (!noParam) {
            out.append('/');
            out.append(posX);
            out.append('/');
            out.append(posY);
            out.append('/');
            out.append(direction == ObjControlBase.PetDirection.Left ? 0 : 1);
            out.append('/');
            out.append(zOrder);
            out.append('/');
            if (itemData == null)
                out.append(" ");
            else if (itemData.startsWith("file:")) {
                imageItems.add(this);
                out.append("img_");
                out.append(imageItems.size());
            } else {
                // Encoding keeps any "/" inside the data from splitting the slash-separated
                // record.
                try {
                    out.append(URLEncoder.encode(itemData, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
