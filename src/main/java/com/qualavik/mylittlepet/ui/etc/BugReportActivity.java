/*
 * Shows a bug report form with free text, an optional email and a consent checkbox, and posts it
 * to the ReportBug API endpoint. initViews wires the send and close buttons and fills the privacy
 * notice from the bundled asset. sendReport checks the input and appends any problems held by
 * ProblemManager. It then builds a pipe-separated snapshot of settings and service states and runs
 * a JSONCommand. On a zero error code a confirmation closes the screen; otherwise the returned
 * error message is shown and the screen stays open.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.FileUtil;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.ProblemManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BugReportActivity extends BaseActivity {

    public BugReportActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);

        initViews();
    }

    void initViews() {
        View button = findViewById(R.id.btn_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
        button = findViewById(R.id.btn_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Starts empty so the TextView is still set, to blank, when the asset is missing or
        // reading fails.
        String privacyText = "";
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("privacy.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line terminators, so each line gets '\n' again; a non-empty file
            // therefore always ends with a newline here.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            privacyText = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after the try block so it happens on both the success path and the IOException
        // path; inputStream is still null here if open() itself threw.
        FileUtil.safeCloseInputStream(inputStream);

        TextView textView = (TextView) findViewById(R.id.tv_privacy);
        textView.setText(privacyText);
    }

    void sendReport()
    {
        CheckBox checkBox = (CheckBox) findViewById(R.id.check_agree);
        // Consent is checked first, so nothing is sent and no stored problems are consumed until
        // the box is ticked.
        if (!checkBox.isChecked()) {
            AlertUtil.showAlertOK(this, getString(R.string.bug_report_ui_need_check));
            return;
        }

        EditText editText = (EditText) findViewById(R.id.edit_bug_report);
        // Trimmed so that input made only of whitespace counts as empty.
        String reportText = editText.getText().toString().trim();

        if (reportText.length() == 0) {
            AlertUtil.showAlertOK(this, getString(R.string.bug_report_ui_no_content));
            return;
        }

        // 저장된 문제를 리포트내용에 추가...
        Problem[] problems = ProblemManager.getInstance().getProblems();
        // Each stored problem becomes a new line "key : log" after the user's text; for example,
        // text "crash" plus one problem with key A and log B gives "crash\nA : B".
        if (problems != null && problems.length > 0) {
            StringBuffer problemLog = new StringBuffer();
            for (Problem problem : problems) {
                problemLog.append('\n');
                problemLog.append(problem.getKey());
                problemLog.append(" : ");
                problemLog.append(problem.getLog());
            }
            reportText += problemLog.toString();
            // The problems are cleared as soon as they are copied into the text, before the
            // request is executed, so a later send from this screen will not include them again.
            ProblemManager.getInstance().clearProblems();
        }

        // The email is sent as entered after trimming and may be empty; no format check is made
        // here.
        String email = ((EditText)findViewById(R.id.et_email)).getText().toString().trim();

        // The completion listener hides this progress indicator on both the success and the error
        // branch.
        AlertUtil.showProgress(this);

        JSONCommand cmd = new JSONCommand(this, Constants.getAPIUrl("ReportBug"));
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AlertUtil.hideProgress(BugReportActivity.this);

                JSONCommand jcmd = (JSONCommand) command;
                // Zero is the only code treated as success; the dialog's OK button then finishes
                // the activity.
                if (jcmd.getErrorCode() == 0) {
                    AlertUtil.showAlertOK(BugReportActivity.this,
                            getString(R.string.bug_report_alert_reported),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                } else {
                    AlertUtil.showAlertOK(BugReportActivity.this, jcmd.getErrorMsg());
                }
            }
        });
        cmd.addPostBodyVariable("text", reportText);
        cmd.addPostBodyVariable("osVersion", "" + Build.VERSION.SDK_INT);
        cmd.addPostBodyVariable("deviceModel", Build.MODEL);
        cmd.addPostBodyVariable("email", email);

        // 유저 환경변수
        StringBuffer envInfo = new StringBuffer();
        // env is a fixed-order list of eleven fields joined by '|': nine preference values with
        // their defaults, then the accessibility and usage-stat states as "1" or "0". Position is
        // the only thing that identifies a field, so inserting or reordering entries shifts every
        // later one. With all defaults and both services off, the string is
        // "1|1|1|1|1|0|1|0|1|0|0".
        envInfo.append(PrefUtil.getConfigString(this, "setting.home.show_noti_control", "1"));
        envInfo.append('|');
        envInfo.append(PrefUtil.getConfigString(this, "setting.home.enable_touch_pet", "1"));
        envInfo.append('|');
        envInfo.append(PrefUtil.getConfigString(this, "setting.home.visible_pet", "1"));
        envInfo.append('|');

        envInfo.append(PrefUtil.getConfigString(this, "setting.home.flee", "1"));
        envInfo.append('|');
        envInfo.append(PrefUtil.getConfigString(this, "setting.home.use.fence", "1"));
        envInfo.append('|');

        envInfo.append(PrefUtil.getConfigString(this, "setting.home.noti_always", "0"));
        envInfo.append('|');

        envInfo.append(PrefUtil.getConfigString(this, "setting.noti.use_status_noti", "1"));
        envInfo .append('|');
        envInfo.append(PrefUtil.getConfigString(this, "setting.noti.absent_noti", "0"));
        envInfo .append('|');
        envInfo.append(PrefUtil.getConfigString(this, "setting.noti.pet_sound", "1"));
        envInfo .append('|');

        envInfo.append(isAccessibilityServiceOn(this) ? "1" : "0");
        envInfo .append('|');
        // The last field has no trailing separator.
        envInfo.append(isUsageStatOn() ? "1" : "0");

        cmd.addPostBodyVariable("env", envInfo.toString());
        cmd.execute();
    }

    /**
     * Reads the global accessibility switch and treats a missing setting as off. It then splits
     * the enabled-services list on ':' and returns true if any entry starts with this app's
     * package name followed by '/', meaning a service of this package is enabled.
     */
    boolean isAccessibilityServiceOn(Context context) {
        String service = getPackageName() + "/";
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            // Ignore
        }

        TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
        // The service list is only examined when the global switch reads exactly 1.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                simpleStringSplitter.setString(settingValue);
                while (simpleStringSplitter.hasNext()) {
                    String values = simpleStringSplitter.next();
                    if (values.startsWith(service)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    boolean isUsageStatOn() {
        // Below KitKat this returns false without calling AppUtil.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return AppUtil.checkUsageStatOn(this);
        }
        return false;
    }

    @Override
    protected String getScreenName() {
        // Fixed label that this screen reports to BaseActivity.
        return "버그 리포트";
    }
}
