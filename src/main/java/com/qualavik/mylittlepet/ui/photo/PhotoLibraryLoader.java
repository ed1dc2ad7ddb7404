/*
 * Runs the photo-picking flow for a host BaseActivity: taking a camera picture, or choosing one or
 * several images through PhotoSelectorActivity, then passing the resulting URI strings to an
 * OnPhotoLoaded callback. Each take method first records the mode, request code and callback, then
 * checks storage permissions; if one is missing it returns early, and the permission answer
 * replays the same take method. The host must forward its permission results, activity results and
 * saved-state calls to the matching handle methods. isCapturing marks a flow in progress, and it
 * and the mode fields are kept in saved state under PLL_ keys so a recreated activity can finish
 * the flow.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class PhotoLibraryLoader
{
    public interface OnPhotoLoaded {
        void onPhotoLoaded(String[] photoUris);
    }

    protected boolean isCapturing;
    protected int reqCode;
    OnPhotoLoaded callback;
    /**
     * Result URIs: pre-filled with the camera's target file for camera captures, filled from the
     * returned intent otherwise, and set to null once a result is handled.
     */
    protected ArrayList<String> captureUris;
    protected int maxCount;
    protected boolean isMultiple;
    protected boolean fromCamera;

    /**
     * Lets a host ask, before building a loader, whether saved state holds an unfinished capture;
     * a missing bundle or key counts as false.
     */
    public static boolean isCapturing(Bundle savedInstanceState) {
        if (savedInstanceState == null) return false;
        if (savedInstanceState.containsKey("PLL_isCapturing") == false) return false;
        return savedInstanceState.getBoolean("PLL_isCapturing");
    }

    /**
     * Restores fields only when the saved flag is true; the callback is not saved, so the caller
     * supplies it again here.
     */
    public void handleOnCreate(Bundle savedInstanceState, OnPhotoLoaded callback) {
        if (savedInstanceState == null) return;

        if (savedInstanceState.containsKey("PLL_isCapturing")) {
            isCapturing = savedInstanceState.getBoolean("PLL_isCapturing");
            if (isCapturing) {
                this.callback = callback;

                isMultiple = savedInstanceState.getBoolean("PLL_isMultiple");
                fromCamera = savedInstanceState.getBoolean("PLL_fromCamera");
                reqCode = savedInstanceState.getInt("PLL_reqCode");
                captureUris = savedInstanceState.getStringArrayList("PLL_captureUris");
                reqCode = savedInstanceState.getInt("PLL_reqCode");
                maxCount = savedInstanceState.getInt("PLL_maxCount");
            }
        }
    }
    public void handleOnSaveInstanceState(Bundle outState) {
        // Nothing is written when no flow is running, so a later handleOnCreate leaves the loader
        // idle.
        if (!isCapturing) return;

        outState.putBoolean("PLL_isCapturing", isCapturing);
        outState.putBoolean("PLL_isMultiple", isMultiple);
        outState.putBoolean("PLL_fromCamera", fromCamera);
        outState.putStringArrayList("PLL_captureUris", captureUris);
        outState.putInt("PLL_reqCode", reqCode);
        outState.putInt("PLL_maxCount", maxCount);
    }
    
    // -------------------------------------------------------
    // Interface
    // -------------------------------------------------------

    public void takePhotoFromCamera(BaseActivity activity, int reqCode, OnPhotoLoaded callback)
    {
        this.isCapturing = true;
        this.reqCode = reqCode;
        this.callback = callback;
        this.fromCamera = true;
        this.isMultiple = false;

        // The fields above are set before this check so handleOnRequestPermissionsResult can
        // replay this call once the user grants access.
        if (ensureStoragePermission(activity) == false) return;

        captureUris = new ArrayList<>();

        Intent it_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String targetUri = Constants.getNewExternalPhotoFilename(true);

        Uri fileUri;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(new File(targetUri));
        } else {
            fileUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".provider",
                    new File(targetUri));
        }
        // The camera writes to this URI, so it is recorded as the result up front and
        // deliverResult skips the returned intent.
        captureUris.add(fileUri.toString());
        it_camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        it_camera.putExtra("return-data", true);
        activity.startActivityForResult(it_camera, reqCode);
    }

    public void takeMultiplePhotoFromAlbum(BaseActivity activity, int reqCode, OnPhotoLoaded callback, int maxCount)
    {
        this.isCapturing = true;
        this.isMultiple = true;
        this.fromCamera = false;
        this.reqCode = reqCode;
        this.callback = callback;
        this.maxCount = maxCount;

        if (ensureStoragePermission(activity) == false) return;

        captureUris = new ArrayList<>();

        Intent it = new Intent(activity, PhotoSelectorActivity.class);
        // The selector reads maxCount; takeSinglePhotoFromAlbum omits it, so the selector's
        // default of 0 puts it in single-selection mode.
        it.putExtra("maxCount", maxCount);
        activity.startActivityForResult(it, reqCode);
    }

    public void takeSinglePhotoFromAlbum(BaseActivity activity, int reqCode, OnPhotoLoaded callback)
    {
        isCapturing = true;
        this.isMultiple = false;
        this.fromCamera = false;
        this.reqCode = reqCode;
        this.callback = callback;

        if (ensureStoragePermission(activity) == false) return;

        captureUris = new ArrayList<>();

        Intent it = new Intent(activity, PhotoSelectorActivity.class);
        activity.startActivityForResult(it, reqCode);
    }

    boolean ensureStoragePermission(BaseActivity activity)
    {
        // Runtime permission requests exist only from Android M; earlier versions grant them at
        // install.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true;

        String[] permissions = getMissingPermissions();
        if (permissions == null) return true;

        // Only the first missing permission is requested at a time. Request code 23 routes the
        // answer to handleOnRequestPermissionsResult.
        activity.requestPermission(permissions[0], R.string.etc_permission_storage, 23);
        return false;
    }

    public boolean handleOnRequestPermissionsResult(BaseActivity activity, int requestCode,
                                                    @NonNull String[] permissions,
                                                    @NonNull int[] grantResults)
    {
        // Example: with read and write both missing, read is asked first; once it is granted,
        // write is still missing and is asked next; once that is granted nothing is missing and
        // the stored mode replays the matching take method. Returns true whenever code 23 was
        // handled.
        if (requestCode == 23) {
            if (isCapturing == false) return false;

            String[] permissions2 = getMissingPermissions();
            // Still missing after the answer: ask for the next one if this one was granted,
            // otherwise show a toast and stop, leaving isCapturing set.
            if (permissions2 != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermission(permissions2[0], R.string.etc_permission_storage, 23);
                    return true;
                }
                Toast.makeText(activity, activity.getString(R.string.myroom_alert_insufficient_storage), Toast.LENGTH_LONG).show();
                return true;
            }

            // The replay passes the stored reqCode, callback and maxCount, so the take method
            // reassigns the same values.
            if (fromCamera) {
                takePhotoFromCamera(activity, reqCode, callback);
            } else if (isMultiple) {
                takeMultiplePhotoFromAlbum(activity, reqCode, callback, maxCount);
            } else {
                takeSinglePhotoFromAlbum(activity, reqCode, callback);
            }
            return true;
        }
        return false;
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results not meant for this loader so the host can route them
        // elsewhere.
        if (!this.isCapturing) return false;
        if (requestCode != this.reqCode) return false;

        // Cleared before delivery, so a cancelled result also ends the flow; the callback runs
        // only for RESULT_OK.
        this.isCapturing = false;

        if (resultCode == Activity.RESULT_OK) {
            deliverResult(data);
        }
        // Set to null after deliverResult has read it, so the next take method starts with a new
        // list.
        this.captureUris = null;

        return true;
    }

    void deliverResult(Intent data) {
        // Album results arrive either as the selector's PSA_Result Uri array or, without it, as
        // the intent's single data URI.
        if (captureUris.size() ==  0) {
            Parcelable[] parcels = data.getParcelableArrayExtra("PSA_Result");
            if (parcels == null) {
                Uri uri = data.getData();
                if (uri != null) captureUris.add(uri.toString());
            } else {
                for (Parcelable parcel : parcels) {
                    captureUris.add(((Uri) parcel).toString());
                }
            }
        }

        // The callback can receive an empty array, for example when no data URI came back.
        if (callback != null) callback.onPhotoLoaded(captureUris.toArray(new String[0]));
    }

    String[] getMissingPermissions()
    {
        // Returns null, not an empty array, when both permissions are held; callers test for null.
        String[] permissions = null;
        Context context = AppInfo.getInstance().getContext();
        ArrayList<String> errorList = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { errorList.add(Manifest.permission.READ_EXTERNAL_STORAGE); }
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { errorList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE); }
        if (errorList.size() > 0) {
            permissions = errorList.toArray(new String[0]);
        }
        return permissions;
    }
}
