/*
 * Requests the single runtime permission named in the "permission" intent extra and reports the
 * outcome, without laying out any view of its own. When the system says a rationale should be
 * shown, the "message" extra is displayed first and the request follows on OK. For its request
 * code, the result handler sets RESULT_OK only when the permission is granted, dispatches event 78
 * with the permission name and finishes.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;

import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class ReqPermissionActivity extends BaseActivity {

    public ReqPermissionActivity() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String permission = getIntent().getStringExtra("permission");

        // 이전에 Deny 버튼을 눌렀었는지 여부를 체크
        boolean bShouldShow = shouldShowRequestPermissionRationale(permission);
        if (bShouldShow) {
            AlertUtil.showAlertOK(this, getIntent().getStringExtra("message"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermission2();
                }
            });
        } else
            requestPermission2();
    }

    @TargetApi(Build.VERSION_CODES.M)
    void requestPermission2() {
        String permission = getIntent().getStringExtra("permission");
        // Must equal the code checked in onRequestPermissionsResult; otherwise the result falls
        // through to super and the activity never finishes itself.
        final int REQ_PERMISSION = 25;
        requestPermissions(new String[]{permission}, REQ_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        final int REQ_PERMISSION = 25;
        if (requestCode == REQ_PERMISSION) {
            // grantResults can be empty if the request was interrupted, and then the result stays
            // at its default. Event 78 is dispatched whether or not the permission was granted,
            // using the returned name or, if none came back, the intent extra.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setResult(RESULT_OK);
            // 이벤트 디스패치
            EventDispatcher.getInstance().dispatchEvent(78, permissions.length > 0 ? permissions[0] : getIntent().getStringExtra("permission"));

            finish();
            return;
        }

        // Request codes other than 25 are passed to the base class unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected String getScreenName() {
        return "권한요청";
    }
}
