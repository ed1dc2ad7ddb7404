/*
 * Previews a captured wallpaper bitmap and offers three actions. Recapture fires UI command 20 and
 * dismisses. Save copies the image file to a new external photo path, asks the media scanner to
 * index it and shows an alert. Share opens a system chooser for the file. Every dismiss deletes
 * the file at filePath, so saving and sharing must read it while the popup is open.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import app.util.AlertUtil;
import app.util.FileUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.io.File;

public class ShareWallpaperPopupView extends LightPopupView {
	String filePath;
	Bitmap wallpaper;

	public ShareWallpaperPopupView(Context context, LightPopupViewController controller, UICommandIntf cmdIntf, Bitmap wallpaper, String filePath) {
		super(context, controller);

		this.filePath = filePath;
		this.wallpaper = wallpaper;

		setUiCommandListener(cmdIntf);
	}

	@Override
	protected View getContentView() {
		contentView = safeInflate(R.layout.popup_share_wallpaper);

		ImageView iv = (ImageView) contentView.findViewById(R.id.iv_wallpaper);
		iv.setImageBitmap(wallpaper);

		contentView.findViewById(R.id.btn_re_capture).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				recapture();
			}
		});

		contentView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				saveToGallery();
			}
		});

		contentView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				shareImage();
			}
		});

		// Plays the tap sound once, when the content is built.
		SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);

		return contentView;
	}

	void recapture() {
		// Notify to parent
		fireUICommand(20);
		dismiss();
	}
	void saveToGallery() {
		Context context = getContext();

		// Generate new external photo filename
		String dstPath = Constants.getNewExternalPhotoFilename(false);
		// The copy is made before any dismiss, because dismiss deletes the source file.
		FileUtil.copy(filePath, dstPath);

		Uri result = Uri.parse("file://" + dstPath);

		// Broadcast a MediaScanner.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(result);
		context.sendBroadcast(scanIntent);

		// The popup closes only when the alert is confirmed, and that close also deletes the
		// temporary source.
		AlertUtil.showAlertOK((BaseActivity)controller.getActivity(), context.getString(R.string.photo_alert_saved), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				dismiss();
			}
		});
	}

	// Share created image
	void shareImage() {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpg");
			// Newer Android versions require a content:// URI from the FileProvider instead of a file:// URI.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			} else {
				// The authority is the package name plus ".provider", and it must match the
				// FileProvider declared in the app manifest.
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName()+".provider", new File(filePath)));
			}
			// Any failure, such as no provider or no app to receive the share, is swallowed, and
			// the popup stays open.
			getContext().startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.common_button_share)));
		} catch ( Throwable e ) {
		}
	}

	MediaActionSound shutterSound;

	@Override
	public void show() {
		super.show();
		contentView.setOnClickListener(null);
	}

	@Override
	public void dismiss() {
		if ( shutterSound != null ) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				try {
					shutterSound.release();
				} catch (Throwable e) {
				}
			}
			shutterSound = null;
		}

		// The file is removed after the base dismiss, whichever action led to the close.
		super.dismiss();

		// Remove file if it exists.
		FileUtil.deleteFile(filePath);
	}
}
