/*
 * Detects shakes from the accelerometer and broadcasts each one as event 19 through
 * EventDispatcher. start registers this shared listener and stop unregisters it, with the sensor
 * field serving as the started flag. onSensorChanged samples at most every 100 ms, turns X and Z
 * changes into speeds, and counts motions whose X direction alternates. Three such motions, each
 * within 500 ms of the previous one, raise a shake, and at most one shake fires per 2000 ms.
 */
package com.qualavik.mylittlepet.ui.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.pattern.EventDispatcher;
import app.util.Logger;

public class PetSensorManager implements SensorEventListener {
	static PetSensorManager instance;
	
	Sensor sensor;
	private long lastSampleTime;
	private long lastShakeTime;
	private long lastMotionTime;
	private float lastX = -1;
	private float lastY = -1;
	private float lastZ = -1;
	private int shakeCount = 0;
	/**
	 * True when the last counted motion had negative X speed; the next motion must have the
	 * opposite sign.
	 */
	private boolean lastDirectionPositive;
	/**
	 * Highest X speed seen, capped at 3000. It never decreases, so the threshold derived from it
	 * (a fifth of it, at least 50) tops out at 600.
	 */
	private float peakValue = 0;

	public static PetSensorManager getInstance()
	{
		if( instance == null )
			instance = new PetSensorManager();
		
		return instance;
	}
	
	public void start(Context context)
	{
		if( sensor != null )
			return;

		if( Logger.canLog )
			Logger.writeLog(Logger.TAG_LIFECYCLE, "PetSensor Started");
		
		SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop(Context context)
	{
		if( sensor == null )
			return;

		SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE); 
		sensorMgr.unregisterListener(this);
		
		sensor = null;
		if( Logger.canLog )
			Logger.writeLog(Logger.TAG_LIFECYCLE, "PetSensor Stopped");
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long curTime = System.currentTimeMillis();

		// A gap of more than 500 ms since the last counted motion restarts the count.
		if( (curTime - lastMotionTime) > 500 )
			shakeCount = 0;

		if( (curTime - lastSampleTime) > 100 )
		{
			long diffTime = (curTime - lastSampleTime);
			// This is the change per ms scaled by 10000: X going from 1.0 to 3.0 over 200 ms gives
			// 2/200*10000 = 100. On the first event lastSampleTime is 0, so diffTime is the whole
			// clock value and the speed comes out near zero.
			float speedX = (event.values[0] - lastX) / diffTime * 10000;
			float speedXMagnitude = Math.abs(speedX);
			float speedZ = Math.abs((event.values[2] - lastZ)) / diffTime * 10000;
			// This is computed before peakValue is updated, so a sample is judged only against
			// earlier peaks.
			float shakeThreshold = peakValue / 5;
			if( speedXMagnitude > peakValue )
				peakValue = speedXMagnitude > 3000 ? 3000: speedXMagnitude;
			if( shakeThreshold < 50 )
				shakeThreshold = 50;
			// X must exceed three times Z and, after the first counted motion, must reverse
			// direction.
			boolean motionDetected = speedXMagnitude > shakeThreshold && speedXMagnitude > (speedZ*3) &&
				(shakeCount == 0 || lastDirectionPositive != (speedX < 0));

			if( motionDetected )
			{
				lastDirectionPositive = speedX < 0;
				shakeCount++;
				if( shakeCount >= 3 )
				{
					// Within 2000 ms of the last shake the count is kept, so continued shaking
					// fires as soon as the cooldown ends.
					if( (curTime - lastShakeTime) > 2000 )
					{
						lastShakeTime = curTime;
						shakeCount = 0;
						if( Logger.canLog )
							Logger.writeLog(Logger.TAG_LIFECYCLE, "Shake Event!!");
						EventDispatcher.getInstance().dispatchEvent(19, null);
					}
				}
				lastMotionTime = curTime;
			}
				
			lastSampleTime = curTime;
			lastX = event.values[0];
			lastY = event.values[1];
			lastZ = event.values[2];
		}
	}

}
