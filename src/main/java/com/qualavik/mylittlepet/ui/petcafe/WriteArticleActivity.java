/*
 * Lets the user write a new pet-cafe article or edit an existing one, made of text plus a vertical
 * list of media rows. Each row in mediaContainer carries a tag that marks its kind: an
 * ArticleMediaData for media already on the article, a PhotoStateData for a newly picked photo, or
 * a String URL for a newly added web link. Saving state, counting, checking for unsaved changes
 * and building the upload all work by scanning these tags. Photos come from PhotoLibraryLoader and
 * are decoded by LoadPhotoCommand. The article is posted with a JSONCommand, and the activity
 * finishes once the server reports success.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.Logger;
import app.util.SimpleTextWatcher;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.WordManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.photo.LoadPhotoCommand;
import com.qualavik.mylittlepet.ui.photo.PhotoLibraryLoader;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;

public class WriteArticleActivity extends BaseActivity implements Command.OnCommandCompletedListener, PhotoLibraryLoader.OnPhotoLoaded {
    /**
     * Article being edited, taken from the "articleData" extra; null means a new article is being
     * created.
     */
    ArticleData article;

    EditText contentEdit;
    View sendButton;
    LinearLayout mediaContainer;
    /**
     * Row chosen by a delete button, kept until removePendingView takes it out of mediaContainer.
     */
    View pendingRemoveView;
    /**
     * True while the list has no web link; only then does pasted URL text get turned into a link
     * row.
     */
    boolean noWebLinks;
    /**
     * Sent as "tseq" with every submit; it is kept across recreation so a resubmit after rotation
     * carries the same value.
     */
    int transactionSeq;

    PhotoLibraryLoader photoLoader;
    /**
     * Photos waiting to be decoded by loadSelectedPhotos; cleared when the load command completes.
     */
    PhotoStateData[] pendingPhotos;

    final int TAG_CREATE = 1;
    final int TAG_UPDATE = 2;
    final int MAX_PHOTO_COUNT = 5;
    final int defaultTag = TAG_CREATE;
    boolean publicMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the photo loader was mid-capture when the activity was destroyed, it is rebuilt from
        // the bundle so its pending result can still be delivered.
        if (PhotoLibraryLoader.isCapturing(savedInstanceState)) {
            photoLoader = new PhotoLibraryLoader();
            photoLoader.handleOnCreate(savedInstanceState, this);
            transactionSeq = savedInstanceState.getInt("tseq");
        } else if (savedInstanceState != null) {
            transactionSeq = savedInstanceState.getInt("tseq");
        } else {
            // A fresh screen seeds the sequence with the current time in whole seconds.
            transactionSeq = (int)(System.currentTimeMillis() / 1000);
        }

        /// 수정모드 : 기존 ArticleData 를 가지고 있음.
        article = getIntent().getParcelableExtra("articleData");
        // Only a public type of "F" means private, so new articles and any other value start in
        // public mode.
        publicMode = article==null || !"F".equals(article.getPublicType());

        // Content
        setContentView(R.layout.activity_write_article);
        // initViews must run after setContentView, because it looks up views and restores media
        // from the bundle.
        initViews(savedInstanceState);
        updateOpenModeText();

        // default text
        String text = getIntent().getStringExtra("text");
        // A "text" extra overwrites whatever initViews put into the editor, including restored or
        // edited text.
        if (text != null) contentEdit.setText(text);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("tseq", transactionSeq);

        // Lets the photo loader save its own capture state, so onCreate can hand it back through
        // handleOnCreate.
        if (photoLoader != null) photoLoader.handleOnSaveInstanceState(outState);

        // 1. 텍스트를 저장한다.
        if (contentEdit != null) {
            // The null check skips this block if the views were never set up; mediaContainer is
            // assumed ready whenever contentEdit is.
            outState.putString("etContent", contentEdit.getText().toString());

            // 2. 미디어를 저장한다.
            ArrayList<Integer> oldMedia = new ArrayList<>();
            ArrayList<PhotoStateData> photoMedia = new ArrayList<>();
            ArrayList<String> urlMedia = new ArrayList<>();
            int count = mediaContainer.getChildCount();
            for (int i=0; i<count; ++i) {
                Object tag = mediaContainer.getChildAt(i).getTag();
                if (tag instanceof ArticleMediaData) {
                    // Existing media is saved only as its position in article.getMediaData(),
                    // because initViews rebuilds it from the same article extra.
                    int index = indexOfMedia((ArticleMediaData)tag);
                    oldMedia.add(index);
                } else if (tag instanceof PhotoStateData) {
                    photoMedia.add((PhotoStateData)tag);
                } else if (tag instanceof String) {
                    urlMedia.add((String)tag);
                }
            }

            outState.putIntegerArrayList("oldMedia", oldMedia);
            outState.putParcelableArrayList("photoList", photoMedia);
            outState.putStringArrayList("urlList", urlMedia);
        }
    }

    void updateOpenModeText() {
        // Shows the public or private label according to publicMode.
        ControlUtil.setTextView(this, R.id.tv_open_mode, getString(publicMode ? R.string.petcafe_ui_open_mode_public : R.string.petcafe_ui_open_mode_private));
    }

    @Override
    public void onBackPressed() {
        // confirmClose returns true when it has shown a confirmation dialog, so the default back
        // handling runs only when nothing unsaved was found.
        if (!confirmClose()) super.onBackPressed();
    }

    /**
     * In edit mode, a change means the trimmed text differs from the article's text, an original
     * media item was removed, a new row was added, or a trimmed photo caption differs. In create
     * mode, any text or any row counts as a change.
     */
    boolean hasUnsavedChanges() {
        if (article != null) { /// 수정모드
            // 1. 글내용이 수정되었으면,
            if (!getContentText().equals(article.getText())) return true;

            // 2. 미디어가 삭제되었으면,
            ArticleMediaData[] mediaList = article.getMediaData();
            for (ArticleMediaData data : mediaList) if (isMediaRemoved(data)) return true;

            // 3. 미디어 코멘트가 변경되었으면
            int count = mediaContainer.getChildCount();
            for (int i=0; i<count; ++i) {
                View child = mediaContainer.getChildAt(i);
                Object tag = child.getTag();

                // 3.1. 추가된 미디어가 있으며,
                if ((tag instanceof ArticleMediaData) == false) return true;

                // 3.2. 미디어 코멘트가 변경되었으면
                View photo = child.findViewById(R.id.et_photo_comment);
                if (photo != null) {
                    String comment = ((EditText)photo).getText().toString().trim();
                    if (comment.equals(((ArticleMediaData)tag).getMediaCaption()) == false) return true;
                }
            }
        } else {
            // 1. 글내용이 있거나
            if (getContentText().length() > 0) return true;

            // 2. 미디어가 있으면
            if (mediaContainer.getChildCount() > 0) return true;
        }

        return false;
    }

    void initViews(Bundle savedInstanceState) {
        contentEdit = findViewById(R.id.et_content);
        // Restores the text first; the listeners below are not attached yet, so this does not
        // trigger link extraction.
        if (savedInstanceState != null) contentEdit.setText(savedInstanceState.getString("etContent"));
        contentEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only inserted text is checked, and only while no link row exists. Deletions have
                // count 0, which also stops the replace below from re-entering.
                if ((count == 0) || (noWebLinks == false)) return;

                String token = s.subSequence(start, start + count).toString();
                if (token.startsWith("http://") || token.startsWith("https://")) {
                    // addWebLinkView calls updateMediaButtons, which sets noWebLinks to false, so
                    // only the first pasted link in a session becomes a row.
                    addWebLinkView(token);
                    // Removes the pasted URL from the text so it exists only as a link row.
                    contentEdit.getText().replace(start, start + count, "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.layer_edit_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEdit.requestFocus();
            }
        });

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitArticle();
            }
        });

        findViewById(R.id.tv_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhotos();
            }
        });

        findViewById(R.id.tv_add_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertHashTag();
            }
        });

        // 미디어 추가
        mediaContainer = findViewById(R.id.layer_media_container);

        if (savedInstanceState != null) { /// 저장된 상태에서 재구성되는 경우
            if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore Saved Media" );

            // 저장된 미디어 정보에 따라 미디어 테이블 복원
            ArrayList<Integer> oldMedia = savedInstanceState.getIntegerArrayList("oldMedia");
            ArrayList<PhotoStateData> photoList = savedInstanceState.getParcelableArrayList("photoList");
            ArrayList<String> urlList = savedInstanceState.getStringArrayList("urlList");

            // Indices are resolved against the article extra again. This relies on the same
            // article being delivered when the activity is recreated.
            for (Integer index : oldMedia) {
                ArticleMediaData media = article.getMediaData()[index];
                addExistingMedia(media);
                if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore Old Media : " + media.getMediaUid() );
            }
            if (photoList.size()>0) {
                pendingPhotos = photoList.toArray(new PhotoStateData[0]);
                if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore Photo : " + pendingPhotos.length );
                // Saved photos are decoded again. Their rows are added in the load command's
                // completion callback, not in this loop.
                loadSelectedPhotos();
            }
            for (String url : urlList) {
                addWebLinkView(url);
                if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore URL Link : " + url );
            }
        } else if (article != null) { /// 수정모드일 때, 기존 미디어를 테이블에 추가한다.
            contentEdit.setText(article.getText());
            // In edit mode with no saved state, the editor and the media list start from the
            // article as it was loaded.
            for (ArticleMediaData data : article.getMediaData()) addExistingMedia(data);
        }

        findViewById(R.id.tv_open_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOpenModeDialog();
            }
        });

        // Sets the photo button state and noWebLinks for the rows restored above, and also
        // refreshes the send button.
        updateMediaButtons();
    }

    /** 공유 범위를 선택하는 다이얼로그를 보여준다.*/
    void showOpenModeDialog() {
        final String[] items = { getString(R.string.petcafe_ui_open_mode_public), getString(R.string.petcafe_ui_open_mode_private) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                // Item 0 is the public label and item 1 the private one, matching the order in
                // items.
                publicMode = (index==0);
                updateOpenModeText();
            }
        });
        builder.show();
    }

    /**
     * Replaces the current selection with "#", or inserts it at the cursor when nothing is
     * selected. Negative selection positions are clamped to 0, and min/max orders the range
     * whether it was selected forward or backward.
     */
    void insertHashTag() {
        int start = Math.max(contentEdit.getSelectionStart(), 0);
        int end = Math.max(contentEdit.getSelectionEnd(), 0);
        contentEdit.getText().replace(Math.min(start, end), Math.max(start, end), "#", 0, 1);
    }

    /**
     * Finds media by identity among the article's media, not by equality. Returns -1 when there is
     * no article, no media array, or no match.
     */
    int indexOfMedia(ArticleMediaData data) {
        if (article == null) return -1;

        ArticleMediaData[] medias = article.getMediaData();
        if (medias == null) return -1;

        int count = medias.length;
        for (int i=0; i<count; ++i) {
            if (medias[i]==data) return i;
        }

        return -1;
    }

    void pickPhotos() {
        photoLoader = new PhotoLibraryLoader();
        // The last argument is the remaining photo capacity; for example, with 2 photo rows it is
        // 5 - 2 = 3.
        photoLoader.takeMultiplePhotoFromAlbum(this, 3, this, MAX_PHOTO_COUNT-countPhotoMedia());
    }

    @Override
    public void onPhotoLoaded(String[] photoPath) {
        // A cancelled or empty pick leaves pendingPhotos unchanged.
        if ((photoPath ==null) || (photoPath.length==0)) return;

        // DO Execute Load Photo
        int count = photoPath.length;
        pendingPhotos = new PhotoStateData[count];
        for (int i=0; i<count; ++i) pendingPhotos[i] = new PhotoStateData(photoPath[i]);
        loadSelectedPhotos();
    }

    void loadSelectedPhotos() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleLoadingPhotos");

        // Nothing is done when there are no pending photos.
        if (pendingPhotos==null) return;

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "LoadPhotoCommand Execute");

        AlertUtil.showProgress(this);
        LoadPhotoCommand command = new LoadPhotoCommand(pendingPhotos, 1024, 652, 542, true);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AlertUtil.hideProgress(WriteArticleActivity.this);
                // pendingPhotos is cleared before rows are added, so a later state save does not
                // decode these photos a second time.
                pendingPhotos = null;

                PhotoStateData[] photoList = ((LoadPhotoCommand)command).getPhotoList();
                if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "LoadPhotoCommand Result : " + photoList.length);

                for (PhotoStateData photo : photoList) {
                    // A photo whose bitmap failed to decode is logged and skipped, so fewer rows
                    // than picked photos can appear.
                    if (photo.getBitmap()!=null) {
                        addPhotoView(photo);
                    } else {
                        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Loading Bitmap Failed ; " + photo.getUri());
                    }
                }

            }
        });

        command.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo loader sees results first; only results it does not claim reach the default
        // handling.
        if (photoLoader != null && photoLoader.handleOnActivityResult(requestCode, resultCode, data)) return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (photoLoader != null && photoLoader.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults)) return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Finishes immediately when nothing is unsaved. Otherwise it asks first and finishes only on
     * confirmation. Returns whether the dialog was shown.
     */
    boolean confirmClose() {
        boolean ret = hasUnsavedChanges();
        if (!ret) {
            finish();
        } else {
            AlertUtil.showAlertConfirm(this, getString(R.string.petcafe_alert_confirm_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, null);
        }

        return ret;
    }

    String getContentText() {
        // Trimmed, so text made only of whitespace counts as empty everywhere it is checked.
        return contentEdit.getText().toString().trim();
    }

    boolean isContentEmpty() {
        return getContentText().length()==0;
    }

    void updateSendButton() {
        boolean emptyText = isContentEmpty();
        boolean emptyMedia = mediaContainer.getChildCount()==0;
        // Sending is allowed when there is either non-blank text or at least one media row.
        sendButton.setEnabled(!(emptyText && emptyMedia));
    }

    void submitArticle() {
        String text = getContentText();

        //비속어체크
        String badword = WordManager.getInstance().checkBadWords(text);
        if (badword != null) {
            AlertUtil.showAlertOK(this, badword);
            return;
        }

        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("WriteArticle"));
        command.setOnCommandResult(this);
        command.addPostBodyVariable("text", text);
        command.addPostBodyVariable("tseq", "" + transactionSeq);
        // "A" is sent for public and "F" for private, the same codes onCreate reads back from the
        // article.
        command.addPostBodyVariable("publicType", publicMode?"A":"F");

        // In edit mode, the command is tagged as an update and lists the uids of original media
        // that no longer have a row.
        if (article != null) { ////////////////// 수정모드
            command.addPostBodyVariable("articleUid", article.getArticleUid());
            command.setTag(TAG_UPDATE);

            // 삭제한 미디어 정보
            String uids = null;
            for (ArticleMediaData media : article.getMediaData()) {
                if (isMediaRemoved(media)) {
                    // Builds a comma-separated list; for example, removing media with uids u1 and
                    // u2 gives "u1,u2".
                    if (uids==null) uids = media.getMediaUid();
                    else uids += "," + media.getMediaUid();
                }
            }
            if (uids != null) command.addPostBodyVariable("deletedUids", uids);
        } else {
            command.setTag(TAG_CREATE);
        }

        // Each kind of media has its own index counter, so updatedUid[0], linkUrl[0] and image[0]
        // can all be sent in one request.
        int updateCount = 0;
        int urlCount = 0;
        int photoCount = 0;
        int count = mediaContainer.getChildCount();
        for (int i=0; i<count; ++i) {
            View child = mediaContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof ArticleMediaData) { /// 기등록된 미디어 수정!!
                ArticleMediaData media = (ArticleMediaData)tag;
                String oldComment = media.getMediaCaption();
                View photo = child.findViewById(R.id.et_photo_comment);
                // An existing row without a caption field, as a link row may be, is skipped and
                // sends nothing.
                if (photo == null) continue;

                String comment = ((EditText)photo).getText().toString().trim();
                // Only changed captions are sent, paired by index with the media uid.
                if (comment.equals(oldComment) == false) {
                    command.addPostBodyVariable("updatedUid[" + updateCount + "]", media.getMediaUid());
                    command.addPostBodyVariable("updatedCaption[" + updateCount + "]", comment);
                    ++updateCount;
                }
            } else if (tag instanceof String) {
                command.addPostBodyVariable("linkUrl[" + urlCount + "]", (String) tag);
                ++urlCount;
            } else {
                // Any tag that is neither existing media nor a String is treated as a new photo
                // and sends its image, thumbnail and trimmed caption under the same index.
                PhotoStateData photo = (PhotoStateData) tag;
                command.addJPGBitmapVariable("image[" + photoCount + "]", photo.getBitmap());
                command.addJPGBitmapVariable("thumb[" + photoCount + "]", photo.getThumbnail(), 85);

                String comment = ((EditText) child.findViewById(R.id.et_photo_comment)).getText().toString().trim();
                command.addPostBodyVariable("caption[" + photoCount + "]", comment);

                ++photoCount;
            }
        }

        command.execute();
    }

    /**
     * Checks by identity whether any row still carries this exact media object. With an empty
     * container it returns true for every media item.
     */
    boolean isMediaRemoved(ArticleMediaData media) {
        int count = mediaContainer.getChildCount();
        for (int i = 0; i<count; ++ i) {
            if (mediaContainer.getChildAt(i).getTag() == media) return false;
        }
        return true;
    }

    @Override
    public void onCommandCompleted(Command command) {
        AlertUtil.hideProgress(this);

        // The tag set in submitArticle sends both create and update results to the same handler;
        // commands with other tags are only dismissed.
        switch (command.getTag()) {
            case TAG_CREATE:
            case TAG_UPDATE:
                handleWriteResult((JSONCommand)command);
                break;
        }
    }

    void handleWriteResult(JSONCommand command ) {
        // A non-zero error code shows the server message and keeps the screen open so the user can
        // retry.
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
            return;
        }

        // 1. notify listeners
        EventDispatcher.getInstance().dispatchEvent(64, null);
        if (article != null) EventDispatcher.getInstance().dispatchEvent(69, article.getArticleUid());
        finish();
    }

    /**
     * Builds a row for media already on the article: a photo row loaded from its large-photo URL
     * with an editable caption, or a link preview row. It does not refresh the media buttons;
     * callers do that.
     */
    void addExistingMedia(ArticleMediaData media) {
        LinearLayout mediaView;
        if (media.getMediaType() == ArticleMediaData.MediaType.Photo) {
            mediaView = (LinearLayout) safeInflate(R.layout.view_media_photo_edit);
            mediaView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row view is taken to be the button's grandparent, so the delete button
                    // must sit two levels under the row root in the layout.
                    pendingRemoveView = (View)(v.getParent().getParent());
                    onMediaDeleteRequested(true);
                }
            });
            final SimpleDraweeView photoView = mediaView.findViewById(R.id.iv_old_photo);

            // Load Photo
            photoView.setController(Fresco.newDraweeControllerBuilder().setUri(Uri.parse(Constants.getLargePhotoUrl(media.getUrl()))).setOldController(photoView.getController()).setControllerListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);

                    // Set AspectRatio
                    setAspectRatio(photoView, imageInfo.getWidth(), imageInfo.getHeight());
                }

            }).build());

            mediaView.setTag(media);
            ((EditText)mediaView.findViewById(R.id.et_photo_comment)).setText(media.getMediaCaption());
        } else {
            mediaView = (LinearLayout) safeInflate(R.layout.view_media_web_edit);
            mediaView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingRemoveView = (View)(v.getParent().getParent());
                    onMediaDeleteRequested(false);
                }
            });

            WebLinkPreviewView previewView = mediaView.findViewById(R.id.web_view);
            previewView.setUrl(media.getUrl());
            mediaView.setTag(media);
        }

        mediaContainer.addView(mediaView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Fits the view to the screen width minus 15dp on each side and scales the height to keep the
     * image ratio. For example, with 990px available, a 2000x1000 image gets a height of 1000 *
     * 990 / 2000 = 495. The width is expected to be non-zero.
     */
    void setAspectRatio(View anchor, int width, int height) {
        // 화면 폭에 맞춰 이미지 비율대로 높이를 정한다.
        int displayWidth = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(15) * 2;
        int newHeight = height * displayWidth / width;
        anchor.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, newHeight));
    }

    void addPhotoView(PhotoStateData photo) {
        // New photo rows share the existing-photo layout but show the decoded bitmap directly.
        LinearLayout view = (LinearLayout) safeInflate(R.layout.view_media_photo_edit);

        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingRemoveView = (View)(v.getParent().getParent());
                onMediaDeleteRequested(true);
            }
        });

        Bitmap bitmap = photo.getBitmap();
        ImageView photoView = view.findViewById(R.id.iv_photo);
        photoView.setImageBitmap(bitmap);
        // The bitmap is already in memory, so the aspect ratio can be applied right away.
        setAspectRatio(photoView, bitmap.getWidth(), bitmap.getHeight());

        view.setTag(photo);
        mediaContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        updateMediaButtons();
    }

    // Web Link
    void addWebLinkView(String url) {
        if (!url.toLowerCase().startsWith("http")) url = "http://" + url;

        LinearLayout view = (LinearLayout) safeInflate(R.layout.view_media_web_edit);
        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingRemoveView = (View)(v.getParent().getParent());
                onMediaDeleteRequested(false);
            }
        });

        WebLinkPreviewView previewView = view.findViewById(R.id.web_view);
        previewView.setUrl(url);
        // The stored URL tag is what gets saved on rotation and posted as linkUrl.
        view.setTag(url);
        mediaContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        updateMediaButtons();
    }

    /**
     * Photo and link rows are removed the same way; isPhoto does not change the result.
     */
    void onMediaDeleteRequested(boolean isPhoto) {
        removePendingView();
    }

    void removePendingView() {
        // Guards against a second call after the row has already been removed.
        if (pendingRemoveView == null) return;
        mediaContainer.removeView(pendingRemoveView);
        pendingRemoveView = null;
        updateMediaButtons();
    }

    /**
     * Limits new photos to MAX_PHOTO_COUNT by disabling and dimming the photo button, re-arms link
     * extraction when no link remains, and refreshes the send button.
     */
    void updateMediaButtons() {
        int photoCount = countPhotoMedia();
        int urlCount = countWebLinks();
        boolean enablePhoto = photoCount < MAX_PHOTO_COUNT;
        noWebLinks = urlCount<1;

        findViewById(R.id.tv_add_photo).setEnabled(enablePhoto);
        findViewById(R.id.tv_add_photo).setAlpha(enablePhoto?1.0f:0.5f);
        updateSendButton();
    }

    /**
     * Counts existing non-link media and every tag that is not a String, which covers new photos
     * and any untagged row.
     */
    int countPhotoMedia() {
        int photoCount = 0;
        int count = mediaContainer.getChildCount();
        for (int i=0; i<count; ++i) {
            Object tag = mediaContainer.getChildAt(i).getTag();
            if (tag instanceof ArticleMediaData) {
                if (((ArticleMediaData)tag).getMediaType() != ArticleMediaData.MediaType.WebLink) ++photoCount;
            } else if (!(tag instanceof String)) ++photoCount;
        }

        return photoCount;
    }

    /**
     * Counts existing link media and new link rows tagged with a String URL.
     */
    int countWebLinks() {
        int count1 = 0;
        int count = mediaContainer.getChildCount();
        for (int i=0; i<count; ++i) {
            Object tag = mediaContainer.getChildAt(i).getTag();
            if (tag instanceof ArticleMediaData) {
                if (((ArticleMediaData)tag).getMediaType() == ArticleMediaData.MediaType.WebLink) ++count1;
            } else if (tag instanceof String) ++count1;
        }

        return count1;
    }

    @Override
    protected String getScreenName() {
        return "펫카페 글쓰기";
    }
}
