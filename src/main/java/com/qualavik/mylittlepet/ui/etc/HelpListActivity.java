/*
 * Shows a list of help entries that is cached in a local file and refreshed from the GetHelpList
 * API. loadHelpList reads the cached Bundle holding the items, update stamp and last-read time,
 * then requests the server. onHelpListResult replaces the list only when the server returns a
 * non-empty "help" array; it sorts that array by seq, saves it and rebinds the adapter. Entries
 * registered after the previous read time show a dot, and tapping an entry opens its link.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.FileUtil;
import app.util.JSONUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.data.HelpItem;
import com.qualavik.mylittlepet.global.AppConfig;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    ListView listView;
    /**
     * Loaded from the cache before any save; saveHelpList writes a new value to the file but not
     * to this field, so the dots on this visit compare against the previous visit.
     */
    long lastReadDate;  // 마지막으로 읽은 시간

    ArrayList<HelpItem> helpItems = new ArrayList<HelpItem>();

    public HelpListActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_list);

        initViews();
        loadHelpList();
    }

    void initViews() {
        listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.tv_empty_list));
        listView.setOnItemClickListener(this);

        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    void loadHelpList() {
        // Zero means there is no cached stamp, in which case the updateDate post variable is left
        // out.
        long updateDate = 0;
        lastReadDate = 0;
        String filePath = getHelpListFilePath();

        // 로컬 리스트 파일을 읽고...
        Bundle bundle = FileUtil.readBundleFromFile(HelpItem.class.getClassLoader(), filePath);
        if (bundle != null) {
            updateDate = bundle.getLong("updateDate", 0);
            // Replaces the initial empty list with the cached one; Bundle returns null when the
            // key is absent, which updateAdapter guards against.
            helpItems = bundle.getParcelableArrayList("help");
            lastReadDate = bundle.getLong("lastReadDate");
        }

        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("GetHelpList"));
        if (updateDate != 0)
            cmd.addPostBodyVariable("updateDate", "" + updateDate);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // isActivityDestroyed is checked so that no dialog or adapter work happens after
                // the screen has gone.
                if (isActivityDestroyed)
                    return;

                AlertUtil.hideProgress(HelpListActivity.this);
                onHelpListResult((JSONCommand)command);
            }
        });
        cmd.execute();
    }

    void onHelpListResult(JSONCommand cmd) {
        // Any non-zero code shows the message and closes the screen on OK, even when a cached list
        // is available.
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, cmd.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        JSONArray items = JSONUtil.getJsonArray(cmd.getBody(), "help");
        // A missing or empty array keeps the cached list on screen, and the cache file, including
        // its last-read time, is not rewritten.
        if (items == null || items.length() == 0) {
            updateAdapter();
            return;
        }

        helpItems = new ArrayList<HelpItem>();
        int count = items.length();
        for (int i=0; i<count; i++) {
            JSONObject jo = JSONUtil.getJsonObject(items, i);
            HelpItem item = new HelpItem(jo);
            helpItems.add(item);
        }
        // Ascending by seq; Collections.sort is stable, so items with equal seq keep the server's
        // order.
        Collections.sort(helpItems, new Comparator<HelpItem>() {
            @Override
            public int compare(HelpItem lhs, HelpItem rhs) {
                if (lhs.getSeq() < rhs.getSeq())
                    return -1;
                else if (lhs.getSeq() > rhs.getSeq())
                    return 1;
                return 0;
            }
        });

        // Defaults to 0 when the body has no stamp, which makes the next load omit updateDate.
        long updateDate = JSONUtil.getJsonLong(cmd.getBody(), "updateDate", 0);
        saveHelpList(helpItems, updateDate);
        updateAdapter();
    }

    void saveHelpList(ArrayList<HelpItem> list, long updateDate) {
        String filePath = getHelpListFilePath();
        Bundle bundle = new Bundle();
        bundle.putLong("updateDate", updateDate);
        bundle.putParcelableArrayList("help", list);
        // The last-read stamp comes from AppConfig.getCurrentServerTime() at save time and is only
        // written when a new list is saved.
        bundle.putLong("lastReadDate", AppConfig.getCurrentServerTime());
        FileUtil.saveBundleToFile(bundle, filePath);
    }

    String getHelpListFilePath() {
        return getFilesDir() + "/" + "HelpList.dat";
    }

    void updateAdapter() {
        if (helpItems == null)
            return;

        // Built with resource 0 and no backing data; getCount, getItem and getView are overridden
        // to read helpItems directly, so the rows follow whatever list the field holds.
        ArrayAdapter<HelpItem> adapter = new ArrayAdapter<HelpItem>(this, 0) {

            public int getCount() {
                return helpItems.size();
            }

            @Nullable
            public HelpItem getItem(int position) {
                return helpItems.get(position);
            }

            @NonNull
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only inflated when none is supplied.
                if (convertView == null)
                    convertView = ControlUtil.safeInflate(HelpListActivity.this, R.layout.row_help_item, parent);

                HelpItem helpItem = helpItems.get(position);
                bindHelpItem(convertView, helpItem);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    void bindHelpItem(View view, HelpItem helpItem) {
        ControlUtil.setTextView(view, R.id.tv_row_title, helpItem.getTitle());
        ControlUtil.setTextView(view, R.id.tv_row_regdate, helpItem.getRegDateStr());

        // 새 메시지 체크...
        boolean bNew = helpItem.getRegDate() > lastReadDate;
        view.findViewById(R.id.view_new_dot).setVisibility(bNew ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_close) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes helpItems directly, which matches the adapter because its count is
        // helpItems.size().
        HelpItem item = helpItems.get(position);
        AppUtil.executeUrl(this, item.getLink());
    }

    @Override
    protected String getScreenName() {
        return "도움말";
    }
}
