/*
 * Models one live particle: the constructor rolls each property from a ParticleInfo plus random
 * spread, update advances it by a time step and reports whether it is still alive, and draw paints
 * its texture frame. Positions use a y-up frame with origin at the view's bottom, so draw flips y
 * using the canvas height.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import app.util.MyLinkedList;

import java.util.Random;

public class ParticleInstance extends MyLinkedList.NodeItem
{
	public int frameIndex;

	public double particleLifespan;
	public double positionX;
	public double positionY;
	public double startParticleSize;
	public double finishParticleSize;
	public double particleSize;
	public double speed;
	public double angle;
	public double startColorAlpha;
	public double finishColorAlpha;
	public double rotationStart;
	public double rotationEnd;
	public double rotation;
	public double rotatePerSecond;
	public double radialAcceleration;
	public double tangentialAcceleration;

	public double colorAlpha;
	public double remainTime;

	static Random random = new Random(SystemClock.elapsedRealtime());
	Rect drawRect = new Rect();

	public ParticleInstance(ParticleInfo info, int sourceX, int sourceY, int theFrameIdx)
	{
		frameIndex = theFrameIdx;
		particleLifespan = applyVariance(info.particleLifespan, info.particleLifespanVariance);
		if ( particleLifespan < 0 ) particleLifespan = 0;

		positionX = applyVariance(sourceX, info.sourcePositionVariancex);
		positionY = applyVariance(sourceY, info.sourcePositionVariancey);
		startParticleSize = applyVariance(info.startParticleSize, info.startParticleSizeVariance);
		finishParticleSize = applyVariance(info.finishParticleSize, info.finishParticleSizeVariance);
		particleSize = startParticleSize;
		speed = applyVariance(info.speed, info.speedVariance);
		angle = applyVariance(info.angle, info.angleVariance);
		startColorAlpha = applyVariance(info.startColorAlpha, info.startColorVarianceAlpha);
		finishColorAlpha = applyVariance(info.finishColorAlpha, info.finishColorVarianceAlpha);
		rotationStart = applyVariance(info.rotationStart, info.rotationStartVariance);
		rotationEnd = applyVariance(info.rotationEnd, info.rotationEndVariance);
		rotation = rotationStart;
		rotatePerSecond = applyVariance(info.rotatePerSecond, info.rotatePerSecondVariance);
		radialAcceleration = applyVariance(info.radialAcceleration, info.radialAccelVariance);
		tangentialAcceleration = applyVariance(info.tangentialAcceleration, info.tangentialAccelVariance);

		colorAlpha = startColorAlpha;
		remainTime = particleLifespan;
	}

	/**
	 * Returns value plus a uniform offset in 0.001 steps: variance 0.5 gives r = 1000, nextInt
	 * yields 0..999, minus 500 and divided by 1000 gives -0.5..0.499. Variance under 0.0005 makes
	 * r zero, which nextInt would reject, so the value is returned unchanged.
	 */
	double applyVariance(double value, double variance)
	{
		int r = (int)(Math.abs(variance)*2000);
		if ( r == 0 ) return value;
		float rndVal = (random.nextInt(r) - r/2) / 1000.0f;
		return value + rndVal;
	}

	public boolean update(ParticleInfo info, double tick)
	{
		// A zero lifespan, including clamped negative rolls, means the particle is dead at once
		// and keeps the rate division below from dividing by zero.
		if ( particleLifespan == 0 ) return false;
		boolean rc = true;

		remainTime -= tick;
		if ( remainTime < 0 ) {
			remainTime = 0;
			rc = false;
		}

		// Runs from 1 at birth to 0 at death and blends start and finish size, alpha and rotation
		// linearly; halfway, sizes 10 to 30 give 20.
		double rate = remainTime/particleLifespan;

		angle += tangentialAcceleration * tick;
		double rad = angle * Math.PI / 180.0;

		double velX = speed * Math.cos(rad);
		double velY = speed * Math.sin(rad);

		velX += info.gravityx * tick;
		velY += info.gravityy * tick;

		// Speed and angle are rebuilt from the velocity after gravity; atan covers only -90..90
		// degrees, so 180 is added for negative velX: velX -1, velY 1 gives -45 + 180 = 135.
		speed = Math.sqrt(velX*velX + velY*velY);

		if ( velX == 0 ) {
			angle = velY < 0 ? -90 : 90;
		}
		else {
			double angleAdd = (velX < 0) ? 180 : 0;
			angle = angleAdd + Math.atan(velY/velX) * 180.0/Math.PI;
		}

		positionX += velX * tick;
		positionY += velY * tick;
		
		particleSize = startParticleSize*rate + finishParticleSize*(1-rate);
		colorAlpha = startColorAlpha*rate + finishColorAlpha*(1-rate);
		rotation = rotationStart*rate + rotationEnd*(1-rate);

		return rc;
	}

	public void draw(Canvas canvas, Paint paint, Bitmap bitmap, Rect srcRect, int canvasHeight)
	{
		// Alpha is clamped to 0..255, and the height keeps the source frame's aspect ratio, so a
		// 64x32 frame at size 40 draws 40x20 centered on the position.
		int alpha = (int)(colorAlpha*255);
		if ( alpha < 0 ) alpha = 0;
		else if ( alpha > 255 ) alpha = 255;

		paint.setAlpha(alpha);

		float srcRatio = ((float)srcRect.width())/srcRect.height();
		float w = (float)particleSize;
		float h = w / srcRatio;
		float x = (float)positionX;
		float y = (float)positionY;

		x -= w/2;
		y -= h/2;

		drawRect.set((int)x, canvasHeight - (int)(y+h), (int)(x+w), canvasHeight - (int)y);
		// The canvas is rotated about the particle's flipped center, then rotated back by the same
		// angle so later particles draw unrotated.
		canvas.rotate((float)-rotation, (float)positionX, (float)(canvasHeight - positionY));
		canvas.drawBitmap(bitmap, srcRect, drawRect, paint);
		canvas.rotate((float)rotation, (float)positionX, (float)(canvasHeight - positionY));
	}
}
