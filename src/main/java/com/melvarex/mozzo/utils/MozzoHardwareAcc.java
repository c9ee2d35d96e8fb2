/*
 * Reports whether the view draws through hardware acceleration.
 */
package com.melvarex.mozzo.utils;

import android.view.View;

public class MozzoHardwareAcc {
	public static boolean isHardwareAccelerated(View view) {
		return view.isHardwareAccelerated();
	}
}
