/*
 * Runs and draws a particle effect: load takes a ParticleInfo, and start sets the emitter point
 * and begins a loop driven by a static Handler posting about every 33 ms. Each tick updates and
 * culls particles, emits new ones while the duration lasts, invalidates for onDraw and
 * reschedules. After stopGenerate or the duration ends, the view stops and passes itself to
 * GarbageViewManager once the list drains; stop or detaching ends the loop at once.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import app.util.MyLinkedList;

import java.util.Random;

public class ParticleView extends View
{
	MyLinkedList<ParticleInstance> particles = new MyLinkedList<>();
	ParticleInfo particleInfo;

	java.util.Random random;
	long particleCount;

	boolean running;
	boolean stopping;

	double elapsedTime;
	long lastUpdateTime;

	Rect frameRect;
	Paint paint = new Paint();
	int sourceX, sourceY;

	final int updateMessage = 1;
	final long frameDelay = 33l;

	public ParticleView(Context context)
	{
		super(context);
	}

	public ParticleView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public void load(Context context, ParticleInfo theInfo)
	{
		stop();

		particleInfo = theInfo;

		Bitmap bmp = particleInfo.textureImageData;

		// Source rectangle for one frame of the horizontal strip; onDraw moves it to each
		// particle's frame column.
		int w = bmp != null ? bmp.getWidth()/theInfo.frameCount : 0;
		int h = bmp != null ? bmp.getHeight() : 0;
		frameRect = bmp != null ? new Rect(0, 0, w, h) : null;

		random = new Random(System.currentTimeMillis());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w, h;

		// AT_MOST and UNSPECIFIED both give a fixed 100 pixels; only EXACTLY uses the spec's size.
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.UNSPECIFIED:
				w = 100;
				break;
			default:
				w = MeasureSpec.getSize(widthMeasureSpec);
				break;
		}

		switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.UNSPECIFIED:
				h = 100;
				break;
			default:
				h = MeasureSpec.getSize(heightMeasureSpec);
				break;
		}

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if ( particleInfo == null || !running ) return;
		if ( particleInfo.textureImageData == null ) return;

		ParticleInstance pi = particles.getFirst();

		int canvasHeight = canvas.getHeight();

		Bitmap particleBitmap = particleInfo.textureImageData;
		int imgWidth = particleBitmap.getWidth()/particleInfo.frameCount;
		int imgHeight = particleBitmap.getHeight();

		while ( pi != null ) {
			frameRect.set( pi.frameIndex*imgWidth, 0, (pi.frameIndex+1) * imgWidth, imgHeight);
			pi.draw(canvas, paint, particleBitmap, frameRect, canvasHeight);
			pi = (ParticleInstance)pi.next;
		}
	}

	public void start(int theX, int theY)
	{
		sourceX = theX;
		sourceY = theY;

		lastUpdateTime = SystemClock.elapsedRealtime();
		elapsedTime = 0;

		particles.clear();
		particleCount = 0;
		running = true;
		stopping = false;
		scheduleMessage(updateMessage, frameDelay);
	}

	public void stop()
	{
		running = false;
		stopping = true;
		particleCount = 0;
		lastUpdateTime = 0;

		particles.clear();
		messageHandler.removeMessages(updateMessage, this);
	}

	void scheduleMessage(int what, long deltaMillis)
	{
		Message msg = messageHandler.obtainMessage(what, this);
		messageHandler.sendMessageDelayed(msg, deltaMillis);
	}

	void handleUpdate(Message msg)
	{
		if ( msg.what == updateMessage ) {
			updateFrame();
		}
	}

	void updateFrame()
	{
		long now = SystemClock.elapsedRealtime();
		// Step in seconds since the previous tick; start resets lastUpdateTime so the first step
		// covers only the initial delay.
		double tickTime = (now - lastUpdateTime) / 1000.0f;
		lastUpdateTime = now;

		elapsedTime += tickTime;

		updateParticles(tickTime);

		boolean seqContinue = ( particleInfo.duration == -1 || elapsedTime < particleInfo.duration);

		if ( seqContinue ) {
			emitParticles(elapsedTime);
		}

		if ( stopping || !seqContinue ) {
			if ( particles.isEmpty() ) {
				stop();
				GarbageViewManager.getInstance().addGarbageView(this);
				return;
			}
		}

		invalidate();
		scheduleMessage(updateMessage, frameDelay);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		stop();
	}

	void emitParticles(double tickTime)
	{
		if ( tickTime == 0 || stopping ) return;

		// updateFrame passes the total elapsed time, so particleCount over it is the mean emission
		// rate since start, and particles are added until it reaches
		// maxParticles/particleLifespan. With 100 and 2 the target is 50 per second, so by 0.1 s
		// the count reaches 5.
		double rate = particleInfo.maxParticles/particleInfo.particleLifespan;

		double currRate = particleCount/tickTime;

		int frameCount = particleInfo.frameCount;
		while ( currRate < rate ) {
			int fIdx = frameCount < 2 ? 0 : random.nextInt(frameCount);
			ParticleInstance pi = new ParticleInstance(particleInfo, sourceX, sourceY, fIdx);
			particles.add(pi);
			particleCount++;
			currRate = particleCount / tickTime;
		}
	}

	void updateParticles(double tickTime)
	{

		ParticleInstance pi = particles.getFirst();
		while (pi != null) {
			boolean bUpdated = pi.update(particleInfo, tickTime);
			if ( !bUpdated ) {
				// The next node is taken before removal so unlinking the dead particle does not
				// break the walk.
				ParticleInstance obj = pi;
				pi = (ParticleInstance)pi.next;
				particles.remove(obj);
			}
			else pi = (ParticleInstance)pi.next;
		}
	}

	/**
	 * Each message carries its view as obj, so one static handler serves every ParticleView and
	 * stop removes only this view's pending updates.
	 */
	static Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ParticleView view = (ParticleView)msg.obj;
			view.handleUpdate(msg);
		}
	};

	/**
	 * Halts emission only; live particles finish their lives and updateFrame then stops the view.
	 */
	public void stopGenerate()
	{
		stopping = true;
	}
}
