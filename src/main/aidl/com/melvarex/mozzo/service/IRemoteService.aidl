package com.melvarex.mozzo.service;

interface IRemoteService {
	void download(String contentID, String domain, boolean isMozzoReader);
	void downloadWithDir(String contentID, String dir, String domain, boolean isMozzoReader);
	int getNbPages(String contentID);
	long getFileLength(String contentID, String type);
	long getCurrentLength(String contentID, String type);
	boolean isDownloading(String contentID);
	void cancel(String contentID);
	void clientConnected(boolean connected);
	void setDir(String dir);
}
