/*
 * Receives each value a SimpleInterpolator computes as its animation runs.
 */
package com.melvarex.mozzo.generic;

public interface SimpleInterpolatorListener {
	public void valueInterpolated(float interpolation);
}
