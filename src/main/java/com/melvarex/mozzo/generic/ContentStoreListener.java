/*
 * Callback told once the content store has finished initializing.
 */
package com.melvarex.mozzo.generic;

public interface ContentStoreListener {
	public void contentStoreInitialized();
}
