/*
 * Adapts an array of background item records to list cells that show a preview, the owned and
 * added counts, and a price. getView fully binds a cell that is not attached to a parent: it sets
 * placeholder dashes and starts an ItemControl loading the item's preview. When the preview is
 * ready, or an attached cell comes back through getView, refreshItemCounts reads the counts and
 * cost mode from EditRoomManager and fills the texts. Clicking a cell dispatches event 47 with its
 * record through EventDispatcher.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.global.EditRoomManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;

/***
 * 배경 아이템 목록의 아이템 어댑터
 */
public class BGItemAdapter extends ArrayAdapter<RawDataItem> implements View.OnClickListener, ObjControlBase.OnObjResourceReadyEvent {
    public BGItemAdapter(Context context, RawDataItem[] resources) {
        super(context, 0, resources);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused when given; otherwise the cell is inflated without a parent.
        if ( convertView == null ) {
            convertView = ControlUtil.safeInflate(getContext(), R.layout.page_item_list_item, null);
        }

        // 이미 부모에 붙어 있는 뷰라면 수량만 갱신하고, 아니면 새로 바인딩한다
        if ( convertView.getParent() != null ) {
            ItemControl itemCtl = (ItemControl) convertView.findViewById(R.id.item_control);
            refreshItemCounts(itemCtl);
        }
        else {
            RawDataItem item = getItem(position);
            bindItemView(convertView, item);
        }
        return convertView;
    }

    /**
     * 아이템을 바인딩한다
     * @param item 아이템 리스트 레이아웃
     * @param rawItem 아이템 데이타
     */
    void bindItemView(View item, RawDataItem rawItem) {
        // A null record keeps the cell's space but hides its contents.
        item.setVisibility((rawItem==null) ? View.INVISIBLE : View.VISIBLE);
        if ( rawItem == null )
            return;

        // 수량/증가량/비용을 표시한다
        TextView tv = (TextView) item.findViewById(R.id.tv_item_has);
        tv.setText("-");
        tv = (TextView) item.findViewById(R.id.tv_item_added);
        tv.setText("-");

        boolean useHeart = EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart;
        tv = (TextView) item.findViewById(useHeart ? R.id.tv_item_heart_price : R.id.tv_item_cookie_price);
        tv.setText("-");

        // 이미지 컨트롤의 중앙좌표를 아이템뷰의 중앙으로 한다
        int parentWidth = (int) (DisplayUtil.getDisplayWidth(false) / 5.5f) - DisplayUtil.PixelFromDP(5);
        int parentHeight = DisplayUtil.PixelFromDP(50);
        Point pos = new Point(parentWidth/2, parentHeight/2);

        ItemControl itemCtl = (ItemControl) item.findViewById(R.id.item_control);
        // The control is destroyed and reconfigured for this record. The listener is set before
        // setResInfo, so the load result reaches onObjResourceReady.
        itemCtl.destroy();
        itemCtl.setTouchable(false);
        itemCtl.setCanMove(false);
        itemCtl.setIsPreview(true);
        itemCtl.setIgnorePositionOffset(true);
        itemCtl.setObjResourceEvent(this);
        itemCtl.moveObjPosition(pos, false);
        itemCtl.setNeedCache(false);
        itemCtl.setResetEvent("preview");
        itemCtl.setResInfo("item", rawItem.getObjId());

        // refreshItemCounts and onClick both read the record back from this tag.
        item.setTag(rawItem);
        item.setOnClickListener(this);
    }

    /**
     * 리소스 로딩이 완료되면 수량을 갱신한다
     */
    @Override
    public void onObjResourceReady(ObjControlBase ctl) {
        refreshItemCounts((ItemControl) ctl);
    }

    /**
     * 수량/증가량/비용을 표시한다.
     */
    void refreshItemCounts(ItemControl itemCtl) {
        // Climbs three parents from the control to the cell root, so this depends on the view
        // nesting in page_item_list_item.
        View item = (View) itemCtl.getParent().getParent().getParent();
        RawDataItem rawItem = (RawDataItem) item.getTag();
        if ( rawItem == null )
            return;

        String objId = rawItem.getObjId();

        int itemCount = EditRoomManager.getInstance().getMyItemCount(objId);
        int editingCount = EditRoomManager.getInstance().getEditingItemCount(objId);

        // Owning 2 and placing 5 shows 2/2 with 3 added. Placing 1 of 2 owned shows 1/2 with 0
        // added.
        int added = editingCount - itemCount;
        if ( added < 0 ) added = 0;

        int has = editingCount > itemCount ? itemCount : editingCount;

        TextView tv = (TextView) item.findViewById(R.id.tv_item_has);
        tv.setText(String.format("%d/%d", has, itemCount));

        tv = (TextView) item.findViewById(R.id.tv_item_added);
        tv.setText("" + added);

        // Only the price view for the current cost mode stays visible.
        boolean useHeart = EditRoomManager.getInstance().getCostMode() == EditRoomManager.CostMode.Heart;
        int price = 0;
        if ( useHeart ) {
            ((TextView) item.findViewById(R.id.tv_item_cookie_price)).setVisibility(View.GONE);
            tv = (TextView) item.findViewById(R.id.tv_item_heart_price);
            tv.setVisibility(View.VISIBLE);
            price = rawItem.getHeartCost();
        }
        else {
            ((TextView) item.findViewById(R.id.tv_item_heart_price)).setVisibility(View.GONE);
            tv = (TextView) item.findViewById(R.id.tv_item_cookie_price);
            tv.setVisibility(View.VISIBLE);

            price = rawItem.getCookieCost();
        }
        // Theme "00" items show a dash instead of a price.
        if ( "00".equals(rawItem.getTheme()) ) {
            tv.setText("-");
        }
        else {
            tv.setText(TextUtil.getCommaNumber(price));
        }

    }

    /**
     * 아이템뷰를 클릭하면 선택한 아이템 이벤트를 보낸다
     * @param v 클릭한 뷰
     */
    @Override
    public void onClick(View v) {
        RawDataItem item = (RawDataItem) v.getTag();
        EventDispatcher.getInstance().dispatchEvent(47, item);
    }

    @Override
    public void onObjResourceFailed(ObjControlBase ctl) {

    }
}
