/*
 * Lets a download popup close itself, reach the remote service, and read its size.
 */
package com.melvarex.mozzo.generic;

import com.melvarex.mozzo.service.IRemoteService;

public interface DownloadPopupListener {

	public void closeDownloadPopup();
	public IRemoteService getRemoteService();
	
	public int getHeight();
	public int getWidth();
}
