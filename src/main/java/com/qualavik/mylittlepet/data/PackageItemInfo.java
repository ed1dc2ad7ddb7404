/*
 * Holds one item package offered for sale. It is built from a slash-separated definition string,
 * and its local price is filled in later through setPrice. It can be passed between Android
 * components as a Parcelable, or saved into and rebuilt from a Bundle under a key prefix. The
 * parcel form starts with a version tag, so a parcel without the tag can still be read.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

// Item 패키지 판매용도 데이터
public class PackageItemInfo implements Parcelable {
    String itemId;
    int cookie;
    int spin;
    String petId;
    String orgPrice;        // 원래 가격 문자열
    String price;           // 현지 가격 문자열
    String percent;         // 퍼센트 문자열

    /**
     * Needs at least five slash-separated fields. Fewer fields throw
     * ArrayIndexOutOfBoundsException, and a non-numeric cookie or spin throws
     * NumberFormatException. For example, "pkgA/100/3/pet01/9.99" gives cookie 100, spin 3 and an
     * empty percent, and price stays null until setPrice is called.
     */
    public PackageItemInfo(String str) {
        // itemId/cookie/spin/petId/orgPrice[/percent]
        String[] strs = str.split("/");
        itemId = strs[0];
        cookie = Integer.valueOf(strs[1]);
        spin = Integer.valueOf(strs[2]);
        petId = strs[3];
        orgPrice = strs[4];
        percent = strs.length > 5 ? strs[5] : "";
    }

    public String getItemId() {
        return itemId;
    }
    public int getCookie() {
        return cookie;
    }
    public int getSpin() {
        return spin;
    }
    public String getPetId() {
        return petId;
    }
    public String getPrice() {
        return price;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    public String getOrgPrice() {
        return orgPrice;
    }

    public String getPercent() {
        return percent;
    }

    /**
     * Reads the layout written by writeToParcel. A first string starting with "v" is a version
     * tag, and the item id follows it. Any other first string is taken as the item id of the
     * untagged layout, which has no percent field, so percent stays null.
     */
    protected PackageItemInfo(Parcel in) {
        int version = 0;
        String str = in.readString();
        if ( str.startsWith("v") ) {
            // "v1" yields version 1; a non-numeric suffix throws NumberFormatException.
            version = Integer.valueOf(str.substring(1));
            itemId = in.readString();
        } else {
            itemId = str;
        }
        cookie = in.readInt();
        spin = in.readInt();
        petId = in.readString();
        orgPrice = in.readString();
        price = in.readString();
        if ( version >= 1 ) {
            percent = in.readString();
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; the leading tag
        // tells the reader that percent follows price.
        dest.writeString("v1");
        dest.writeString(itemId);
        dest.writeInt(cookie);
        dest.writeInt(spin);
        dest.writeString(petId);
        dest.writeString(orgPrice);
        dest.writeString(price);
        dest.writeString(percent);
    }

    public static final Creator<PackageItemInfo> CREATOR = new Creator<PackageItemInfo>() {
        @Override
        public PackageItemInfo createFromParcel(Parcel in) {
            return new PackageItemInfo(in);
        }

        @Override
        public PackageItemInfo[] newArray(int size) {
            return new PackageItemInfo[size];
        }
    };

    /**
     * Keys are the prefix plus the field name, so several packages can share one Bundle under
     * different prefixes; the Bundle constructor reads the same keys back.
     */
    public void saveInstanceState(Bundle b, String prefix) {
        b.putString(prefix + "itemId", itemId);
        b.putInt(prefix + "cookie", cookie);
        b.putInt(prefix + "spin", spin);
        b.putString(prefix + "petId", petId);
        b.putString(prefix + "orgPrice", orgPrice);
        b.putString(prefix + "price", price);
        b.putString(prefix + "percent", percent);
    }

    public PackageItemInfo(Bundle b, String prefix) {
        itemId = b.getString(prefix + "itemId");
        cookie = b.getInt(prefix + "cookie");
        spin = b.getInt(prefix + "spin");
        petId = b.getString(prefix + "petId");
        orgPrice = b.getString(prefix + "orgPrice");
        price = b.getString(prefix + "price");
        percent = b.getString(prefix + "percent");
    }
}
