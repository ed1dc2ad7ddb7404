/*
 * Represents a friend as shown in social screens: id, nickname, profile image, the friend's pets
 * (which also act as badges), heart total, owned room colors and grade. The JSON constructor
 * accepts alternative key names and two layouts for pets, while the UserPetInfo constructor fills
 * only identity fields and sets neutral defaults. Display helpers derive names, pet lists and
 * badge counts from the pets array. The Parcel form is versioned so a reader can accept data
 * written with fewer fields.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelloPetFriend extends DataTagObject implements Parcelable
{
    String memberUid;
    String nickname;
    String profileImage;
    /** 등록 된 애완동물들의 목록 */
    FriendPet[] pets;

    long    heart;

    /**
     * Comma-separated room colors; defaultRoom is a 1-based position in this list and defaults to
     * 1 from JSON.
     */
    String  rooms;
    int     defaultRoom;

    int     masterGrade;

    public HelloPetFriend(JSONObject obj)
    {
        // Each identity field tries alternative keys in turn and stays null only if none is
        // present.
        memberUid = JSONUtil.getJsonString(obj, "memberUid");
        if (memberUid == null)
            memberUid = JSONUtil.getJsonString(obj, "regUid");
        if (memberUid == null)
            memberUid = JSONUtil.getJsonString(obj, "friendUid");

        nickname = JSONUtil.getJsonString(obj, "nickname");
        if (nickname == null)
            nickname = JSONUtil.getJsonString(obj, "friendName");

        profileImage = JSONUtil.getJsonString(obj, "profileImage");
        if (profileImage == null)
            profileImage = JSONUtil.getJsonString(obj, "imageUrl");

        String petIdCsv = JSONUtil.getJsonString(obj, "petIds");
        String petNameCsv = JSONUtil.getJsonString(obj, "petNames");
        heart = JSONUtil.getJsonInt(obj, "heart", 0);

        // Pets come from the petIds/petNames CSV pair when petIds is non-empty, otherwise from a
        // pets JSON array, otherwise as an empty array; the CSV path pairs ids and names by
        // position and drops extras, so ids "a,b,c" with names "x,y" give two pets.
        if (petIdCsv != null && petIdCsv.length() > 0)
        {
            String[] petIds = petIdCsv.split(",");
            String[] petNames = petNameCsv.split(",");
            int len = Math.min(petIds.length, petNames.length);
            pets = new FriendPet[len];
            for (int i = 0; i < len; i++)
            {
                pets[i] = new FriendPet(petIds[i], petNames[i]);
            }
        }
        else
        {
            JSONArray petArray = JSONUtil.getJsonArray(obj, "pets");
            if (petArray != null)
            {
                int len = petArray.length();
                pets = new FriendPet[len];
                for (int i = 0; i < len; i++)
                {
                    JSONObject petObj = JSONUtil.getJsonObject(petArray, i);
                    pets[i] = new FriendPet(
                            JSONUtil.getJsonString(petObj, "petId"),
                            JSONUtil.getJsonString(petObj, "name"));
                }
            }
            else
            {
                pets = new FriendPet[0];
            }
        }
        rooms = JSONUtil.getJsonString(obj, "rooms");
        defaultRoom = JSONUtil.getJsonInt(obj, "defaultRoom", 1);

        masterGrade = JSONUtil.getJsonInt(obj, "masterGrade", 0);
    }

    public HelloPetFriend(UserPetInfo petInfo)
    {
        // profileImage is set only for a VisitingPetInfo and otherwise stays null; pets is an
        // empty array rather than null so getPetNames and writeToParcel can read its length.
        memberUid = petInfo.getFriendUid();
        nickname = petInfo.getFriendName();
        if (petInfo instanceof  VisitingPetInfo)
        {
            VisitingPetInfo vpet = (VisitingPetInfo) petInfo;
            profileImage = vpet.getImageUrl();
        }
        heart = 0;
        pets = new FriendPet[0];
        rooms = null;
        defaultRoom = 1;
        masterGrade = 0;
    }

    public HelloPetFriend(Parcel source) {
        readFromParcel(source);
    }

    public String getMemberUid() { return memberUid; }

    public String getImageUrl() { return Constants.getPhotoUrl(profileImage); }
    public String getLargetImageUrl() { return Constants.getLargePhotoUrl(profileImage); }


    public FriendPet[] getPets() { return pets; }

    /**
     * With no nickname, the name comes from Constants.getPetParentName using the first pet's id
     * and name, or nulls when there are no pets.
     */
    public String getName()
    {
        if (nickname != null && nickname.length() > 0)
            return nickname;
        else
        {
            String petId = null;
            String petName = null;
            if (pets != null && pets.length > 0)
            {
                petId = pets[0].petId;
                petName = pets[0].petName;
            }
            return Constants.getPetParentName(petId, petName, false);
        }
    }

    public int getBadgeCountWithPetId(String petId) { return getBadgeCountWithPetId(petId, true); }

    /**
     * Counts pets whose id equals petId; any match becomes 5 when the raw pet data has a positive
     * heart count. With checkRelation true, ids 2010 to 2013 then combine counts of others in that
     * group, each looked up with checkRelation false so the recursion stops after one level; for
     * example 2011 with one own pet and two 2012 pets returns 3 when neither raw pet has hearts.
     */
    protected int getBadgeCountWithPetId(String petId, boolean checkRelation)
    {
        if (pets == null) return 0;
        int badgeCount = 0;
        for (FriendPet pet : pets)
        {
            if (petId.equals(pet.getPetId()))
                badgeCount++;
        }

        if (badgeCount > 0)
        {
            RawDataPet rawPet = RawData.getInstance().findPetData(petId);
            if (rawPet != null && rawPet.getHeartCnt() > 0)         // Pet heart badge
                badgeCount = 5;
        }

        if (!checkRelation)
            return badgeCount;

        // Badges of the 2010-2013 group also count their related badges.
        if ("2010".equals(petId))
        {
            badgeCount = getBadgeCountWithPetId("2011", false);
            badgeCount += getBadgeCountWithPetId("2012", false);
            badgeCount += getBadgeCountWithPetId("2013", false);
        }
        else if ("2011".equals(petId))
        {
            badgeCount += getBadgeCountWithPetId("2012", false);
            badgeCount += getBadgeCountWithPetId("2013", false);
        }
        else if ("2012".equals(petId))
        {
            badgeCount += getBadgeCountWithPetId("2011", false);
            badgeCount += getBadgeCountWithPetId("2013", false);
        }
        else if ("2013".equals(petId))
        {
            badgeCount += getBadgeCountWithPetId("2011", false);
            badgeCount += getBadgeCountWithPetId("2012", false);
        }
        return badgeCount;
    }

    /**
     * Walks pets from the end and, for each, counts that id at or before its position; the first
     * pet whose count is at most 5 is returned. If every count exceeds 5, the last pet is
     * returned; an empty array gives null. For example six copies of one id: index 5 counts 6,
     * index 4 counts 5 and is returned.
     */
    public FriendPet getLastBadgeInfo()
    {
        FriendPet badgeInfo = null;
        if (pets == null) return null;

        for (int i = pets.length - 1; i >= 0; i--)
        {
            FriendPet info = pets[i];
            String petId = info.getPetId();
            int count = 1;
            for (int j = i - 1; j >= 0; j--)
            {
                if (petId.equals(pets[j].getPetId()))
                    count++;
            }

            if (count <= 5)
                return info;

            if (badgeInfo == null)
                badgeInfo = info;
        }
        return badgeInfo;
    }

    public int getMasterGrade() { return masterGrade; }

    public int getDefaultRoom() { return defaultRoom; }

    /**
     * False when no rooms are listed; otherwise the decimal text of roomColor is looked up in
     * rooms with TextUtil.containsString.
     */
    public boolean hasRoomColor(int roomColor)
    {
        if (TextUtil.isEmpty(rooms))
            return false;
        else
        {
            return TextUtil.containsString(rooms, roomColor + "", 0);
        }
    }

    /**
     * Splits rooms on commas and compares the entry at 1-based defaultRoom with roomColor; rooms
     * "3,5,7" with defaultRoom 2 picks 5. A defaultRoom beyond the list gives false.
     */
    public boolean isRoomDefault(int roomColor)
    {
        if (TextUtil.isEmpty(rooms))
            return false;
        String[] rooms = this.rooms.split(",");
        if (defaultRoom > rooms.length)
            return false;
        else
        {
            String defaultRoomColor = rooms[defaultRoom - 1];
            return roomColor == Integer.valueOf(defaultRoomColor);
        }
    }

    /**
     * Same choice as getName, but a nickname is wrapped in a colored font tag and the fallback
     * asks getPetParentName for HTML.
     */
    public String getNameHtml()
    {
        if (nickname != null && nickname.length() > 0)
        {
            return String.format("<font color='#ffce55'>%1$s</font>", nickname);
        }
        else
        {
            String petId = null;
            String petName = null;
            if (pets != null && pets.length > 0)
            {
                petId = pets[0].petId;
                petName = pets[0].petName;
            }
            return Constants.getPetParentName(petId, petName, true);
        }
    }

    public String getHeartCountString()
    {
        return Constants.getHeartCountString(heart);
    }

    /**
     * Joins the first two pet names with a comma; with more than two, the string resource formats
     * them with the number left over, so pets A, B, C, D give "A,B" and 2.
     */
    public String getPetNames()
    {
        if (pets.length == 0)
            return "";
        else
        {
            String petNames = null;
            int cnt = pets.length;

            for (int i = 0; i < cnt; i++)
            {
                if (i == 0)
                    petNames = pets[i].getPetName();
                else if (i == 2)
                    break;
                else
                    petNames += ("," + pets[i].getPetName());
            }

            // 동물이 3마리 이상이면 외 n마리 형태로 표시한다.
            if (cnt > 2)
            {
                petNames = String.format(Constants.getResString(R.string.etc_ui_pet_list), petNames, cnt - 2);
            }
            return petNames;
        }
    }

    /**
     * The leading int is the writer's version: fields added in versions 2, 3 and 4 are read only
     * when present, and missing ones keep Java defaults (heart 0, rooms null, defaultRoom 0,
     * masterGrade 0).
     */
    protected void readFromParcel(Parcel in) {
        int ver = in.readInt();
        memberUid = in.readString();
        nickname = in.readString();
        profileImage = in.readString();
        // The array is sized from the count written ahead of writeTypedArray's own data, then
        // filled with FriendPet.CREATOR.
        pets = new FriendPet[in.readInt()];
        in.readTypedArray(pets, FriendPet.CREATOR);
        if (ver >= 2)
        {
            heart = in.readLong();
            if (ver >= 3)
            {
                rooms = in.readString();
                defaultRoom = in.readInt();
                if (ver >= 4)
                {
                    masterGrade = in.readInt();
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always writes version 4; a new field must be appended at the end, with the version
        // raised and a matching guarded read added in readFromParcel.
        dest.writeInt(4);       // ver
        dest.writeString(memberUid);
        dest.writeString(nickname);
        dest.writeString(profileImage);
        dest.writeInt(pets.length);
        dest.writeTypedArray(pets, 0);
        dest.writeLong(heart);
        dest.writeString(rooms);
        dest.writeInt(defaultRoom);

        // ver 4
        dest.writeInt(masterGrade);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public HelloPetFriend createFromParcel(Parcel source) {
            return new HelloPetFriend(source);
        }

        @Override
        public HelloPetFriend[] newArray(int size) {
            return new HelloPetFriend[size];
        }
    };
}
