/*
 * Shows a PhotoSelectorView grid of device images with OK, cancel and camera buttons and returns
 * the choice to its caller. OK and the camera both answer RESULT_OK with a Uri array under
 * PSA_Result, which PhotoLibraryLoader reads; cancel answers RESULT_CANCELED with no data. The
 * maxCount extra sets the grid's selection limit, and the thumbnail cache is cleared when the
 * activity is destroyed.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.io.File;

public class PhotoSelectorActivity extends BaseActivity implements PhotoSelectorView.OnPhotoSelected
{
    int maxCount;
    PhotoSelectorView selectorView;

    /**
     * Target of the running camera capture, kept in saved state so onActivityResult can still find
     * it after the activity is recreated.
     */
    String cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getString("cameraUri");
        }

        setContentView(R.layout.activity_photo_selector);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("cameraUri", cameraUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThumbnailManager.getInstance().clearCache();
    }

    @Override
    protected String getScreenName() {
        return "사진선택";
    }

    void initViews() {
        // A missing extra gives 0, which the view treats as single selection.
        maxCount = getIntent().getIntExtra("maxCount", 0);

        selectorView = (PhotoSelectorView)findViewById(R.id.photo_selector);
        selectorView.setMaxCount(maxCount);
        selectorView.setListener(this);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelection();
            }
        });
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCamera();
            }
        });

        // Sets the button's initial disabled look before anything is selected.
        updateOkButton();
    }

    void launchCamera() {
        Intent it_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String targetUri = Constants.getNewExternalPhotoFilename(true);

        Uri fileUri;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(new File(targetUri));
        } else {
            fileUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider",
                    new File(targetUri));
        }

        // Recorded before the camera starts because the camera writes to this file and the result
        // is read from it, not from the returned intent.
        cameraUri = fileUri.toString();
        it_camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        it_camera.putExtra("return-data", true);
        startActivityForResult(it_camera, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera leaves the selector open for another choice; the early return keeps
        // code 3 from reaching the base class.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                Intent result = new Intent();
                Uri uri = Uri.parse(cameraUri);
                Uri uris[] = new Uri[] {uri};
                // Wrapped in a one-element array so the caller reads camera and grid results the
                // same way.
                result.putExtra("PSA_Result", uris);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
            return;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoSelectChanged(PhotoSelectorView sender) {
        updateOkButton();
    }
    void updateOkButton() {
        TextView btnOk = (TextView)findViewById(R.id.btn_ok);
        int selCount = selectorView.getSelCount();

        btnOk.setEnabled(selCount > 0);
        btnOk.setAlpha(selCount > 0 ? 1.0f : 0.5f);

        // Example: with maxCount 5 and 2 selected the label gets "(2/5)" after the use text; in
        // single mode the label is left as it is.
        if (maxCount == 0) return;

        btnOk.setText(String.format("%s (%d/%d)", getString(R.string.common_button_use), selCount, maxCount));
    }

    void confirmSelection() {
        Intent resIntent = new Intent();
        // The selected Uris, in the order they were picked.
        resIntent.putExtra("PSA_Result", selectorView.getSelectedPhoto());

        setResult(Activity.RESULT_OK, resIntent);

        finish();
    }

    void cancelSelection() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
