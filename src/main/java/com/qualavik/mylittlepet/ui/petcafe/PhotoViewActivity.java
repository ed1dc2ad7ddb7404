/*
 * Shows an article's photos full-screen in a swipeable pager, with a page counter, a caption layer
 * and a share button. onCreate reads the photoList and index extras, builds the pager in
 * initViews, and then jumps to the index. Each page layer is tagged with its large-photo URL, and
 * instantiateItem, destroyItem and sharePhoto all use that tag to find the page view. Tapping a
 * photo toggles the overlays, and page changes refresh the counter and caption. Sharing stamps the
 * nickname onto a copy of the shown bitmap, saves it as a JPEG and opens a share chooser, asking
 * for storage permission first when needed.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.util.AlertUtil;
import app.util.ImageUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 사진 보기
 */
public class PhotoViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, PhotoViewAttacher.OnViewTapListener {

    ViewPager pager;
    /**
     * Photos from the photoList extra, indexed by pager position in the adapter, updatePage and
     * sharePhoto.
     */
    ArrayList<ArticleMediaData> mediaList;
    PagerAdapter adapter;
    TextView pageNoText;
    TextView commentText;
    LinearLayout bottomPanel;
    FrameLayout commentLayer;
    /**
     * Inverted sense: in the non-animated path, true sets the page number and bottom panel
     * INVISIBLE, and false makes them VISIBLE.
     */
    boolean panelVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unless the myContent extra is true, FLAG_SECURE blocks screenshots of the window; any
        // failure while setting it is ignored.
        if (!getIntent().getBooleanExtra("myContent", false)) {
            try {
                // 스크린샷 금지
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            catch(Throwable ignored) {
            }
        }

        mediaList = getIntent().getParcelableArrayListExtra("photoList");

        setContentView(R.layout.activity_photo_list);
        initViews();

        // Index defaults to 0; updatePage fills the counter and caption for the starting page.
        int index = getIntent().getIntExtra("index", 0);
        pager.setCurrentItem(index);
        updatePage(index);
    }

    /**
     * 각 뷰 초기화
     */
    void initViews() {
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return mediaList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Pages are keyed by their photo URL string, which is both the object returned by
                // instantiateItem and the layer's tag.
                return o == view.getTag();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The stored media URL is mapped to its large variant, and the pager and sharing
                // both use this same key.
                String photoUrl = Constants.getLargePhotoUrl(mediaList.get(position).getUrl());

                FrameLayout layer = (FrameLayout)safeInflate(R.layout.view_photo_page);
                layer.setTag(photoUrl);

                final PhotoView photoView = (PhotoView)layer.findViewById(R.id.iv_photo);
                photoView.setZoomable(true);
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photoView.setOnViewTapListener(PhotoViewActivity.this);
                container.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(photoUrl))
                        .build();

                // Fetches the decoded bitmap through Fresco's pipeline; CallerThreadExecutor runs
                // the callbacks on whichever thread delivers the result.
                Fresco.getImagePipeline().fetchDecodedImage(request, photoView).subscribe(new BaseBitmapDataSubscriber() {

                    @Override
                    public void onNewResultImpl(@Nullable Bitmap orgBitmap) {
                        if (orgBitmap == null) {
                            return ;
                        }

                        // The page keeps its own copy of the pipeline's bitmap; if the copy fails,
                        // for example for lack of memory, the page keeps its progress indicator.
                        Bitmap bitmap = null;
                        try {
                            bitmap = orgBitmap.copy(orgBitmap.getConfig(), false);
                        }
                        catch(Throwable ignored) {
                            return;
                        }

                        // 이미지 설정은 잠시 후 처리
                        DelayedCommand command = new DelayedCommand(1L);
                        // The copy travels as the command's data and is read back in the listener
                        // after the 1 ms delay.
                        command.setData(bitmap);
                        command.setOnCommandResult(
                                new Command.OnCommandCompletedListener() {
                                    @Override
                                    public void onCommandCompleted(Command command1) {
                                        Bitmap bitmap = (Bitmap)command1.getData();
                                        photoView.setImageBitmap(bitmap);

                                        // The progress view is hidden only if the photo is still
                                        // attached to its page layer.
                                        ViewGroup layer = (ViewGroup)photoView.getParent();
                                        if (layer != null) {
                                            layer.findViewById(R.id.progress).setVisibility(View.GONE);
                                        }
                                    }
                                }
                        );
                        command.execute();
                    }

                    // Failures are ignored, so the progress indicator stays on that page.
                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                    }
                }, CallerThreadExecutor.getInstance());

                return photoUrl;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The layer is found by the URL tag given in instantiateItem.
                View view = container.findViewWithTag(object);
                container.removeView(view);
            }
        };

        pager = (ViewPager)findViewById(R.id.view_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

        pageNoText = (TextView)findViewById(R.id.tv_page_no);
        commentText = (TextView)findViewById(R.id.tv_comment);
        bottomPanel = (LinearLayout)findViewById(R.id.layer_bottom_panel);
        commentLayer = (FrameLayout)findViewById(R.id.layer_photo_comment);

        findViewById(R.id.btn_share).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sharePhoto();
                }
            }
        );

        // Starts with panelVisible false, so the page number and bottom panel are shown without
        // animation.
        setPanelVisible(false, false);
    }

    /**
     * 페널 유무 처리
     * @param visible
     * @param animate
     */
    void setPanelVisible(boolean visible, boolean animate) {
        panelVisible = visible;

        if (visible) {
            if (animate) {
                ControlUtil.moveAndHideView(false, pageNoText, 0, -0.5f);
                // A GONE bottom panel is left alone in every branch, so toggling never brings it
                // back.
                if (bottomPanel.getVisibility() != View.GONE) {
                    ControlUtil.moveAndHideView(false, bottomPanel, 0, 0.5f);
                }
            }
            else {
                pageNoText.setVisibility(View.INVISIBLE);
                if (bottomPanel.getVisibility() != View.GONE) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            if (animate) {
                ControlUtil.moveAndHideView(true, pageNoText, 0, -0.5f);
                if (bottomPanel.getVisibility() != View.GONE) {
                    ControlUtil.moveAndHideView(true, bottomPanel, 0, 0.5f);
                }
            }
            else {
                pageNoText.setVisibility(View.VISIBLE);
                if (bottomPanel.getVisibility() != View.GONE) {
                    bottomPanel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onViewTap(View publicView, float x, float y) {
        // Each tap flips the state and animates the overlays.
        setPanelVisible(!panelVisible, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updatePage(position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    void updatePage(int index) {
        ArticleMediaData media = mediaList.get(index);

        // The counter is 1-based, e.g. index 2 of 5 photos shows 3/5.
        pageNoText.setText(String.format("%d/%d", index+1, mediaList.size()));

        String desc = media.getMediaCaption();
        commentText.setText(desc);
        // An empty caption hides the whole comment layer.
        if (TextUtil.isEmpty(desc)) {
            commentLayer.setVisibility(View.GONE);
        }
        else if (commentLayer.getVisibility() == View.GONE) {
            // A layer coming back from GONE is shown; the bottom panel around it follows the
            // current panel state, which is then re-applied without animation.
            commentLayer.setVisibility(View.VISIBLE);
            setPanelVisible(panelVisible, false);
        }
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is already granted or the device is below API 23.
     * Otherwise it requests the permission with code 28, after an alert when the system says a
     * rationale should be shown, and returns false so the caller stops.
     */
    boolean checkStoragePermission() {
        final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean showRationale = false;
            final ArrayList<String> permissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                    if (shouldShowRequestPermissionRationale(permission)) {
                        showRationale = true;
                    }
                }
            }

            if (permissionList.isEmpty()) {
                return true;
            }

            if (showRationale) {
                AlertUtil.showAlertOK(this, getString(R.string.etc_permission_storage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog callback repeats the API check because
                                // requestPermissions exists only from API 23.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

                                requestPermissions(permissionList.toArray(new String[0]), 28);
                            }
                        }
                );
            } else {
                requestPermissions(permissionList.toArray(new String[0]), 28);
            }

            return false;
        }

        return true;
    }

    // 퍼미션 체크 결과
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 28 matches checkStoragePermission; sharing resumes only if every result is granted,
        // and an empty result does nothing.
        if (requestCode == 28) {
            // 퍼미션 처리 결과
            if (grantResults == null || grantResults.length == 0) return;

            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            sharePhoto();
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void sharePhoto() {
        if (!checkStoragePermission()) {
            return;
        }

        String filename = Constants.getNewExternalPhotoFilename(true);

        // The current page is found through its large-photo URL tag; if that page has no view,
        // nothing is shared.
        String photoUrl = Constants.getLargePhotoUrl(mediaList.get(pager.getCurrentItem()).getUrl());
        View v = pager.findViewWithTag(photoUrl);
        if (v == null) {
            return ;
        }

        String caption = mediaList.get(pager.getCurrentItem()).getMediaCaption();
        // Falls back to the articleText extra when the photo has no caption.
        if (caption == null || caption.length()==0) {
            caption = getIntent().getStringExtra("articleText");
        }

        PhotoView photoView = (PhotoView)v.findViewById(R.id.iv_photo);

        // The drawable is the bitmap set by the delayed command in instantiateItem; if nothing is
        // set yet, sharing stops.
        BitmapDrawable d = (BitmapDrawable)photoView.getDrawable();
        if (d == null) {
            return ;
        }

        Bitmap bitmap = d.getBitmap();
        if (bitmap == null) {
            return ;
        }

        // 텍스트를 그리기 위해 변경 가능한 복사본 생성
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // A failed copy ends the share without saving anything.
        if (newBitmap == null) {
            return ;
        }

        int height = newBitmap.getHeight();

        Paint paint = new Paint();
        // Text size is 30 px regardless of the image resolution.
        paint.setTextSize(30);

        String nickname = getIntent().getStringExtra("nickname");
        // Without a nickname extra, the user's own profile nickname is stamped.
        if (nickname == null) {
            nickname = MyProfile.getProfile().getNickname(false);
        }

        Canvas canvas = new Canvas();
        canvas.setBitmap(newBitmap);
        // The label is drawn white and then black one pixel up and right, giving an offset
        // outline, with its baseline about 20 px above the bottom edge.
        paint.setColor(Color.WHITE);
        canvas.drawText(nickname+" - Hellopet", 10f, height-20, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(nickname+" - Hellopet", 11f, height-21, paint);
        // Detaches the bitmap from the canvas before it is saved and recycled.
        canvas.setBitmap(null);

        ImageUtil.saveBitmapToJpg(newBitmap, filename, 90);
        // The copy is recycled right after the JPEG at quality 90 is written, because only the
        // file is shared.
        newBitmap.recycle();

        boolean hasCaption = !TextUtil.isEmpty(caption);

        try {
            // 공유하기 action
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/*");

            // N 이상은 FileProvider Uri 사용
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
            } else {
                // From API 24 a content URI comes from FileProvider, whose authority package name
                // plus ".provider" must match the manifest's provider declaration.
                intent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(filename))
                );
            }

            if (hasCaption) {
                intent.putExtra(Intent.EXTRA_TEXT, caption);
            }

            // Any failure while building or launching the chooser is swallowed.
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.common_button_share)));
        }
        catch(Throwable ignored) {
        }
    }

    @Override
    protected String getScreenName() {
        return "사진 보기";
    }
}
