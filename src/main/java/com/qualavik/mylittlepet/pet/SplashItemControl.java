/*
 * Concrete splash item control that passes every constructor argument unchanged to
 * BaseSplashItemControl, adding nothing.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;

public class SplashItemControl extends BaseSplashItemControl {
	
	public SplashItemControl(Context context, String worldId, String objId, Point place, int order, float scaleX, float scaleY) {
		super(context, worldId, objId, place, order, scaleX, scaleY);
	}
}
