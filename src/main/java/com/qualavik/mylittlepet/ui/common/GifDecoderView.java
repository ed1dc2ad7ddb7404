/*
 * Plays an animated GIF from a raw resource inside an ImageView. The stream is decoded on the
 * calling thread. A background thread then walks the frames, storing each in currentFrame and
 * posting frameUpdater to the handler, which shows it on the handler's thread. Starting another
 * GIF or calling stopRendering ends the old thread, which compares decoder with its own instance
 * and checks rendering. A nonzero width passed to the constructor fixes the measured size.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import app.util.FileUtil;
import app.util.GifDecoder;

import java.io.InputStream;

public class GifDecoderView extends ImageView {
	private volatile GifDecoder decoder;
    private Bitmap         currentFrame;
    private volatile boolean rendering     = false;  
    /**
     * Created on the constructing thread, so frameUpdater is posted to that thread's looper rather
     * than the playback thread.
     */
    final Handler handler = new Handler();
  
    final Runnable    frameUpdater    = new Runnable()
    {
        public void run()
        {
        	if (currentFrame != null && !currentFrame.isRecycled() ) {
        		setImageBitmap(currentFrame);
        	}
        }
    };
    int fixedWidth;
    int fixedHeight;
   
    public GifDecoderView(Context context, int resourceId, int width, int height)  {
    	super(context);
    	playGif(resourceId);
    	fixedWidth = width;
    	fixedHeight = height;
    }
    
    public void playGif(int resourceId) {
    	InputStream stream=getContext().getResources().openRawResource(resourceId);
		if (stream != null) {
			try {
				decodeStream(stream);
			} catch (Throwable e) {
				Log.e("GifDecoderView", "Could not play GIF resource " + resourceId, e);
			}
		}
		// The stream is closed whether or not decoding threw, since every Throwable is caught
		// above.
		FileUtil.safeCloseInputStream(stream);
    }
   
    private void decodeStream(final InputStream stream) {
    	final GifDecoder gif = new GifDecoder();
        gif.read(stream);
        decoder = gif;
        rendering = true;

        new Thread(new Runnable() {
            public void run()
            {
                final int n = gif.getFrameCount();
                final int ntimes = gif.getLoopCount();
                int repetitionCounter = 0;
                do {
                    // decoder == gif stops this thread mid-pass once playGif installs a new
                    // decoder; rendering is only checked between passes, so stopRendering lets the
                    // current pass finish.
                    for (int i = 0; i < n && decoder == gif; i++) {
                        currentFrame = gif.getFrame(i);
                        int t = gif.getDelay(i);
                        handler.post(frameUpdater);
                        try {
                            Thread.sleep(t);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A loop count of 0 never advances the counter, so playback repeats until
                    // stopped; with ntimes 2 the counter reaches 1, 2, then 3 and the GIF plays
                    // three passes.
                    if (ntimes != 0) {
                        repetitionCounter++;
                    }
                } while (rendering && decoder == gif && repetitionCounter <= ntimes);
            }
        }).start();
    }
    
    public void stopRendering() {
        rendering = false;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRendering();
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    	if (fixedWidth == 0) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else {
    		setMeasuredDimension(fixedWidth, fixedHeight);
    	}
    }
}
