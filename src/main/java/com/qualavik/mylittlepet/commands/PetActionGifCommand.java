/*
 * Renders a pet action into an animated GIF file. Each frame bitmap is centred on a 300x300 yellow
 * card with a small logo and a speech balloon holding the given text, then passed to
 * AnimatedGifEncoder with a delay of 100. The encoder calls run in order: start, setSize, addFrame
 * for each frame, then finish, and the stream is closed at the end. Failures set errorCode from -1
 * to -4, while the filename is kept.
 */
package com.qualavik.mylittlepet.commands;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.pattern.ThreadCommand;
import app.util.AnimatedGifEncoder;
import app.util.FileUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.PetBitmapCache;
import com.qualavik.mylittlepet.pet.ActionFrame;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PetActionGifCommand extends ThreadCommand {

    String objectId;
    ObjAction action;
    String text;
    String filename;

    public PetActionGifCommand(String objRootId, ObjAction action, String text) {
        this.objectId = objRootId;
        this.action = action;
        this.text = text;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public void handleCommand() {
        PetBitmapCache.getInstance().clearCache();

        Context context = AppInfo.getInstance().getContext();
        // Set before the file is opened, so getFilename returns a path even when errorCode shows
        // the GIF was not written.
        filename = Constants.getNewExternalPhotoFilename(true, ".gif");

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorCode = -1;
            return;
        }

        final int GIF_IMAGE_SIZE = 300;

        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setDelay(100);
        if(!encoder.start(outputStream)) {
            errorCode = -2;
            // The stream is closed here because the close at the end of the method is never
            // reached.
            FileUtil.safeCloseOutputStream(outputStream);
            return;
        }

        ActionFrame[] frames = action.getFrames();
        final int count = frames.length;

        Point pt = new Point();
        ObjResource resource = ObjResManager.getInstance().loadObjResource(context, "pet", objectId);

        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < count; i++) {
            if (resource.getBitmapSizeForFrame(frames[i], pt)) {
                if (pt.x > maxWidth) maxWidth = pt.x;
                if (pt.y > maxHeight) maxHeight = pt.y;
            }
        }

        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_small_logo);
        Rect iconSrc = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
        // The logo keeps its own size, with its top-left corner fixed at (143, 224) on the 300x300
        // card.
        Rect iconDest = new Rect(143, 224, 143+iconBitmap.getWidth(), 224+iconBitmap.getHeight());

        Bitmap balloonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_memo_balloon);
        Rect balloonSrc = new Rect(0, 0, balloonBitmap.getWidth(), balloonBitmap.getHeight());
        final int BALLOON_OFFSET = 103;
        // The balloon keeps its own size, placed at x 103 and y 1.
        Rect balloonDest = new Rect(BALLOON_OFFSET, 1, balloonBitmap.getWidth()+BALLOON_OFFSET, balloonBitmap.getHeight()+1);

        // The size must be set before the first addFrame call.
        encoder.setSize(GIF_IMAGE_SIZE, GIF_IMAGE_SIZE);

        Paint paint = new Paint();
        paint.setTextSize(17);
        paint.setColor(Color.parseColor("#333333"));
        Rect textBounds = new Rect();

        for(int i=0; i<count; i++) {
            Bitmap bitmap = resource.getBitmapForFrame(frames[i], false);
            // Frames whose bitmap cannot be loaded are left out of the GIF rather than stopping
            // it.
            if(bitmap == null) continue;

            Rect rtSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            int actionImageWidth = bitmap.getWidth();
            int actionImageHeight = bitmap.getHeight();

            // Centring: a 200x180 frame gives offsets (50, 60), drawn at 50..250 by 60..240; a
            // frame wider than 300 gets a negative offset and is cropped at both sides.
            int actionOffsetX = (GIF_IMAGE_SIZE - actionImageWidth) / 2;
            int actionOffsetY = (GIF_IMAGE_SIZE - actionImageHeight) / 2;
            Rect rtActionDest = new Rect(actionOffsetX, actionOffsetY, actionImageWidth + actionOffsetX, actionImageHeight + actionOffsetY);

            Bitmap newBitmap;
            try {
                newBitmap = Bitmap.createBitmap(GIF_IMAGE_SIZE, GIF_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
            } catch (Throwable e) {
                // If the 300x300 ARGB buffer cannot be allocated, that frame is skipped.
                continue;
            }
            newBitmap.eraseColor(Color.parseColor("#FFCE55"));

            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(iconBitmap, iconSrc, iconDest, paint);
            // Anti-aliasing stays on once set, so from the second frame on the logo is drawn with
            // it too.
            paint.setAntiAlias(true);
            canvas.drawBitmap(bitmap, rtSrc, rtActionDest, paint);
            canvas.drawBitmap(balloonBitmap, balloonSrc, balloonDest, paint);

            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Centres the text on x = 197: text measuring 80 pixels wide starts at 157, with its
            // baseline at y 66.
            int textX = 97+100 - (textBounds.width() / 2);
            canvas.drawText(text, textX, 66, paint);
            // Detaches the bitmap from the canvas before it is handed to the encoder.
            canvas.setBitmap(null);
            // After an addFrame failure the remaining frames are dropped, but finish still runs on
            // what was written.
            if(!encoder.addFrame(newBitmap)) {
                errorCode = -3;
                break;
            }
        }

        // finish runs whenever start succeeded, even after -3, and a failure here replaces that -3
        // with -4.
        if(!encoder.finish()) {
            errorCode = -4;
        }
        FileUtil.safeCloseOutputStream(outputStream);
    }
}
