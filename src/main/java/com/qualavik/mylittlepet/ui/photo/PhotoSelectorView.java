/*
 * Shows the device's images in a three-column grid and tracks which ones the user picks. When
 * attached to a window it builds the grid and runs LoadAlbumListCommand; on completion an adapter
 * binds each cell, asking ThumbnailManager for its thumbnail and tagging its button with the
 * AlbumItem that onClick reads. A maxCount of 0 means one selection at a time; otherwise up to
 * maxCount items can be picked. Each change is reported to the listener, and detaching cancels
 * loading and drops the listener and adapter.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.pattern.Command;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;

import java.io.File;
import java.util.ArrayList;

public class PhotoSelectorView extends FrameLayout implements View.OnClickListener
{
    public interface OnPhotoSelected {
        void onPhotoSelectChanged(PhotoSelectorView sender);
    }

    /**
     * Static, so the sizes are computed once and shared by all instances.
     */
    static int spacing;
    static int itemHeight;

    ArrayAdapter<AlbumItem> adapter;
    GridView gridView;
    LoadAlbumListCommand loadCommand;
    int maxCount;
    ArrayList<AlbumItem> selectedItems = new ArrayList<>();
    OnPhotoSelected listener;

    public PhotoSelectorView(Context context) {
        super(context);
    }
    public PhotoSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnPhotoSelected listener) {
        this.listener = listener;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    void setupGrid(Context context) {
        if (itemHeight == 0 && !isInEditMode()) {
            spacing = DisplayUtil.PixelFromDP(5.0f);
            // Cell width is the display width minus three gaps, divided by three, then scaled to a
            // 172:226 height. Example: width 1080 and spacing 15 give (1080-45)/3 = 345, then
            // 345*172/226 = 262 px after integer division.
            itemHeight = (DisplayUtil.getDisplayWidth(false) - spacing * 3) / 3 * 172 / 226;
        }

        gridView = new GridView(context);
        gridView.setNumColumns(3);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);

        LayoutParams lpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpParams.setMargins(spacing, spacing, spacing, spacing);
        addView(gridView, lpParams);
    }
    void releaseViews() {
        cancelLoading();
        listener = null;
        gridView.setAdapter(null);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped in the layout editor preview, so no display sizes are read and no content query
        // runs there.
        if (isInEditMode()) return;
        
        setupGrid(getContext());
        
        loadAlbum();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        releaseViews();
        listener = null;
    }

    void cancelLoading() {
        if (loadCommand != null) {
            loadCommand.cancel();
            loadCommand = null;
        }
    }
    
    void loadAlbum() {
        cancelLoading();

        loadCommand = new LoadAlbumListCommand(AppInfo.getInstance().getContext().getContentResolver());
        loadCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                showAlbumItems(loadCommand.getResult());
            }
        });
        loadCommand.execute();
    }
    void showAlbumItems(ArrayList<AlbumItem> items) {
        // Resource id 0 is passed because getView inflates view_photo_grid itself.
        adapter = new ArrayAdapter<AlbumItem>(getContext(), 0, items)
        {
            @Override
            @NonNull
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_photo_grid, parent, false);
                }
                bindItemView(convertView, position);
                return convertView;
            }
        };

        gridView.setAdapter(adapter);
    }

    void bindItemView(View itemView, int position) {
        AlbumItem item = adapter.getItem(position);

        LayoutParams imgLp = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
        ImageView ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
        ivImage.setLayoutParams(imgLp);
        // Cleared first so a recycled cell does not show the previous image while the new
        // thumbnail loads.
        ivImage.setImageBitmap(null);
        ThumbnailManager.getInstance().load(item, ivImage);

        ImageButton btn = (ImageButton)itemView.findViewById(R.id.btn_image);
        btn.setTag(item);
        btn.setOnClickListener(this);

        // indexOf compares by reference, since AlbumItem does not override equals, so selection
        // follows the item objects the adapter holds.
        btn.setSelected(selectedItems.indexOf(item) != -1);
    }

    @Override
    public void onClick(View v) {
        AlbumItem item = (AlbumItem) v.getTag();

        // Clicking an unselected item selects it; clicking a selected one deselects it.
        boolean selecting = selectedItems.indexOf(item) == -1;
        if (maxCount == 0) {
            // single selection mode
            v.setSelected(selecting);
            if (!selecting) {
                selectedItems.clear();
            } else {
                // Replacing an earlier choice refreshes the grid so the old cell's button is
                // rebound as unselected.
                if (selectedItems.size() == 0) {
                    selectedItems.add(item);
                } else {
                    selectedItems.clear();
                    selectedItems.add(item);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            // At the limit a new pick is ignored and the listener is not called.
            if (selecting && selectedItems.size() >= maxCount) return;

            v.setSelected(selecting);
            if (selecting) selectedItems.add(item);
            else selectedItems.remove(item);
        }

        if (listener != null) listener.onPhotoSelectChanged(this);
    }

    public int getMaxCount() { return maxCount; }

    public int getSelCount() {
        return selectedItems.size();
    }

    public Uri[] getSelectedPhoto() {
        int size = selectedItems.size();
        Uri uris[] = new Uri[size];
        for (int index = 0; index< size; index++) {
            AlbumItem item = selectedItems.get(index);
            uris[index] = Uri.fromFile(new File(item.imagePath));
        }
        return uris;
    }
}
