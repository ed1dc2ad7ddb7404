package com.qualavik.mylittlepet.pet;

import android.graphics.Point;

import app.util.Logger;

import com.qualavik.mylittlepet.global.AppInfo;

import java.util.ArrayList;

/**
 * A class to recognize touch motion
 */
public class TouchRecognizer {
	/**
	 * One touch point in pixels with its time in milliseconds.
	 */
	class TouchSample {
		public TouchSample(int x, int y, long time) {
			this.posX = x; this.posY = y; this.timestamp = time;
		}
		int posX, posY;
		long timestamp;
	}
	
	public enum TouchType {
		None,
		Tap,
		FastestSwipe,
		FastSwipe,
		SlowSwipe,
		Petting,
		FastPetting,
		Circle,
		Circle2,
		Circle3,
	};
	
	ArrayList<TouchSample> touchSamples = new ArrayList<TouchSample>();
	/**
	 * current touch type
	 */
	TouchType touchType = TouchType.None;
	/**
	 * latest swipe point (in pixels)
	 */
	Point swipePoint = new Point();
	
	/**
	 * initialize recognizer with touch start point
	 * @param x x position
	 * @param y y position
	 * @param time touch time (in mills)
	 */
	public void touchStart(int x, int y, long time) {
		// The first sample is the origin for elapsed time and straight-line distance.
		touchType = TouchType.None;
		touchSamples.clear();
		touchSamples.add(new TouchSample(x, y, time));
	}
	
	/**
	 * recognize touch type for current moving point
	 * @param x x position
	 * @param y y position
	 * @param time touch time (in mills)
	 * @return current touch type
	 */
	public TouchType touchMove(int x, int y, long time) {
		// Once a type is recognised it stays fixed until the next touchStart.
		if (touchType != TouchType.None) return touchType;
		
		// Measured from the first sample. Past 2000 ms the analysis runs as a timeout, which can
		// only yield Tap or None.
		long duration = time - touchSamples.get(0).timestamp;
		// 읽어들인 Touch point 추가
		touchSamples.add(new TouchSample(x, y, time));
		
		// 현재까지의 Touch Point 목록을 기반으로 Touch Type 구함
		updateTouchType(duration > 2000, false);
		
		return touchType;
	}
	
	/**
	 * returns recognized touch type
	 * @return current touch type
	 */
	public TouchType touchEnd() {
		if (touchType != TouchType.None) return touchType;
		updateTouchType(false, true);
		return touchType;
	}
	
	/**
	 * 읽어들인 Touch Point 를 기반으로 Touch Type 변경
	 */
	void updateTouchType(boolean timeout, boolean touchEnd) {
		// Touch Type 구함
		touchType = analyzeTouchList(timeout, touchEnd);
		// Only recognised types are logged.
		if (touchType != TouchType.None && Logger.canLog)
			Logger.writeLog(Logger.TAG_TOUCH, "Touch Motion : " + touchType + ", timeout : " + timeout);
	}
	
	/**
	 * Gets touch type of the collected touch positions
	 * @param timeout
	 * @param touchEnd
	 * @return TouchType
	 */
	public TouchType analyzeTouchList(boolean timeout, boolean touchEnd) {
		// A timeout counts as ended for the tap checks only. Swipes and circles need a real
		// touchEnd.
		boolean isTouchEnd = timeout | touchEnd;
		if (touchSamples.size() <= 1) {
			if (isTouchEnd) return TouchType.Tap;
			else return TouchType.None;
		}
		
		final TouchSample first = touchSamples.get(0);
		double density = AppInfo.getInstance().getDensity();
		// Dividing by density puts all distance thresholds in dp.
		double fx = (double) first.posX / density, fy = (double) first.posY / density;
		// 터치시작 ~ 현재까지의 경과 시간
		long duration = (touchSamples.get(touchSamples.size() - 1).timestamp - first.timestamp);
		if (duration == 0) {
			if (isTouchEnd) return TouchType.Tap;
			else return TouchType.None;
		}
		
		// 좌표 범위를 구함
		double minX = 99999, minY = 99999, maxX = -99999, maxY = -99999; 
		for (TouchSample pt : touchSamples) {
			double x = (double) pt.posX / density, y = (double) pt.posY / density;
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (y < minY) minY = y;
			if (y > maxY) maxY = y;
		}
		// 좌표 범위의 중심좌표 계산
		double mcx = (maxX + minX) / 2;
		double mcy = (maxY + minY) / 2;
		
		// start point의 angle을 구함 (터치영역의 center 좌표와 첫 좌표와의 연산)
		double angle = Math.atan2(fx - mcx, fy - mcy) * 180 / Math.PI;

		double movingDistX = 0, movingAngle = 0, totalAngle = 0, movingDistY = 0;
		for(TouchSample pt : touchSamples) {
			if (pt == first) continue;
			double x = (double) pt.posX / density, y = (double) pt.posY / density;
			
			// 이전 터치 좌표와의 위치 비교로 이동거리를 구함
			movingDistX += Math.abs(x - fx);
			movingDistY += Math.abs(y - fy);
			// 이전 터치 좌표와의 위치 비교로 이동각도를 구함
			double newAngle = Math.atan2(x - mcx, y - mcy) * 180 / Math.PI;
			if (newAngle < 0) newAngle += 360;
			// 이전 터치 좌표와의 위치 비교로 이동각도 변화 추적
			double deltaAngle = newAngle - angle;
			// Wraps across the 0/360 seam so a small step is not counted as a near-full turn.
			if (deltaAngle >= 270) deltaAngle -= 360;
			else if (deltaAngle <= -270) deltaAngle += 360;
			movingAngle += Math.abs(deltaAngle);
			totalAngle += deltaAngle;

			angle = newAngle;
			fx = x; fy = y;
		}
		
		// 초당 이동거리 산출 (방향전환 고려 x)
		double speedX = movingDistX * 1000.0 / duration, speedY = movingDistY * 1000.0 / duration;
		// 초당 이동속도 산출 : D = S * t, S = D / t
        double speed = Math.sqrt(speedX * speedX + speedY * speedY);
        // 이동속도를 측정한 시간동안의 이동거리 산출
        double speedD = duration * speed / 1000.0;
        
        // Under 10 dp of path the touch is undecided while moving and a Tap once ended.
        if (!isTouchEnd && speedD < 10)
    		return TouchType.None;
        
        if (isTouchEnd && speedD < 10) {
    		return TouchType.Tap;
        }

        // 첫 터치 좌표에서 현재위치 까지의 직선 거리를 구함
        double sDX = fx - (double) first.posX / density;
        double sDY = fy - (double) first.posY / density;
        double shortD = Math.sqrt(sDX * sDX + sDY * sDY);
		// After the loop fx and fy hold the last sample, so this is start-to-end distance.
		Logger.writeLog(Logger.TAG_TOUCH, String.format("Short D : %.1f", shortD));
        
        // 이동거리가 직선거리에 가까우면 swipe
        if (touchEnd && speedD < shortD * 1.2) {
        	swipePoint.set((int)(sDX * density), (int)(sDY * density));
        	// Under 60 dp is FastestSwipe and over 150 dp is FastSwipe. 60–90 dp with speed over
        	// 600 dp/s is also FastestSwipe. Anything else is SlowSwipe.
        	if (speedD < 60)
        		return TouchType.FastestSwipe;
        	else if (speedD > 150)
        		return TouchType.FastSwipe;
        	else if (speedD < 90 && speed > 600)
        		return TouchType.FastestSwipe;
        	else
        		return TouchType.SlowSwipe;
        }
		
		if (!isTouchEnd) {
			return TouchType.None;
		}

		if (!touchEnd)
			return TouchType.None;
		
		// 이동 누적각이 270도를 넘고 한 방향으로 돌았으면 circle
		boolean isCircle = movingAngle > 270 && movingAngle - Math.abs(totalAngle) < movingAngle / 10;
		if (isCircle) {
			if (movingAngle < 540) return TouchType.Circle;
			else if (movingAngle < 900) return TouchType.Circle2;
			else return TouchType.Circle3;
		}
		return TouchType.Petting;
	}
	
	public TouchType getTouchType() {
		return touchType;
	}
	/**
	 * returns latest swipe point (in pixels)
	 */
	public Point getSwipePoint() {
		// Returns the shared Point, which the next swipe overwrites.
		return swipePoint;
	}
}
