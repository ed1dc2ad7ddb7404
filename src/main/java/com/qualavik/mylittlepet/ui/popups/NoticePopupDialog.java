/*
 * Shows a list of notices one at a time in one dialog, either as a helper notice or as a banner
 * notice with an image. currentIndex starts at -1, and onCreate calls setupButtons, which calls
 * showNext to move it to 0. Each close from the close buttons or the back key goes to
 * closeCurrent, which records the entry with NotiPopupManager and calls showNext. showNext
 * dismisses the dialog once the index passes the end of the array. Both layouts sit in one content
 * view, and showHelperNotice and showBannerNotice switch which frame is visible. Tapping the link
 * button or the banner image runs the current entry's link and keeps the dialog on that entry.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DisplayUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.NotiPopupManager;
import com.facebook.drawee.view.SimpleDraweeView;

public class NoticePopupDialog extends Dialog implements View.OnClickListener {
    /**
     * Starts at -1 so the first showNext lands on 0. While the dialog is open it indexes the entry
     * on screen.
     */
    int currentIndex = -1;

    NotiPopupData[] notiList;


    public NoticePopupDialog(Context context, NotiPopupData[] list)
    {
        super(context, R.style.PopupTheme);
        this.notiList = list;
        // The screen view is tracked under a fixed label when the dialog is constructed, not when
        // it is shown.
        AppInfo.getInstance().trackScreenView("공지 팝업");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_notification);
        // Must run after setContentView, because findViewById searches the inflated layout.
        setupButtons();
    }

    void setupButtons()
    {
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_noti_close).setOnClickListener(this);

        // Shows the first entry. With an empty array, 0 >= 0 holds and the dialog dismisses at
        // once.
        showNext();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like a close button: only the current entry is closed and recorded, and the
        // next one follows.
        closeCurrent();
    }

    void showNext()
    {
        // Example with two entries: successive calls give 0, then 1, then 2, which equals the
        // length and dismisses.
        currentIndex++;

        if (currentIndex >= notiList.length)
            dismiss();
        else
            showCurrent();
    }

    void showCurrent()
    {
        NotiPopupData noti = notiList[currentIndex];
        View frame = findViewById(R.id.popup_bg);

        frame.findViewById(R.id.btn_close).setOnClickListener(this);

        // An entry whose uid equals HELPER_UID gets the helper layout; every other uid gets the
        // banner layout.
        if (noti.getNoticeUid().equals(NotiPopupData.HELPER_UID))
            showHelperNotice();
        else
            showBannerNotice();
    }

    void showHelperNotice()
    {
        NotiPopupData noti = notiList[currentIndex];
        View frame = findViewById(R.id.layer_helper_frame);

        frame.setVisibility(View.VISIBLE);
        findViewById(R.id.layer_noti_frame).setVisibility(View.GONE);

        String message = noti.getMessage();
        boolean isEmpty = TextUtil.isEmpty(message);

        // The message view is hidden when the message is empty, so it leaves no blank line.
        frame.findViewById(R.id.tv_message).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        ControlUtil.setTextView(frame, R.id.tv_message, message);
        (frame.findViewById(R.id.btn_link)).setOnClickListener(this);

        String desc = noti.getDetailDesc();
        isEmpty = TextUtil.isEmpty(desc);

        // Looked up in the whole dialog, not inside the helper frame.
        TextView tv = (TextView)findViewById(R.id.tv_detail_desc);
        if (!isEmpty) {
            tv.setText(desc);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    void showBannerNotice()
    {
        NotiPopupData noti = notiList[currentIndex];
        View frame = findViewById(R.id.layer_noti_frame);

        frame.setVisibility(View.VISIBLE);
        findViewById(R.id.layer_helper_frame).setVisibility(View.GONE);

        ControlUtil.setTextView(frame, R.id.tv_banner_title, noti.getTitle());

        String imgUrl = noti.getImageUrl();
        // The banner keeps a 720:354 ratio to a width of the display minus 27dp. Example: 1080 px
        // at density 3 gives 1080 - 81 = 999, and 999 * 354 / 720 = 491 in integer math.
        int width = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(27);
        int height = width * 354 / 720;

        SimpleDraweeView pv = (SimpleDraweeView)frame.findViewById(R.id.iv_noti_banner);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        pv.setLayoutParams(lp);
        ControlUtil.setPhotoImageView(pv, imgUrl);
        pv.setOnClickListener(this);

        String typeString = typeLabel(noti.getType());
        TextView tv = (TextView)frame.findViewById(R.id.tv_noti_type);
        tv.setText(typeString);
        tv.setBackgroundResource(typeBackground(noti.getType()));
        tv.setTextColor(typeColor(noti.getType()));

        CheckBox cb = (CheckBox)findViewById(R.id.btn_noti_close_today);
        // Unchecked for each banner, so one entry's choice does not carry over to the next.
        cb.setChecked(false);
    }

    String typeLabel(String type)
    {
        // Comparing from the literal means a null type falls through to the general notice label,
        // like any other unknown value.
        if ("E".equals(type))
            return getContext().getString(R.string.noti_ui_type_event);
        else if ("P".equals(type))
            return getContext().getString(R.string.noti_ui_type_petpark);
        else
            return getContext().getString(R.string.noti_ui_type_noti);
    }

    int typeBackground(String type)
    {
        if ("E".equals(type))
            return R.drawable.bg_btn_noti_type_noti;
        else if ("P".equals(type))
            return R.drawable.bg_btn_noti_type_noti;
        else
            return R.drawable.bg_btn_noti_type_noti;
    }

    int typeColor(String type)
    {
        // Returns an opaque ARGB text colour for "E", one for "P", and a third for any other type.
        if ("E".equals(type))
            return 0xFFF55998;
        else if ("P".equals(type))
            return 0xFFFFCE55;
        else
            return 0xFFF8941F;
    }

    @Override
    public void onClick(View v) {
        // The helper layout's link button and the banner image both open the current entry's link.
        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.btn_noti_close:
                closeCurrent();
                break;
            case R.id.btn_link:
            case R.id.iv_noti_banner:
                openLink();
                break;
        }
    }

    void closeCurrent()
    {
        NotiPopupData data = notiList[currentIndex];

        // Every closed entry is blocked for today, whichever layout it used.
        NotiPopupManager.getInstance().blockToday(data);

        // Only banner entries read the checkbox, since it belongs to the banner layout. When it is
        // checked, the entry is also blocked forever.
        if (!data.getNoticeUid().equals(NotiPopupData.HELPER_UID)) {
            CheckBox cb = (CheckBox) findViewById(R.id.btn_noti_close_today);
            if (cb.isChecked())
                NotiPopupManager.getInstance().blockForever(data);
        }

        showNext();
    }

    void openLink()
    {
        NotiPopupData data = notiList[currentIndex];
        // Opening a link does not advance or dismiss; the same entry stays on screen.
        data.executeLink(getContext());
    }
}
