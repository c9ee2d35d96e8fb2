package com.melvarex.mozzo.generic;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/** An animation that hands its listener a value going from "from" to "to". */
public class SimpleInterpolator extends Animation {

	private final SimpleInterpolatorListener listener;
	private final float from;
	private final float to;

	public SimpleInterpolator(SimpleInterpolatorListener listener, float from, float to) {
		this.listener = listener;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// interpolatedTime runs from 0 to 1 after the animation's interpolator: from 0 to 200 at
		// 0.25 gives 50. An overshooting interpolator gives values past "to".
		listener.valueInterpolated(from + (to - from) * interpolatedTime);
	}
}
