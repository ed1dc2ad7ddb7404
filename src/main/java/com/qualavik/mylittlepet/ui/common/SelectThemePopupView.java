/*
 * Shows a popup list of themes to pick from, with two fixed entries ahead of the themes from
 * RawData. The constructor builds the themes list once. getContentView binds a ListView to that
 * list by position. A tap on a row sends the chosen ThemeData to the UI command listener given to
 * the constructor, then dismisses the popup.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

import java.util.ArrayList;

public class SelectThemePopupView extends LightPopupView {
    /**
     * Row positions index straight into this list, so its order is the order shown on screen.
     */
    ArrayList<ThemeData> themes = new ArrayList<>();

    public SelectThemePopupView(Context context, LightPopupViewController ownerController, UICommandIntf listener) {
        super(context, ownerController);
        setUiCommandListener(listener);
        // The "-1" and "0" entries always sit at positions 0 and 1, so the k-th theme from RawData
        // appears at position k + 2.
        themes.add(new ThemeData("-1", context.getString(R.string.myroom_ui_theme_my_items)));
        themes.add(new ThemeData("0", context.getString(R.string.myroom_ui_theme_all)));

        for (ThemeData data : RawData.getInstance().getThemes()) {
            themes.add(data);
        }
    }


    @Override
    protected View getContentView() {
        final Context context = getContext();

        View rootView = safeInflate( R.layout.popup_select_theme);
        ListView listView = (ListView)rootView.findViewById(R.id.list_view);
        // The adapter is given no items of its own; getCount and getView are overridden to read
        // themes, so the row count is themes.size().
        listView.setAdapter(new ArrayAdapter<UserPetInfo>(context, 0) {
            @Override
            public int getCount() {
                return themes.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is, and a new one is inflated only when none is
                // offered.
                if(convertView == null) convertView = safeInflate( R.layout.row_theme_item);

                ThemeData themeData = themes.get(position);

                TextView titleView = (TextView)convertView.findViewById(R.id.tv_row_title);
                titleView.setText(themeData.getThemeName());

                return convertView;
            }

        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThemeData themeData = themes.get(position);
                // Command 26 carries the tapped ThemeData, and the popup closes only after the
                // listener has been called.
                fireUICommand(26, themeData);

                dismiss();
            }
        });

        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button dismisses without firing any command.
                dismiss();
            }
        });

        return rootView;
    }

}
