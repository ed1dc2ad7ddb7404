/*
 * Keeps each pet's action IDs, keyed by pet ID, as the profile section "actions". Server JSON
 * either replaces the whole map or merges new action IDs into pets already known, and the base
 * class then writes the map to its bundle file; loadFromBundle reads it back. Each UserPetActions
 * holds its IDs as one comma-separated string, which hasPetAction and getPetActionCount parse on
 * every call.
 */
package com.qualavik.mylittlepet.data.profile;

import android.os.Bundle;

import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.UserPetActions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPActions extends MPDataBase {
	/**
	 * Maps pet ID to that pet's actions; stays null until a bundle or JSON load creates it, so
	 * readers check for null first.
	 */
	HashMap<String, UserPetActions> petActions;
	
	@Override
	protected void saveToBundle(Bundle bundle) {
		// A map cannot go into a Bundle directly, so entries are written under keys PAL_0, PAL_1,
		// and so on, with PAL_Cnt recording how many to read back.
		int cnt = 0;

		for (String key : petActions.keySet() ) {
			UserPetActions ai = petActions.get(key);
			bundle.putParcelable("PAL_" + cnt, ai);
			cnt++;
		}
		bundle.putInt("PAL_Cnt", cnt);
	}

	@Override
	protected void loadFromBundle(Bundle bundle) throws Throwable {
		int cnt = bundle.getInt("PAL_Cnt");
		// A missing PAL_Cnt reads as 0, giving an empty map.
		petActions = new HashMap<String, UserPetActions>();

		for (int i = 0; i < cnt; i++) {
			UserPetActions ai = bundle.getParcelable("PAL_" + i);
			petActions.put(ai.getPetId(), ai);
		}
	}

	@Override
	protected void loadFromJSON(JSONObject json, boolean isAll) {
		JSONArray jaData = JSONUtil.getJsonArray(json, "data");
        if ( jaData == null )
            return;
        int count = jaData.length();

        // Only the exact value "N" selects a merge; any other value, or no flag at all, replaces
        // the whole map.
        boolean dataIsAll = !"N".equals(JSONUtil.getJsonString(json, "isAll"));
        if ( dataIsAll) {
        	petActions = new HashMap<String, UserPetActions>();
            for (int i = 0; i < count; i++) {
                JSONObject joData = JSONUtil.getJsonObject(jaData, i);
                UserPetActions pa = new UserPetActions(joData);
                petActions.put(pa.getPetId(), pa);
            }
        } else {
        	if ( petActions == null )
        		petActions = new HashMap<String, UserPetActions>();

            for (int i = 0; i < count; i++) {
                JSONObject joData = JSONUtil.getJsonObject(jaData, i);
                String petId = JSONUtil.getJsonString(joData, "petId");
                UserPetActions pa = petActions.get(petId);
                // A new pet is stored as sent; for a known pet only the IDs it lacks are appended,
                // e.g. stored "1,3" plus incoming "3,5" gives "1,3,5".
                if ( pa == null )
                	petActions.put(petId, new UserPetActions(joData));
                else {
                    // 동작과 행동 아이템등을 추가
                    String actionIds = JSONUtil.getJsonString(joData, "actionIds");
                    // An empty incoming list clears the pet's actions instead of leaving them as
                    // they were.
                    if (TextUtil.isEmpty(actionIds))
                        pa.setActionIds(null);
                    else {
                        String s[] = actionIds.split(",");
                        ArrayList<String> addList = new ArrayList<String>();
                        // 추가된 필드 정보만 따로 모은다
                        for (String s2 : s) {
                            // Each token must parse as an integer, otherwise NumberFormatException
                            // leaves this method.
                            if (!hasPetAction(petId, Integer.valueOf(s2)))
                                addList.add(s2);
                        }
                        // 추가된(기존에 없는) 데이터가 있으면 기존 항목에 추가
                        if (addList.size() > 0) {
                            StringBuffer sbAddAction = new StringBuffer();
                            String s3 = pa.getActionIds();
                            if (s3 != null) sbAddAction.append(s3);
                            for (String s2 : addList) {
                                if (sbAddAction.length() > 0) sbAddAction.append(',');
                                sbAddAction.append(s2);
                            }
                            pa.setActionIds(sbAddAction.toString());
                        }
                    }
                }
            }
        }
	}


    public boolean hasPetAction(String petId, int actionId) {
        if (petActions == null ) return false;

        UserPetActions pa = petActions.get(petId);
        if ( pa == null ) return false;

        // Wrapping both sides in commas matches whole IDs only: ",11,5," does not contain ",1,".
        String s = "," + pa.getActionIds() + ",";
        return s.indexOf("," + actionId + ",") != -1;
    }

    public int getPetActionCount(String petId) {
        if ( petActions == null ) return 0;
        UserPetActions pa = petActions.get(petId);
        if ( pa == null ) return 0;
        String s = pa.getActionIds();
        if ( s == null || s.length() == 0 )
            return 0;
        // "1,3,5" splits into three entries.
        return s.split(",").length;
    }

    @Override
    public String getSectionKey() {
        return "actions";
    }
}
