package com.qualavik.mylittlepet.data.profile;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.Time;

import app.pattern.EventDispatcher;
import app.util.JSONUtil;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.DailyNewsMngr;
import com.qualavik.mylittlepet.global.HeartManager;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NewsCountMngr;
import com.qualavik.mylittlepet.global.RawData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the user's pets in server order. Several lookups rely on index order ("first", "last"), so
 * merges keep existing positions.
 */
public class MPPets extends MPDataBase {

	UserPetInfo[]	myPetInfos;

	@Override
	protected void saveToBundle(Bundle bundle) {
		bundle.putParcelableArray("userPetInfos", myPetInfos);
	}

	@Override
	protected void loadFromBundle(Bundle bundle) throws Throwable {
    	Parcelable[] parcArray = bundle.getParcelableArray("userPetInfos");
        int count = parcArray == null ? 0 : parcArray.length;
        myPetInfos = new UserPetInfo[count];
        for(int i=0; i<count; i++)
        	myPetInfos[i] = (UserPetInfo)parcArray[i];
        
        // May drop repeated objIds and rewrite the saved file while restoring.
        checkDuplicated();
    }
    
	@SuppressWarnings("unchecked")
	@Override
	protected void loadFromJSON(JSONObject jsonObj, boolean update) {
    	JSONArray listJson = JSONUtil.getJsonArray(jsonObj, "data");
    	// With no "data" array the current list is kept unchanged and heart info is not touched.
    	if(listJson == null) return;
    	// A missing "isAll" counts as a full list. Only an explicit "N" means the response carries
    	// changed pets only and must be merged.
    	boolean isAll = !"N".equals(JSONUtil.getJsonString(jsonObj, "isAll"));	// 달라진 것만 받아왔는가?
    	
    	int nCount = listJson.length();
    	if(isAll) {
            myPetInfos = new UserPetInfo[nCount];
            for(int i=0; i<nCount; i++) {
            	myPetInfos[i] = new UserPetInfo(JSONUtil.getJsonObject(listJson, i));
            }
    	} else {
    		ArrayList<UserPetInfo> aryList = new ArrayList<UserPetInfo>();
    		// 기존의 정보를 먼저 등록하고
    		for(UserPetInfo info : myPetInfos)
    			aryList.add(info);
    		
    		// 새로 받은 정보를 합친다.
    		for (int i = 0; i < nCount; i++) {
    			UserPetInfo newInfo = new UserPetInfo(JSONUtil.getJsonObject(listJson, i));
    			int nIndex = findPetIndex(aryList, newInfo.getObjId());
    			if(nIndex == -1)
    				aryList.add(newInfo);
    			else {
    				// Replacing at the same index keeps the pet's position. Pets not seen before
    				// are appended at the end.
    				aryList.remove(nIndex);
    				aryList.add(nIndex, newInfo);
    			}
    		}
    		// ArrayList를 다시 배열로 저장해 준다.
    		myPetInfos = aryList.toArray(new UserPetInfo[0]);
    	}
    	
        // 기존의 펫정보에 하트 정보를 업데이트해 준다.
        HeartManager.getInstance().updatePetHeartInfo(listJson);
    }

	int findPetIndex(ArrayList<UserPetInfo> aryList, String objId) {
		int nCount = aryList.size();
		for(int i=0; i<nCount; i++) {
			UserPetInfo info = aryList.get(i);
			if(objId.equals(info.getObjId())) {
				return i;
			}
		}
		return -1;
	}
	
    public boolean hasHeartPet(String petId) {
    	for(UserPetInfo info : myPetInfos)
    		if(petId.equals(info.getPetId()) && "H".equals(info.getAdopt()))
    			return true;
    	return false;
    }
	
	public UserPetInfo getFriendGiftPet() {
		int nCount = myPetInfos.length;
		for(int i=0; i<nCount; i++) {
			UserPetInfo info = myPetInfos[i];
			if(info.getStatus() == 2 && !TextUtil.isEmpty(info.getFriendUid()))
				return info;
		}
		return null;
	}
	
    // 펫 관련
    public UserPetInfo[] getMyPetInfos() {
    	return myPetInfos;
    }

    public UserPetInfo getFirstHomePetInfo(boolean usePromote) {
    	if(myPetInfos == null) return null;
    	
    	int nCount = myPetInfos.length;
    	for(int i=0; i<nCount; i++) {
    		UserPetInfo info = myPetInfos[i];
    		if(info.getStatus() == 1 && isPetAtHome(info.getObjId()))
    			return info;
    	}
    	// With usePromote only a visible pet that is at home is returned. Without it the first
    	// visible pet is used, then index 0 whatever its status.
    	if(usePromote) return null;
    	
    	for(int i=0; i<nCount; i++) {
    		UserPetInfo info = myPetInfos[i];
    		if(info.getStatus() == 1) {  // 일단 최초로 보여지는 펫을 인덱스 순으로 잡아 놓음
    			return info;
    		}
    	}
    	if(myPetInfos.length > 0)
    		return myPetInfos[0];
    	return null;
    }
    
    /**
     * 집에 있는 펫 중에서 1021 펫을 제외하고 랜덤 위치부터 찾아서 돌려 줌
     */
    public UserPetInfo getInteractiveHomePet() {
    	if(myPetInfos == null) return null;
    	
    	int nCount = myPetInfos.length;
    	// The random offset is only drawn for two or more pets. With none the loop does not run,
    	// so the modulo never divides by zero.
    	int nRandom = nCount < 2 ? 0 : Constants.getRandomInt(nCount);
    	for(int n=0; n<nCount; n++) {
    		int i = (n + nRandom) % nCount;
    		UserPetInfo info = myPetInfos[i];
    		if(info.getStatus() == 1 && MyProfile.getPets().isPetAtHome(info.getObjId())) {
    			if(!"1021".equals(info.getPetId()))
    				return info;
    		}
    	}
    	return null;
    }
    
    public UserPetInfo findMyPetInfoFromPetUid(String petUid) {
        int nCount = myPetInfos.length;
        for(int i=0; i<nCount; i++) {
            UserPetInfo info = myPetInfos[i];
            if(info.getObjId().equals(petUid))
                return info;
        }
        return null;
    }

    /**
     * 현재 펫을 가지고 있는지 여부
     */
    public boolean hasMyPet() {
    	if(myPetInfos == null) return false;
    	if(myPetInfos.length == 0) return false;
    	// Only the first entry is checked.
    	return myPetInfos[0].getStatus() == 1;
    }

    public boolean hasPetId(String petId) {
    	if(myPetInfos == null) return false;
    	for(UserPetInfo info : myPetInfos)
    		if(petId.equals(info.getPetId()))
    			return true;
    	return false;
    }
    
    /**
     * 현재 룸에 있는 펫들을 리턴함
     */
    public UserPetInfo[] getRoomPetInfos(int roomNo) {
        ArrayList<UserPetInfo> aryList = new ArrayList<UserPetInfo>();
        for(UserPetInfo petInfo : myPetInfos) {
            if(petInfo.getRoomNo() == roomNo)
                aryList.add(petInfo);
        }
        return aryList.toArray(new UserPetInfo[0]);
    }

    // 집에 있는 첫 번째 펫에 대한 정보를 받아옴
    public UserPetInfo getMyFirstHomePet() {
    	if(myPetInfos == null) return null;
    	
    	for(UserPetInfo info : myPetInfos) {
    		if(isPetAtHome(info.getObjId())) {
    			return info;
    		}
    	}
    	return null;
    }
    
    //
    // 보여지는 펫만 따로 관리하는 함수들
    //
    public UserPetInfo[] getVisiblePetInfos() {
    	ArrayList<UserPetInfo> aryList = new ArrayList<UserPetInfo>();
    	for(UserPetInfo petInfo : myPetInfos) {
    		if(petInfo.getStatus() == 1)
    			aryList.add(petInfo);
    	}
    	return aryList.toArray(new UserPetInfo[0]);
    }

    /**
     * 보여지는 펫들을 Room에 맞춰서 받아옴
     */
    public UserPetInfo[] getVisiblePetInfos(int roomNo) {
        ArrayList<UserPetInfo> aryList = new ArrayList<UserPetInfo>();
        for(UserPetInfo petInfo : myPetInfos) {
            if(petInfo.getStatus() == 1 && petInfo.getRoomNo() == roomNo)
                aryList.add(petInfo);
        }
        return aryList.toArray(new UserPetInfo[0]);
    }
    
    /**
     * 데일리 메시지 중 한 개를 랜덤으로 돌려 줌
     */
    public String getRandomPetInfo(String category) {
    	JSONArray listJson = DailyNewsMngr.getInstance().getNewsList(category);
    	if(listJson == null) return null;
    	
    	int nCount = listJson.length();
    	if(nCount == 0) return null;
    	int nIndex = nCount == 1 ? 0 : Constants.getRandomInt(nCount);
    	JSONObject newsObj = JSONUtil.getJsonObject(listJson, nIndex);
    	return JSONUtil.getJsonString(newsObj, "text");
    }
    
    public String getRandomAvailablePetInfo(String category) {
    	// 전체 데이터를 가져와서 랜덤 위치부터 차례로 검사함
    	JSONArray listJson = DailyNewsMngr.getInstance().getNewsList(category);
    	if(listJson == null) return null;
    	
    	int nCount = listJson.length();
    	if(nCount == 0) return null;
    	
    	Time now = new Time();
    	now.setToNow();
    	// Zero-padded yyyyMMdd, so plain string comparison orders days correctly. Time.month
    	// starts at 0, so one is added; month 0 becomes "01". This assumes beginDate and endDate
    	// use the same form.
    	String theDay = String.format("%04d%02d%02d", now.year, now.month + 1, now.monthDay);
    	
    	// Starts at a random entry and wraps around, so every entry is tried once and the first
    	// one that passes wins.
    	int nIndex = nCount == 1 ? 0 : Constants.getRandomInt(nCount);
    	for(int i=0; i<nCount; i++) {
    		JSONObject newsObj = JSONUtil.getJsonObject(listJson, (nIndex + i) % nCount);
    		
    		// 날짜가 맞고 표현식이 맞으면 메시지를 리턴
    		String beginDate = JSONUtil.getJsonString(newsObj, "beginDate");
    		// Entries without beginDate skip every date check, including endDate. Only the
    		// expression check applies.
    		if(TextUtil.isEmpty(beginDate)) {
    			String text = JSONUtil.getJsonString(newsObj, "text");
                if(!NewsCountMngr.getInstance().checkNewsExpression(text))
                    continue;

                // 날짜 체크는 필요없음 -> 그냥 메시지 리턴
    			return JSONUtil.getJsonString(newsObj, "text");
    		}

    		if(theDay.compareTo(beginDate) < 0)
    			continue;
    		String endDate = JSONUtil.getJsonString(newsObj, "endDate");
    		// endDate is optional. When it is absent the entry stays valid from beginDate on.
    		if(endDate != null)
    			if(theDay.compareTo(endDate) > 0)
    				continue;

            String text = JSONUtil.getJsonString(newsObj, "text");
            if(!NewsCountMngr.getInstance().checkNewsExpression(text))
                continue;
            
            // 날짜가 체크되었으면 -> 리턴해 줌
            return JSONUtil.getJsonString(newsObj, "text");
    	}
    	return null;
    }
    
    public int getHomePetCount() {
        if(myPetInfos == null) return 0;

        int nCount = 0;
        for(int i=0; i<myPetInfos.length; i++)
            if(myPetInfos[i].getStatus() == 1 && isPetAtHome(myPetInfos[i].getObjId()))
                nCount++;
        return nCount;
    }
    
    /**
     * 이름이 없는 펫 중 가장 마지막 것을 돌려 줌
     */
    public UserPetInfo getUnnamedPetInfo() {
    	// Searches from the end so the most recently listed status-3 pet is returned.
    	for(int i=myPetInfos.length - 1; i>=0; i--) {
    		if(myPetInfos[i].getStatus() == 3)
    			return myPetInfos[i];
    	}
    	return null;
    }

    public boolean isPetAtHome(String petUid) {
    	// The at-home flag is kept per pet uid in preferences and defaults to false, so unknown
    	// uids are never at home.
    	return PrefUtil.getConfigBool(AppInfo.getInstance().getContext(), "mypet." + petUid + ".at_home", false);
    }

    public void setIsPetAtHome(String petUid, boolean atHome) {
    	PrefUtil.setConfigBool(AppInfo.getInstance().getContext(), "mypet." + petUid + ".at_home", atHome);
    	// Event 80 is sent when a pet is put at home and 81 when it is removed.
    	EventDispatcher.getInstance().dispatchEvent(atHome ? 80 : 81, petUid);
    }

    /* 집에 있는 펫이 하나도 없으면 한 마리를 집에 놓아 줌 */
    public void checkNoHomePetsState() {
    	if(myPetInfos == null) return;
    	
    	int nPets = myPetInfos.length;
    	
    	int nAtHomePets = 0;
    	// Counts at-home flags of every pet, regardless of status.
    	for(int i=0; i<nPets; i++) {
    		if(isPetAtHome(myPetInfos[i].getObjId()))
    			nAtHomePets++;
    	}

    	// 집에 있는 펫이 하나도 없으면 가장 인덱스가 빠른 펫을 찾아서 집에 놓아 줌
    	if(nAtHomePets == 0) {
    		// If no pet is visible, nothing is placed at home.
    		for(int i=0; i<nPets; i++)
    			if(myPetInfos[i].getStatus() == 1) {		// 가장 인덱스가 빠른펫을 집에 두고		=> 집에 펫이 하나는 있는 상태를 만들어 줌
    				setIsPetAtHome(myPetInfos[i].getObjId(), true);
    				return;
    			}
    	}
    }

    /**
     * 펫 데이터 중에 중복된 데이터가 있으면 지우고 저장함
     */
    public void checkDuplicated() {
    	if(myPetInfos == null || myPetInfos.length == 0) return;
    	
        HashMap<String, Boolean> petMap = new HashMap<String, Boolean>();       // 맵을 하나 생성하고
        ArrayList<UserPetInfo> aryList = new ArrayList<UserPetInfo>();               // 중복되지 않은 펫을 담을 리스트를 하나 생성해서
        for(UserPetInfo petInfo : myPetInfos) {                                 // 펫 리스트를 도는데
            // Keeps the first occurrence of each objId and preserves order.
            if(!petMap.containsKey(petInfo.getObjId())) {                       // 맵에 이 펫이 있다면 중복되었다는 뜻이니까
                aryList.add(petInfo);                                           // 중복되지 않은 것만 리스트에 등록해 넣고
                petMap.put(petInfo.getObjId(), true);                           // 이녀석이 리스트에 등록되었다는 맵 정보도 넣어 둬서,  다음에도 이 펫이 또 있으면 중복되었다는 체크가 되게 함
            }
        }
        // The file is rewritten only when something was actually dropped.
        if(aryList.size() != myPetInfos.length) {
            myPetInfos = aryList.toArray(new UserPetInfo[0]);
            saveToFile(AppInfo.getInstance().getContext());
        }
    }

    /**
     * 해당 펫의 배지 개수 리턴
     */
    public int getMyBadgeCount(String petId) {
    	return getMyBadgeCount(petId, true);		// 메인 루틴에서의 호출일 경우에는 연관된 펫들의 배지까지 체크되어야 함
    }

    /**
     * A pet with a heart count above zero reports 5 badges whenever it has at least one visible
     * entry. With forMainLoop false, related pets are not added, which keeps the calls below from
     * recursing.
     */
    protected int getMyBadgeCount(String petId, boolean forMainLoop) {
        if(myPetInfos == null) return 0;
        int nCount = 0;
        for(int i=0; i<myPetInfos.length; i++) {
            if(myPetInfos[i].getStatus() == 1 && petId.equals(myPetInfos[i].getPetId()))
                nCount++;
        }

        // 해당 펫이 하트펫일 때
        if(nCount > 0) {
            RawDataPet petData = RawData.getInstance().findPetData(petId);
            if(petData != null && petData.getHeartCnt() > 0)
                nCount = 5;
        }

        // 연관 펫들의 배지 계산은 메인 루틴에서만 해 주도록 함
        if(!forMainLoop) return nCount;

        // 2010~2013 펫은 연관된 펫들의 배지개수를 합쳐서 알려 줌
        if("2010".equals(petId)) {
            // For "2010" its own count is replaced by the sum of the other three, not added to it.
            nCount = getMyBadgeCount("2011", false) + getMyBadgeCount("2012", false) + getMyBadgeCount("2013", false);
        } else if("2011".equals(petId)) {
            nCount += getMyBadgeCount("2012", false) + getMyBadgeCount("2013", false);
        } else if("2012".equals(petId)) {
            nCount += getMyBadgeCount("2011", false) + getMyBadgeCount("2013", false);
        } else if("2013".equals(petId)) {
            nCount += getMyBadgeCount("2011", false);
            nCount += getMyBadgeCount("2012", false);
        }
        return nCount;
    }

    // 배지중에 가장 최근에 받은 것을 돌려 줌
    public UserPetInfo getLastBadgeInfo() {
        if(myPetInfos == null) return null;
        UserPetInfo firstInfo = null;

        int nCount = myPetInfos.length;
        // Walks from the newest entry back. nItems counts this entry plus every earlier entry with
        // the same petId, whatever their status. The first visible entry with 5 or fewer is
        // returned; otherwise the newest visible entry, or null.
        for(int i=nCount-1; i>=0; i--) {
            UserPetInfo petInfo = myPetInfos[i];
            if(petInfo.getStatus() == 1) {
                if(firstInfo == null) firstInfo = petInfo;

                // 해당 펫의 배지 개수를 체크해야 함
                int nItems = 1;
                for(int p=i-1; p>=0; p--) {
                    UserPetInfo checkInfo = myPetInfos[p];
                    if(petInfo.getPetId().equals(checkInfo.getPetId()))
                        nItems++;
                }
                // 해당 펫의 배지가 5개 이하이면 -> 해당 펫의 정보를 넘겨 줌
                if(nItems <= 5)
                    return petInfo;
            }
        }
        return firstInfo;
    }

	@Override
	public String getSectionKey() {
		return "pets";
	}
}
