package com.qualavik.mylittlepet.global;

import android.content.Context;

import app.pattern.EventDispatcher;
import app.util.PrefUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.pet.ItemInfo;

import java.util.ArrayList;

// "우리방" 꾸미기에서 편집할 아이템 목록을 관리하는 Manager
public class EditRoomManager {
	// "저장" 처리시 구매 방식 (비용)
	public enum CostMode {
		Heart,
		Cookie
	};
	
	static EditRoomManager instance;
	public static EditRoomManager getInstance() {
		if (instance == null) {
			instance = new EditRoomManager();
		}
		
		return instance;
	}
	
	EditRoomManager() {}
	
	// 비용 관련
	CostMode	costMode = CostMode.Cookie;
	
	// 편집가능한 아이템 목록..(편집 도중 삭제되지만, 서버에는 반영되지 않음)
	ArrayList<RoomItemInfo>	editingItems = new ArrayList<RoomItemInfo>();
	// 추가된 아이템 목록(내 가방에서 선택)
	ArrayList<RoomItemInfo>	addedItems = new ArrayList<RoomItemInfo>();
	// 삭제된 아이템 목록(가방으로 다시 포함됨)
	ArrayList<RoomItemInfo>	removedItems = new ArrayList<RoomItemInfo>();
	// 위치를 변경한 아이템 목록
	ArrayList<RoomItemInfo>	modifiedItems = new ArrayList<RoomItemInfo>();

	int		roomNo;
	public void startEdit(UserRoomInfo myRoom) {
		clear();
		
		Context context = AppInfo.getInstance().getContext();
		// The mode is persisted by ordinal. Reordering CostMode changes what saved values mean,
		// and an out-of-range value throws here.
		int modeNo = (int)PrefUtil.getConfigLong(context, "CostMode", CostMode.Cookie.ordinal());
		costMode = CostMode.values()[modeNo];
		
		roomNo = myRoom.getRoomNo();
		
		for (RoomItemInfo item:myRoom.getItemInfos()) {
			editingItems.add(item);
		}
	}
	
	public void setCostMode(CostMode costMode) {
		this.costMode = costMode;
		
		// 선택된 구매 방식은 Preference 에 저장
		Context context = AppInfo.getInstance().getContext();
		PrefUtil.setConfigLong(context, "CostMode", costMode.ordinal());
		
		EventDispatcher.getInstance().dispatchEvent(90, costMode);
	}
	
	public CostMode getCostMode() {
		return costMode;
	}
	
	/** 편집 데이터 clear */
	public void clear() {
		editingItems.clear();
		addedItems.clear();
		removedItems.clear();
		modifiedItems.clear();
	}
	
	/** 추가,삭제,변경된 편집 데이터가 있는지 체크 */
	public boolean isModified() {
		return (addedItems.size() > 0 || modifiedItems.size() > 0 || removedItems.size() > 0);
	}
	
	public RoomItemInfo[] getAddedItems() {
		return addedItems.toArray(new RoomItemInfo[0]);
	}

	public RoomItemInfo[] getRemovedItems() {
		return removedItems.toArray(new RoomItemInfo[0]);
	}

	public RoomItemInfo[] getModifiedItems() {
		return modifiedItems.toArray(new RoomItemInfo[0]);
	}
	
	/** 아이템 추가 */
	public void addItem(RoomItemInfo item) {
		addedItems.add(item);
		editingItems.add(item);
		item.setRoomNo(roomNo);
	}
	
	/** 아이템 삭제 */
	public void removeItem(RoomItemInfo item) {
		// Items added in this session just leave addedItems. Items that already existed go to
		// removedItems and drop any pending position change.
		if (addedItems.indexOf(item) == -1) {
			removedItems.add(item);
			modifiedItems.remove(item);
		} else {
			addedItems.remove(item);
		}
		editingItems.remove(item);
		item.setRoomNo(0);
	}
	
	/** 아이템의 위치/방향이 변경된 경우 호출 */
	public void modifyItem(RoomItemInfo item) {
		// 기존 아이템인 경우에만 
		if (addedItems.indexOf(item) == -1) {
			// Remove-then-add keeps at most one entry per item, moved to the end.
			modifiedItems.remove(item);
			modifiedItems.add(item);
		}
	}
	
	// 내 가방에 있는 아이템수
	public int getMyItemCount(String itemId) {
		MyItemInfo myItems[] = MyProfile.getItems().getMyItemInfos();
		
		int ct = 0;
		for (MyItemInfo myItem:myItems) {
			if (myItem.getItemId().equals(itemId)) {
				ct++;
			}
		}
		
		return ct;
	}

	// 편집중인 다른 방에서 먼저 추가한 경우에 대한 처리
	public int getEditingItemCount(String itemId) {
		// 편집중인 아이템수
		int ct = 0;
		for (RoomItemInfo item:editingItems) {
			if (!itemId.equals(item.getItemId()))	continue;
			ct++;
		}
		
		// 방 목록에 있는 아이템수 합산
		ct += MyProfile.getRooms().getMyItemCount(itemId, roomNo);
		return ct;
	}
	
	// 현재 방에 넣을 수 있는 아이템 uid 가 남아 있나?
	public String getAvailableItemUid(String itemId) {
		// Candidates start as every bag uid for this itemId. Uids already used in the editing list
		// and uids held by other rooms are removed, and the first left over is returned, or null
		// if none remain.
		ArrayList<String> usedItemUids = new ArrayList<String>();
		MyItemInfo myItems[] = MyProfile.getItems().getMyItemInfos();
		for (MyItemInfo myItem:myItems) {
			if (myItem.getItemId().equals(itemId)) {
				usedItemUids.add(myItem.getObjId());
			}
		}
		
		for (RoomItemInfo item:editingItems) {
			String objId = item.getObjId();
			if (!itemId.equals(item.getItemId()) || objId == null) {
				continue;
			}
			
			usedItemUids.remove(objId);
		}
		
		// 다른 방에서 사용으로 걸려 있는 아이템 uid 는 제외
		for (String objId:usedItemUids.toArray(new String[0])) {
			if (MyProfile.getRooms().isInUseRoomItem(objId, roomNo)) {
				usedItemUids.remove(objId);
			}
		}			
		
		if (usedItemUids.isEmpty()) {
			return null;
		}
		
		return usedItemUids.get(0);
	}
	
	// 추가된 아이템에 대한 유효성 검사 (현재 방에 이미 있는 uid 는 변경된 리스트로 처리)
	public void checkAddedItems() {
		ArrayList<RoomItemInfo> invalidItems = new ArrayList<RoomItemInfo>();
		for (RoomItemInfo item:addedItems) {
			if (item.getObjId() != null)	continue;;
			String newObjId = getAvailableItemUid(item.getItemId());
			item.setObjId(newObjId);
			
			// 현재 방에 이미 있는 아이템이면 변경 목록으로 이동
			if (newObjId != null && MyProfile.getRooms().findMyRoomByNo(roomNo).hasIteminfo(newObjId)) {
				invalidItems.add(item);
			}
		}
		
		// Moved in a second pass so addedItems is not changed while the loop above iterates it. A
		// uid already in this room becomes a position change, and any pending removal of it is
		// cancelled.
		for (RoomItemInfo item:invalidItems) {
			addedItems.remove(item);
			modifiedItems.add(item);
			cancelRemovedItem(item);
		}
	}

	// 삭제 아이템 목록에서 동일한 아이템 uid 를 제거
	void cancelRemovedItem(RoomItemInfo invalidItem) {
		// 삭제 아이템 목록에서 동일한 아이템 uid 가 있는지 체크
		for (RoomItemInfo item:removedItems) {
			// Only the first matching uid is removed. Returning right after the removal keeps the
			// for-each loop from throwing.
			if (invalidItem.getObjId().equals(item.getObjId())) {
				removedItems.remove(item);
				return;
			}
		}
	}
	
	// 편집중인 아이템에 필요한 비용 계산 => 실제 비용이 상이할 수 있으므로 부정확
	public int getNeededCost() {
		int totalCost = 0;
				
		for (RoomItemInfo info:editingItems) {
			String itemId = info.getItemId();
			
			// 아이템 uid 가 없는(새로 구매할) 아이템만 비용 계산
			if (TextUtil.isEmpty(info.getObjId())) {
				RawDataItem itemData = RawData.getInstance().findItemData(itemId);
				
				if (costMode == CostMode.Cookie) {
					totalCost += itemData.getCookieCost();
				} else {
					totalCost += itemData.getHeartCost();
				}
			}
		}
		
		return totalCost;
	}		
	
	public String getAddedItemsString(ArrayList<RoomItemInfo> editingList) {
		if (addedItems.size() == 0) {
			return null;
		}
		
		StringBuffer itemStr = new StringBuffer();
		for (RoomItemInfo item:addedItems) {
			if (itemStr.length() > 0) {
				itemStr.append(',');
			}
			
			item.writeToStringBuffer(itemStr, false, editingList);
		}
		
		return itemStr.toString();
	}
	
	// 삭제 목록에 카테고리 아이템이 있으면 false, 단 추가 목록에 있으면 true
	public boolean hasItemCategory(ItemInfo.ItemCategory category) {
		// 삭제 아이템 중에 카테고리가 없으면 true
		boolean result = true;
		// An addition in the category outweighs a removal. Removing one and adding one of the same
		// category gives true.
		for (RoomItemInfo info:removedItems) {
			if (category == ItemInfo.getItemCategoryFromUid(info.getItemId())) {
				result = false;
				break;
			}
		}
		
		for (RoomItemInfo info:addedItems) {
			if (category == ItemInfo.getItemCategoryFromUid(info.getItemId())) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public String getModifiedItemsString(ArrayList<RoomItemInfo> editingList) {
		if (modifiedItems.size() == 0) {
			return null;
		}
		
		StringBuffer itemStr = new StringBuffer();
		for (RoomItemInfo item:modifiedItems) {
			if (itemStr.length() > 0) {
				itemStr.append(',');
			}
			
			item.writeToStringBuffer(itemStr, false, editingList);
		}
		
		return itemStr.toString();		
	}
	
	public String getRemovedItemsString() {
		if (removedItems.size() == 0) {
			return null;
		}
		
		StringBuffer removedStr = new StringBuffer();
		for (RoomItemInfo item:removedItems) {
			if (removedStr.length() > 0) {
				removedStr.append(',');
			}
			
			item.writeToStringBuffer(removedStr, true, null);
		}
		
		return removedStr.toString();		
	}
}
