/*
 * Shows the user's cookie history. On create it requests the history from the server behind a
 * progress indicator, and the command's completion callback fills a list with one row per history
 * entry. Each row shows the entry text, a relative time taken from its registration timestamp, and
 * the signed cookie amount in a color chosen by its sign.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookieHistoryActivity extends BaseActivity implements Command.OnCommandCompletedListener {
    /**
     * Tag that identifies the history request in the shared onCommandCompleted callback.
     */
    final int historyType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cookie_history);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadHistory();
    }

    void loadHistory() {
        // The progress indicator is hidden in onCommandCompleted whatever the result.
        AlertUtil.showProgress(this);
        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetCookieHistory"));
        cmd.setOnCommandResult(this);
        cmd.setTag(historyType);
        cmd.execute();
    }

    @Override
    protected String getScreenName() {
        return "쿠키 히스토리";
    }

    @Override
    public void onCommandCompleted(Command command) {
        AlertUtil.hideProgress(this);
        // Commands with other tags are ignored once the progress indicator is hidden.
        if (command.getTag() == historyType) {
            onHistoryLoaded((JSONCommand)command);
        }
    }

    void onHistoryLoaded(JSONCommand cmd) {
        // A non-zero error code shows the server message and leaves the list empty.
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }

        JSONArray jsonHistory = JSONUtil.getJsonArray(cmd.getBody(), "history");
        // A missing "history" array leaves the list unchanged without any alert.
        if (jsonHistory == null)
            return;
        int cnt = jsonHistory.length();
        JSONObject[] historys = new JSONObject[cnt];
        for (int n=0;n<cnt;n++)
            historys[n] = JSONUtil.getJsonObject(jsonHistory, n);
        ListView listView = (ListView) findViewById(R.id.list_view);
        // The resource id 0 is never used, because getView is overridden to inflate
        // row_cookie_history itself.
        listView.setAdapter(new ArrayAdapter<JSONObject>(this, 0, historys) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = safeInflate(R.layout.row_cookie_history);
                JSONObject obj = getItem(position);
                bindRow(convertView, obj);
                return convertView;
            }
        });
    }

    void bindRow(View view, JSONObject obj) {
        // A missing cookie value defaults to 0, which shows as "0+".
        int cookie = JSONUtil.getJsonInt(obj, "cookie", 0);
        ((TextView) view.findViewById(R.id.tv_row_title)).setText(JSONUtil.getJsonString(obj, "text"));
        // regDate is a seconds string, so multiplying by 1000 gives milliseconds; for example
        // "1500" becomes 1500000.
        String dateStr = TimeUtil.getRecentTimeString(TextUtil.parseLong(JSONUtil.getJsonString(obj, "regDate"))*1000L);
        ((TextView) view.findViewById(R.id.tv_row_regdate)).setText(dateStr);
        TextView cookieCount = (TextView) view.findViewById(R.id.tv_cookie_count);
        // The sign goes after the number: -30 shows "30-" in 0xffffcc00, while 30 shows "30+" in
        // 0xff43acfd.
        cookieCount.setText(cookie < 0? (-cookie) + "-": cookie + "+");
        cookieCount.setTextColor(cookie < 0? 0xffffcc00: 0xff43acfd);
    }
}
