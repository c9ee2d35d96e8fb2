/*
 * Contract for a store controller: initialize content, then expose its View.
 */
package com.melvarex.mozzo.generic;

import android.view.View;

public interface ContentStoreController 
{
	public void initializeStore();
	public View getView();
}
