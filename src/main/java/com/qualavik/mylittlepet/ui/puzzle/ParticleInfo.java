/*
 * Loads one particle-emitter definition: the constructor reads JSON text through readInfoString,
 * decodes the texture strip from the raw folder with readRawImageBitmap, and copies each setting
 * into a public field. Distances, sizes, speeds and gravity are scaled by display density over
 * two, while angles, alpha, rotation, lifespans and accelerations are kept as read. ParticleView
 * holds one instance, and each ParticleInstance draws its randomized start values from it.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.JSONUtil;

import org.json.JSONObject;

public class ParticleInfo extends BaseRawInfo
{
	/**
	 * Number of equal-width frames laid side by side in the texture; ParticleView divides the
	 * bitmap width by it to get one frame.
	 */
	public int frameCount;
	public Bitmap textureImageData;

	/**
	 * Emitter run time in seconds; the value -1 makes ParticleView keep emitting until it is told
	 * to stop.
	 */
	public double duration;
	/**
	 * Intended number of particles alive at once; ParticleView emits at maxParticles divided by
	 * particleLifespan per second.
	 */
	public double maxParticles;
	public double particleLifespan;
	/**
	 * Each Variance field is a symmetric spread: ParticleInstance adds a random offset between
	 * about minus and plus this amount to the matching base value.
	 */
	public double particleLifespanVariance;
	public double sourcePositionVariancex;
	public double sourcePositionVariancey;
	public double startParticleSize;
	public double startParticleSizeVariance;
	public double finishParticleSize;
	public double finishParticleSizeVariance;
	public double speed;
	public double speedVariance;
	public double angle;
	public double angleVariance;
	public double startColorAlpha;
	public double startColorVarianceAlpha;
	public double finishColorAlpha;
	public double finishColorVarianceAlpha;
	public double gravityx;
	public double gravityy;
	public double rotationStart;
	public double rotationStartVariance;
	public double rotationEnd;
	public double rotationEndVariance;
	public double rotatePerSecond;
	public double rotatePerSecondVariance;
	public double radialAcceleration;
	public double radialAccelVariance;
	public double tangentialAcceleration;
	public double tangentialAccelVariance;


	public ParticleInfo(Context context, String infoPath, String imgPath, int numFrames)
	{
		frameCount = numFrames;
		// Scale for pixel-valued settings, treating them as authored for density 2: at density 3
		// the ratio is 1.5 and a startParticleSize of 40 becomes 60.
		float sizeRatio = context.getResources().getDisplayMetrics().density/2f;

		String txt = readInfoString(context, infoPath);
		JSONObject jsonData = JSONUtil.parseJSONString(txt);

		textureImageData = readRawImageBitmap(context, "raw/" + imgPath);

		// Missing keys fall back to 0, except duration, which falls back to -1 so the emitter runs
		// without end.
		duration = JSONUtil.getJsonFloat(jsonData, "duration", -1f);
		maxParticles = JSONUtil.getJsonFloat(jsonData, "maxParticles", 0f);
		particleLifespan = JSONUtil.getJsonFloat(jsonData, "particleLifespan", 0f);
		particleLifespanVariance = JSONUtil.getJsonFloat(jsonData, "particleLifespanVariance", 0f);
		sourcePositionVariancex = JSONUtil.getJsonFloat(jsonData, "sourcePositionVariancex", 0f) * sizeRatio;
		sourcePositionVariancey = JSONUtil.getJsonFloat(jsonData, "sourcePositionVariancey", 0f) * sizeRatio;
		startParticleSize = JSONUtil.getJsonFloat(jsonData, "startParticleSize", 0f) * sizeRatio;
		startParticleSizeVariance = JSONUtil.getJsonFloat(jsonData, "startParticleSizeVariance", 0f) * sizeRatio;
		finishParticleSize = JSONUtil.getJsonFloat(jsonData, "finishParticleSize", 0f) * sizeRatio;
		finishParticleSizeVariance = JSONUtil.getJsonFloat(jsonData, "finishParticleSizeVariance", 0f) * sizeRatio;
		speed = JSONUtil.getJsonFloat(jsonData, "speed", 0f) * sizeRatio;
		speedVariance = JSONUtil.getJsonFloat(jsonData, "speedVariance", 0f) * sizeRatio;
		// Angles are in degrees, since ParticleInstance converts them with PI/180.
		angle = JSONUtil.getJsonFloat(jsonData, "angle", 0f);
		angleVariance = JSONUtil.getJsonFloat(jsonData, "angleVariance", 0f);
		startColorAlpha = JSONUtil.getJsonFloat(jsonData, "startColorAlpha", 0f);
		startColorVarianceAlpha = JSONUtil.getJsonFloat(jsonData, "startColorVarianceAlpha", 0f);
		finishColorAlpha = JSONUtil.getJsonFloat(jsonData, "finishColorAlpha", 0f);
		finishColorVarianceAlpha = JSONUtil.getJsonFloat(jsonData, "finishColorVarianceAlpha", 0f);
		gravityx = JSONUtil.getJsonFloat(jsonData, "gravityx", 0f) * sizeRatio;
		gravityy = JSONUtil.getJsonFloat(jsonData, "gravityy", 0f) * sizeRatio;
		rotationStart = JSONUtil.getJsonFloat(jsonData, "rotationStart", 0f);
		rotationStartVariance = JSONUtil.getJsonFloat(jsonData, "rotationStartVariance", 0f);
		rotationEnd = JSONUtil.getJsonFloat(jsonData, "rotationEnd", 0f);
		rotationEndVariance = JSONUtil.getJsonFloat(jsonData, "rotationEndVariance", 0f);
		rotatePerSecond = JSONUtil.getJsonFloat(jsonData, "rotatePerSecond", 0f);
		rotatePerSecondVariance = JSONUtil.getJsonFloat(jsonData, "rotatePerSecondVariance", 0f);
		radialAcceleration = JSONUtil.getJsonFloat(jsonData, "radialAcceleration", 0f);
		radialAccelVariance = JSONUtil.getJsonFloat(jsonData, "radialAccelVariance", 0f);
		tangentialAcceleration = JSONUtil.getJsonFloat(jsonData, "tangentialAcceleration", 0f);
		tangentialAccelVariance = JSONUtil.getJsonFloat(jsonData, "tangentialAccelVariance", 0f);
	}

}
