/*
 * Static helpers that load, measure, transform and save Android bitmaps from URLs, resources,
 * assets, files, zip entries and content URIs. Decoding goes through BitmapFactory, and several
 * loaders catch OutOfMemoryError, run System.gc() and retry the same decode once. Most helpers
 * catch their errors and return null or false instead of throwing. The URI-based decoders first
 * read only the image bounds and pick a power-of-two sample size. They then decode again from a
 * reopened stream and pass the result through rotateBitmap, using the EXIF value from
 * getExifOrientation, which turns content URIs into file paths through getRealPathFromURI.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings("unused")
public class ImageUtil {

	/**
	 * Goes through java.net.URL, so only schemes that URL knows, such as http or file, can be
	 * opened. A content URI throws MalformedURLException, which is an IOException, so it is caught
	 * and null is returned.
	 */
	public static Point getImageSize(Uri uri) {
		Point imageSize = null;
		InputStream is = null;
		try {
			URL url = new URL(uri.toString());
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, so even
			// a large image is measured cheaply.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opt);
			imageSize = new Point(opt.outWidth, opt.outHeight);
		} catch (IOException e) {
		}
		// Runs on both the success and the failure path; is is still null if the failure came
		// before a stream was obtained.
		FileUtil.safeCloseInputStream(is);
		return imageSize;
	}

	@SuppressWarnings("deprecation")
	public static Bitmap loadBitmapFromResource(Context context, String resourceName) {
		Resources res = context.getResources();
		// getIdentifier returns 0 when this package has no drawable with that name, and that case
		// returns null instead of attempting a decode.
		int id = res.getIdentifier(resourceName, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		} else {
			return BitmapFactory.decodeResource(res, id);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Drawable getDrawable(Context context, int id) {
		Drawable drawable;
		// The two-argument getDrawable exists only from Lollipop on. On older platforms the call
		// throws NoSuchMethodError, and control falls through to the deprecated one-argument form
		// below. A null theme means no theme attributes are resolved.
		try {
			drawable = context.getResources().getDrawable(id, null);
			return drawable;
		} catch (Throwable e) {
		}
		drawable = context.getResources().getDrawable(id);
		return drawable;
	}

	public static Bitmap createBitmapFromView(View view) {
		// The bitmap takes the view's current laid-out size, so the view must already be measured.
		// A width or height of 0 makes createBitmap throw IllegalArgumentException.
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		view.draw(canvas);
		return returnedBitmap;
	}

	public static Bitmap createImageFromFile(String pFileName) {
		// A sample size of 1 decodes at full resolution.
		return createImageFromFile(pFileName, 1);
	}

	public static Bitmap createImageFromBuffer(byte[] pImageBufferArray, int pBitmapOptions) {
		Bitmap bitmapImage = null;
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// inSampleSize N keeps every Nth pixel in each dimension, so 4 turns a 4000x3000 image
		// into 1000x750. BitmapFactory treats values below 1 as 1.
		bfo.inSampleSize = pBitmapOptions;
		try {
			bitmapImage = BitmapFactory.decodeByteArray(pImageBufferArray, 0, pImageBufferArray.length, bfo);
		} catch (OutOfMemoryError outMemErr) {
			try {
				// try to free up memory then try again
				System.gc();
				bitmapImage = BitmapFactory.decodeByteArray(pImageBufferArray, 0, pImageBufferArray.length, bfo);
			} catch (Throwable ex) {
			}
		} catch (Throwable ex) {
			// Any failure other than running out of memory is printed and leaves the result null.
			ex.printStackTrace();
		}
		return bitmapImage;
	}

	/**
	 * Writes the entry's pixel size into the caller's Point and returns false when the entry is
	 * missing or cannot be read. The bounds-only decode allocates no pixel memory.
	 */
	public static boolean createBitmapSizeFromZipFile(ZipFile zipFile, String entryFileName, Point size) {
		ZipEntry zipEntry = zipFile.getEntry(entryFileName);
		if (zipEntry == null) {
			return false;
		}

		InputStream is = null;
		boolean isSuccess = true;
		try {
			is = zipFile.getInputStream(zipEntry);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opt);
			size.set(opt.outWidth, opt.outHeight);
		} catch (Throwable e) {
			isSuccess = false;
			e.printStackTrace();
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	public static Bitmap createBitmapFromZipFile(ZipFile zipFile, ZipEntry entry) throws IOException {
		// A null entry returns null. An IOException from opening the entry reaches the caller,
		// while undecodable data gives a null bitmap from decodeStream.
		if (entry == null)
			return null;

		InputStream is = zipFile.getInputStream(entry);
		Bitmap bmp = BitmapFactory.decodeStream(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmp;
	}

	public static Bitmap createBitmapFromZipFile(ZipFile zipFile, String entryFileName) throws IOException {
		// Looks the entry up by name and delegates to the overload above; an unknown name returns
		// null without throwing.
		ZipEntry zipEntry = zipFile.getEntry(entryFileName);
		if (zipEntry == null) {
			return null;
		}

		return createBitmapFromZipFile(zipFile, zipEntry);
	}

	public static Bitmap createImageFromFile(String pFileName, int pBitmapOptions) {
		InputStream is = null;
		Bitmap bitmapImage = null;
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inSampleSize = pBitmapOptions;
		try {
			File file = new File(pFileName);
			is = new FileInputStream(file);
			bitmapImage = BitmapFactory.decodeStream(is, null, bfo);
		} catch (OutOfMemoryError outMemErr) {
			try {
				// try to free up memory then try again
				System.gc();
				// The first decode has already consumed part of the stream, so it is closed and
				// the file reopened. The retry then starts from the first byte.
				FileUtil.safeCloseInputStream(is);
				is = new FileInputStream(pFileName);
				bitmapImage = BitmapFactory.decodeStream(is, null, bfo);
			} catch (Throwable ex) {
			}
		} catch (IOException e) {
		} catch (Throwable e) {
		}

		// Closes whichever stream is current: the original one, or the reopened one after a retry.
		// Every error path ends with whatever bitmap was decoded, usually null.
		if (is != null) {
			try {
				is.close();
			} catch (Throwable e) {
			}
		}
		return bitmapImage;
	}

	/**
	 * Only a thrown error, such as a missing asset, leads to false. Data that cannot be decoded
	 * makes decodeStream return null, and that null is still set on the view with a true result.
	 */
	@SuppressWarnings("deprecation")
	public static boolean setImageViewBitmapFromAssets(Activity activity, String assetPath, ImageView imageView) {
		InputStream inputStream = null;
		try {
			inputStream = activity.getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			imageView.setImageBitmap(bitmap);
			inputStream.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeCloseInputStream(inputStream);
		}
		return false;
	}

	public static boolean setImageViewBitmapFromFile(String assetPath, ImageView imageView, String parentDirPath) {

		String fileName;
		// An empty or null parent directory means assetPath is used as given. Otherwise the two
		// are joined with a single slash, so "skins" and "btn.png" give "skins/btn.png".
		if (parentDirPath != null && parentDirPath.length() > 0) {
			fileName = parentDirPath + "/" + assetPath;
		} else {
			fileName = assetPath;
		}

		InputStream inputStream = null;
		try {
			File file = new File(fileName);
			inputStream = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			imageView.setImageBitmap(bitmap);
			inputStream.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeCloseInputStream(inputStream);
		}
		return false;
	}

	/**
	 * setBackgroundDrawable is the deprecated setter, hence the suppression. Building the
	 * BitmapDrawable with the activity's resources gives it the screen density, so it is scaled
	 * like resource images.
	 */
	@SuppressWarnings("deprecation")
	public static boolean setViewBackgroundFromAssets(Activity activity, String assetPath, View view) {
		InputStream inputStream = null;
		try {
			inputStream = activity.getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
			inputStream.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeCloseInputStream(inputStream);
		}
		return false;
	}

	/**
	 * Uses the same path joining as setImageViewBitmapFromFile, but the decoded image becomes the
	 * view's background.
	 */
	public static boolean setViewBackgroundFromFile(Activity activity, String assetPath, View view, String parentDirPath) {
		String fileName;
		if (parentDirPath != null && parentDirPath.length() > 0) {
			fileName = parentDirPath + "/" + assetPath;
		} else {
			fileName = assetPath;
		}

		InputStream inputStream = null;
		try {
			File file = new File(fileName);
			inputStream = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
			inputStream.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeCloseInputStream(inputStream);
		}
		return false;
	}

	/**
	 * Uses the same path joining and return rules as the other file loaders, but sets the image
	 * shown on the button.
	 */
	public static boolean setImageButtonImageFromFile(Activity activity, String assetPath, ImageButton imageButton,
			String parentDirPath) {

		String fileName;
		if (parentDirPath != null && parentDirPath.length() > 0) {
			fileName = parentDirPath + "/" + assetPath;
		} else {
			fileName = assetPath;
		}

		InputStream inputStream = null;
		try {
			File file = new File(fileName);
			inputStream = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			imageButton.setImageBitmap(bitmap);
			inputStream.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeCloseInputStream(inputStream);
		}
		return false;
	}

	/**
	 * When isUpdateImageIfFileExist is true and a local file exists and decodes, that bitmap is
	 * returned with no network access. Otherwise the URL is fetched, and only a 200 response
	 * overwrites pLocalFilePath; the bitmap is then decoded from that file. After any other status
	 * the file is not touched, so the final decode reads whatever file was already there, or
	 * yields null.
	 */
	public static Bitmap downloadImageFromUrl(String imageUrl, String pLocalFilePath, boolean isUpdateImageIfFileExist) {
		Bitmap bitmap = null;
		if (isUpdateImageIfFileExist && FileUtil.fileExists(pLocalFilePath)) {
			// File exist then load from local
			bitmap = createImageFromFile(pLocalFilePath);
		}

		if (bitmap != null) {
			return bitmap;
		}

		URL url;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			url = new URL(imageUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			int responseCode;
			// The 10000 ms limit applies only to opening the connection, not to reading the body.
			urlConnection.setConnectTimeout(10000);
			// Bypasses the HTTP cache so a fresh copy is fetched each time.
			urlConnection.setUseCaches(false);
			responseCode = urlConnection.getResponseCode();

			if (responseCode == 200) {
				File file = new File(pLocalFilePath);
				fileOutputStream = new FileOutputStream(file);
				inputStream = urlConnection.getInputStream();
				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				// The body is copied in 1 KB chunks, and read returns -1 at end of stream, which
				// ends the loop.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, bufferLength);
				}
				fileOutputStream.close();
				urlConnection.disconnect();
			}
		} catch (Throwable e) {
			// Any failure, including a write error part-way through, returns null, even if a
			// usable local copy exists.
			return null;
		} finally {
			FileUtil.safeCloseInputStream(inputStream);
			FileUtil.safeCloseOutputStream(fileOutputStream);
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// bitmap is always null here, because a successful local load returned earlier. The file
		// just written is decoded now.
		if (bitmap == null) {
			bitmap = createImageFromFile(pLocalFilePath);
		}

		return bitmap;
	}

	/**
	 * Unlike downloadImageFromUrl, this decodes straight from the connection without a status
	 * check, a timeout or a local copy. Errors are printed and null is returned.
	 */
	public static Bitmap loadFromUrl(String url) {

		URL pathUrl = null;

		try {
			pathUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		Bitmap bitmap = null;
		InputStream is = null;
		try {
			URLConnection conn = pathUrl.openConnection();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		FileUtil.safeCloseInputStream(is);
		return bitmap;
	}

	public static boolean saveBitmapToPng(Bitmap bitmap, String pLocalFilePath) {
		boolean isSuccess = false;

		// The parent directory is the text before the last '/', so the path must contain a slash.
		// Without one, lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int pos = pLocalFilePath.lastIndexOf('/');
		String directory = pLocalFilePath.substring(0, pos);
		FileUtil.makeDirectory(directory);

		File file = new File(pLocalFilePath);

		FileOutputStream fileOutputStream;

		try {
			fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		// PNG is lossless, so the quality value 100 has no effect. compress returns false if
		// encoding fails, and that becomes the result unless closing the file fails.
		isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

		try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return isSuccess;
	}

	public static boolean saveBitmapToJpg(Bitmap bitmap, String pLocalFilePath, int jpgQuality) {
		boolean isSuccess = false;

		// Same directory rule as saveBitmapToPng: the path must contain a '/'.
		int pos = pLocalFilePath.lastIndexOf('/');
		String directory = pLocalFilePath.substring(0, pos);
		FileUtil.makeDirectory(directory);

		File file = new File(pLocalFilePath);

		FileOutputStream fileOutputStream;

		try {
			fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		// jpgQuality runs from 0 to 100; higher values keep more detail and give larger files.
		isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, jpgQuality, fileOutputStream);

		try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return isSuccess;
	}

	/**
	 * imagePath is the source bitmap. The rotation is applied first, then a horizontal flip.
	 * createBitmap shifts the transformed bounds back to the origin, so the negative scale needs
	 * no translation, and 90 degrees on a 400x300 bitmap gives 300x400. filter=true smooths the
	 * resampled pixels.
	 */
	public static Bitmap rotateImage(Bitmap imagePath, int degrees, boolean isMirror) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);

		if (isMirror) {
			matrix.postScale(-1f, 1f);
		}

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(imagePath, 0, 0, imagePath.getWidth(), imagePath.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				bitmap = Bitmap.createBitmap(imagePath, 0, 0, imagePath.getWidth(), imagePath.getHeight(), matrix, true);

			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * id is the MediaStore row id of the image or video. MINI_KIND asks for the larger thumbnail
	 * and MICRO_KIND for the small square one. Only OutOfMemoryError is caught on the first
	 * attempt, so other exceptions reach the caller, while a failed retry returns null.
	 */
	public static Bitmap loadThumbnail(boolean isVideo, long id, ContentResolver cr, boolean isMiniKind) {
		Bitmap b;
		int kind = isVideo ? isMiniKind ? MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND
				: isMiniKind ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
		try {
			if (isVideo) {
				b = MediaStore.Video.Thumbnails.getThumbnail(cr, id, kind, null);
			} else {
				b = MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, null);
			}
		} catch (OutOfMemoryError outMemErr) {
			try {
				// try to free up memory then try again
				System.gc();
				if (isVideo) {
					b = MediaStore.Video.Thumbnails.getThumbnail(cr, id, kind, null);
				} else {
					b = MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, null);
				}
			} catch (Throwable ex) {
				b = null;
			}
		}
		return b;

	}

	/**
	 * First an opaque rounded rectangle is drawn as a mask. Then the source is drawn with SRC_IN,
	 * which keeps source pixels only where the mask has alpha, so the corners stay transparent.
	 * The mask colour never shows; only its alpha matters.
	 */
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int radius) {
		Paint paint = new Paint();

		Bitmap roundedBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundedBmp);

		int color = 0xff424242;
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears to fully transparent, so pixels outside the rounded rectangle have zero alpha for
		// SRC_IN.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return roundedBmp;
	}

	public static Bitmap createThumbnail(Context context, Uri imageUri, int imageSizeForThumbnail) {
		Bitmap thumbnail = null;
		InputStream input = null;
		try {
			// //////// Decode bitmap ///////////////
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;
			ContentResolver resolver = context.getContentResolver();
			input = resolver.openInputStream(imageUri);
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);

			// The bounds pass has consumed the stream, so it is closed here and reopened for the
			// real decode.
			input.close();
			// ///////////////////////////////////////

			// ///////////////////////////////////////
			// Find suitable sized thumbnail image
			int scaledWidth, scaledHeight, finalSize = 1;
			scaledWidth = onlyBoundsOptions.outWidth;
			scaledHeight = onlyBoundsOptions.outHeight;
			// Halves both sides and doubles the sample size while both exceed the target. It stops
			// once either side is at or below the target.
			while ((scaledWidth > imageSizeForThumbnail && scaledHeight > imageSizeForThumbnail)) {
				scaledWidth /= 2;
				scaledHeight /= 2;
				finalSize *= 2;
			}

			// Step back up while a side is below the thumbnail size
			while ((finalSize > 1) && (scaledWidth < imageSizeForThumbnail || scaledHeight < imageSizeForThumbnail)) {
				scaledWidth *= 2;
				scaledHeight *= 2;
				finalSize /= 2;
			}
			// ///////////////////////////////////////

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// Traced for 3000x2000 and a target of 200: halving ends at 187x125 with sample 16,
			// and stepping back gives 374x250 with sample 8. The landscape branch then computes a
			// width of 374*200/250 = 299 and crops x from 49 to 249, giving a 200x200 thumbnail.
			bitmapOptions.inSampleSize = finalSize;
			input = resolver.openInputStream(imageUri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);

			// The branch is chosen from the estimated halved sizes, while the scaling below works
			// on the bitmap actually decoded.
			if (scaledWidth == scaledHeight) {
				// Same width and height. Scale and crop to fit
				thumbnail = Bitmap.createScaledBitmap(bitmap, imageSizeForThumbnail, imageSizeForThumbnail, false);
			} else {
				if (scaledWidth > scaledHeight) {
					// Landscape orientation
					final int targetWidth = scaledWidth * imageSizeForThumbnail / scaledHeight;
					bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, imageSizeForThumbnail, false);
					thumbnail = cropBitmap(bitmap, new Rect((bitmap.getWidth() - imageSizeForThumbnail) / 2, 0,
							(bitmap.getWidth() - imageSizeForThumbnail) / 2 + imageSizeForThumbnail, imageSizeForThumbnail));
				} else {
					// Portrait orientation
					final int targetHeight = scaledHeight * imageSizeForThumbnail / scaledWidth;
					bitmap = Bitmap.createScaledBitmap(bitmap, imageSizeForThumbnail, targetHeight, false);
					thumbnail = cropBitmap(bitmap, new Rect(0, (bitmap.getHeight() - imageSizeForThumbnail) / 2, imageSizeForThumbnail,
							(bitmap.getHeight() - imageSizeForThumbnail) / 2 + imageSizeForThumbnail));
				}
			}
			// EXIF orientation is applied after cropping. For the square thumbnail a quarter turn
			// keeps the same size.
			thumbnail = rotateBitmap(thumbnail, getExifOrientation(context, imageUri));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// input is the reopened stream here, unless an error came before it was reopened.
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return thumbnail;
	}

	/**
	 * Scales so the shorter side equals bitmapSize, then crops a centred square. A square source
	 * takes the portrait branch with a crop offset of 0. For 800x600 and 100, the width becomes
	 * 800*100/600 = 133 and the crop runs from x 16 to x 116.
	 */
	public static Bitmap createThumbnail(Bitmap bitmap, int bitmapSize) {
		Bitmap thumbnail = null;
		try {
			int scaledWidth, scaledHeight;
			scaledWidth = bitmap.getWidth();
			scaledHeight = bitmap.getHeight();

			if (scaledWidth > scaledHeight) {
				// Landscape orientation
				final int targetWidth = scaledWidth * bitmapSize / scaledHeight;
				bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, bitmapSize, false);
				thumbnail = cropBitmap(bitmap, new Rect((bitmap.getWidth() - bitmapSize) / 2, 0, (bitmap.getWidth() - bitmapSize) / 2
						+ bitmapSize, bitmapSize));
			} else {
				// Portrait orientation
				final int targetHeight = scaledHeight * bitmapSize / scaledWidth;
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize, targetHeight, false);
				thumbnail = cropBitmap(bitmap, new Rect(0, (bitmap.getHeight() - bitmapSize) / 2, bitmapSize, (bitmap.getHeight() - bitmapSize) / 2
						+ bitmapSize));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return thumbnail;
	}

	/**
	 * Compares aspect ratios by cross-multiplying. If w*H > h*W, the source is wider than the
	 * target box, so the height is matched and the width cropped. For 1000x500 into 200x200,
	 * 1000*200 > 500*200, the width becomes 400, and the crop runs from x 100 to x 300.
	 */
	public static Bitmap createThumbnail(Bitmap bitmap, int bitmapSizeW, int bitmapSizeH) {
		Bitmap thumbnail = null;
		try {
			int scaledWidth, scaledHeight;
			scaledWidth = bitmap.getWidth();
			scaledHeight = bitmap.getHeight();

			if (scaledWidth * bitmapSizeH > scaledHeight * bitmapSizeW) {
				// Landscape orientation
				final int targetWidth = scaledWidth * bitmapSizeH / scaledHeight;
				bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, bitmapSizeH, false);
				thumbnail = cropBitmap(bitmap, new Rect((bitmap.getWidth() - bitmapSizeW) / 2, 0, (bitmap.getWidth() - bitmapSizeW) / 2
						+ bitmapSizeW, bitmapSizeH));
			} else {
				// Portrait orientation
				final int targetHeight = scaledHeight * bitmapSizeW / scaledWidth;
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSizeW, targetHeight, false);
				thumbnail = cropBitmap(bitmap, new Rect(0, (bitmap.getHeight() - bitmapSizeH) / 2, bitmapSizeW, (bitmap.getHeight() - bitmapSizeH) / 2
						+ bitmapSizeH));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return thumbnail;
	}

	/**
	 * Follows the same bounds pass as createThumbnail, but without the step-back loop or crop. The
	 * sample is the first power of two at which a side reaches imageSizeForThumbnail or below, so
	 * one side can come out smaller than the target. For 4000x3000 and 500, that gives
	 * inSampleSize 8 and about 500x375.
	 */
	public static Bitmap decodeBitmapFromUri(Context context, Uri imageUri, int imageSizeForThumbnail) {
		Bitmap bitmap = null;
		InputStream input = null;
		try {
			BitmapFactory.Options onlyBoundsOptions;
			final ContentResolver resolver = context.getContentResolver();

			// //////// Decode bitmap ///////////////
			onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;
			input = resolver.openInputStream(imageUri);
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);

			input.close();
			// ///////////////////////////////////////

			// ///////////////////////////////////////
			// Find suitable sized thumbnail image
			int scaledWidth, scaledHeight, finalSize = 1;
			scaledWidth = onlyBoundsOptions.outWidth;
			scaledHeight = onlyBoundsOptions.outHeight;
			while ((scaledWidth > imageSizeForThumbnail && scaledHeight > imageSizeForThumbnail)) {
				scaledWidth /= 2;
				scaledHeight /= 2;
				finalSize *= 2;
			}
			// ///////////////////////////////////////

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = finalSize;
			input = resolver.openInputStream(imageUri);
			bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);

			bitmap = rotateBitmap(bitmap, getExifOrientation(context, imageUri));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * orientation is an EXIF orientation value. 1, and any value outside 2 to 8, returns the input
	 * unchanged. Otherwise a new transformed bitmap is returned, and on OutOfMemoryError or any
	 * other error the input bitmap is returned as it was.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

		if (orientation == 1) {
			return bitmap;
		}

		try {
			Matrix matrix = new Matrix();
			switch (orientation) {
			case 2:
				// 2: mirrored horizontally.
				matrix.setScale(-1, 1);
				break;
			case 3:
				// 3: upside down.
				matrix.setRotate(180);
				break;
			case 4:
				// 4: a 180-degree turn followed by a horizontal mirror, which together make a
				// vertical flip.
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case 5:
				// 5 and 7 combine a quarter turn with a mirror.
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case 6:
				// 6 and 8 are plain quarter turns in opposite directions.
				matrix.setRotate(90);
				break;
			case 7:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case 8:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
			}

			try {
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return bitmap;
		}
	}

	/**
	 * Turns the URI into a file path for ExifInterface. Content URIs go through the media
	 * provider, file URIs use their path part, and any other URI is passed on as its full text. A
	 * missing orientation tag gives ORIENTATION_NORMAL, which is 1, and any failure also returns
	 * 1, so callers apply no transform.
	 */
	public static int getExifOrientation(Context context, Uri imageUri) {
		try {
			String filePath = imageUri.toString();

			if (filePath.startsWith("content:")) {
				filePath = getRealPathFromURI(context, imageUri);
			} else if (filePath.startsWith("file:")) {
				filePath = imageUri.getPath();
			}

			ExifInterface exifInterface = new ExifInterface(filePath);
			int exifOrientationAttr = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			return exifOrientationAttr;

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 1;
	}

	public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
		// The rect must lie inside the bitmap, or createBitmap throws IllegalArgumentException.
		final Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
		return croppedBitmap;
	}

	public static String getRealPathFromURI(Context context, Uri contentUri) {
		ContentResolver resolver = context.getContentResolver();

		// Document URIs from the storage access framework exist from API 19 and are looked up by
		// document id. Any other content URI is queried directly for its DATA column.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {
			return getPathForV19AndUp(resolver, contentUri);
		}
		return getPathForPreV19(resolver, contentUri);
	}

	public static String getPathForPreV19(ContentResolver contentResolver, Uri contentUri) {
		// Returns null when the query yields no rows.
		Cursor cursor = contentResolver.query(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		String realPath = null;
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			realPath = cursor.getString(index);
		}
		cursor.close();
		return realPath;
	}

	@TargetApi(19)
	public static String getPathForV19AndUp(ContentResolver contentResolver, Uri contentUri) {
		String documentId = DocumentsContract.getDocumentId(contentUri);
		// Split at colon, use second item in the array
		String id = documentId.split(":")[1];

		String[] column = { MediaStore.Images.Media.DATA };
		String selector = MediaStore.Images.Media._ID + "=?";
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, selector, new String[] { id }, null);

		String filePath = "";
		int columnIndex = cursor.getColumnIndex(column[0]);
		if (cursor.moveToFirst()) {
			filePath = cursor.getString(columnIndex);
		}
		cursor.close();
		return filePath;
	}
}
