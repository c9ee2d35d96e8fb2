/*
 * Runs an Android bound service that downloads content items in background threads, one MozzoIssue
 * thread per requested content ID, and reports their progress to clients through the
 * IRemoteService stub. Each thread fetches modification dates from a file-info endpoint, compares
 * them with the dates stored in the FCCS_FileInfos table, and downloads only the parts that
 * changed: an .mz file and a _1.zip archive that is then extracted. Data streams into .tmp files
 * that are renamed once complete, and only then is the new date stored. The issues list, guarded
 * by LOCK, is shared by binder calls, download threads and purgeTmp. The service stops itself once
 * no client is connected and no download remains.
 */
package com.melvarex.mozzo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteService extends Service {
	/**
	 * Download threads in progress: each is added before its thread starts and removes itself in
	 * its run's finally block, so being in the list means the download is active.
	 */
	private ArrayList<MozzoIssue>issues = new ArrayList<MozzoIssue>();
	/**
	 * Optional target directory per content ID, set by downloadWithDir; when there is no entry,
	 * files are located with MozzoFileProxy.getFile and getDir instead.
	 */
	private Map<String, String>paths = Collections.synchronizedMap(new HashMap<String, String>());
	private Object LOCK = new Object();
	/**
	 * Set by the client; when it is false and issues is empty, checkIfCanClose stops the service.
	 */
	private boolean clientConnected = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	private IRemoteService.Stub remoteServiceStub = new IRemoteService.Stub() {
		// The thread is registered before start() so that status queries see it immediately and
		// its finally block has an entry to remove.
		public void download(String contentID, String domain, boolean isMozzoReader) throws RemoteException {
			MozzoIssue i = new MozzoIssue(contentID, domain, isMozzoReader, getApplicationContext());
			synchronized(LOCK) {
				issues.add(i);
			}
			i.start();
		}
		
		// The directory is stored under the same lock before the thread starts, so the download
		// methods find it on their first lookup.
		public void downloadWithDir(String contentID, String dir, String domain, boolean isMozzoReader) throws RemoteException {
			MozzoIssue i = new MozzoIssue(contentID, domain, isMozzoReader, getApplicationContext());
			synchronized(LOCK) {
				issues.add(i);
				paths.put(contentID, dir);
			}
			i.start();
		}
		
		// Linear search that returns the first registered thread with this content ID, or null; if
		// the same ID was requested twice, the older thread answers.
		private MozzoIssue get(String contentID) {
			synchronized(LOCK) {
				Iterator<MozzoIssue> i = issues.iterator();
				while(i.hasNext()) {
					MozzoIssue current = i.next();
					if(current.contentId.equals(contentID)) {
						return current;
					}
				}
				return null;
			}
		}
		
		// Returns -1 when no download is active; returns 0 until downloadMZ has read the page
		// count from the stream.
		public int getNbPages(String contentID) throws RemoteException {
			synchronized(LOCK) {
				MozzoIssue i = get(contentID);
				if(i != null) {
					return i.nbPages;
				} else {
					return -1;
				}
			}
		}
		
		// "MZ" or "IA" selects one part and any other value, null included, gives the sum; for
		// example, an .mz part of 1000 bytes and an archive of 500 bytes give 1500. A part that
		// does not need downloading counts as 0.
		public long getFileLength(String contentID, String type) throws RemoteException {
			synchronized(LOCK) {
				MozzoIssue i = get(contentID);
				if(i != null) {
					if(type != null && type.equals("MZ")) {
						return i.mzFileLength;
					} else if(type != null && type.equals("IA")) {
						return i.iaFileLength;
					} else {
						return i.totalLength;
					}
				} else {
					return -1;
				}
			}
		}
		
		// Uses the same type selection as getFileLength, but returns the bytes received so far, so
		// the two values together give the progress.
		public long getCurrentLength(String contentID, String type) throws RemoteException {
			synchronized(LOCK) {
				MozzoIssue i = get(contentID);
				if(i != null) {
					if(type != null && type.equals("MZ")) {
						return i.currentMZLength;
					} else if(type != null && type.equals("IA")) {
						return i.currentIALength;
					} else {
						return i.currentTotalLength;
					}
				} else {
					return -1;
				}
			}
		}
		
		// True only while the thread is registered; a finished, failed or cancelled download
		// returns false.
		public boolean isDownloading(String contentID) throws RemoteException {
			MozzoIssue i = get(contentID);
			return i != null;
		}
		
		// Only sets the flag: the thread checks it after each buffer and between steps, then
		// deletes its partial file. An unknown ID is ignored.
		public void cancel(String contentID) throws RemoteException {
			MozzoIssue i = get(contentID);
			if(i != null) {
				i.cancel = true;
			}
		}
		
		// On disconnect, the service stops at once if nothing is downloading; otherwise the last
		// thread to finish runs the same check.
		public void clientConnected(boolean connected) throws RemoteException {
			clientConnected = connected;
			if(!clientConnected) {
				checkIfCanClose();
			}
		}
		
		public void setDir(String dir) throws RemoteException {
			MozzoConsts.MOZZO_DIR = dir;
		}
	};
	
	/**
	 * Both conditions are read under LOCK, the same lock download() holds while it adds a thread,
	 * so a new download cannot be added in the middle of this check.
	 */
	private void checkIfCanClose() {
		synchronized(LOCK) {
			if(!clientConnected && issues.isEmpty()) {
				stopSelf();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent i) {
		return remoteServiceStub;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = super.onStartCommand(intent, flags, startId);
		// Each start command clears .tmp files left behind by downloads that are no longer
		// running.
		purgeTmp();
		return ret;
	}
	
	/**
	 * Scans the app's private files directory and deletes each .tmp file unless its base name
	 * matches an active content ID, or that ID followed by "_1". For example, "abc_1.tmp" is kept
	 * while "abc" is downloading.
	 */
	private void purgeTmp() {
		synchronized(LOCK) {
			String[]allFiles = getApplicationContext().fileList();
			for(int i = 0; i < allFiles.length; i++) {
				if(allFiles[i].endsWith(".tmp")) {
					// Cuts at the last dot, so "a.b.tmp" gives "a.b".
					String contentID = allFiles[i].substring(0, allFiles[i].lastIndexOf("."));
					Iterator<MozzoIssue> j = issues.iterator();
					boolean can = true;
					while(j.hasNext()) {
						MozzoIssue issue = j.next();
						if(issue.contentId.equals(contentID) || contentID.equals(issue.contentId + "_1")) {
							can = false;
							break;
						}
					}
					if(can) {
						File tmp = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + allFiles[i]);
						tmp.delete();
					}
				}
 			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		purgeTmp();
	}
	
	/**
	 * A single download job: its public counters are written by this thread under LOCK and read by
	 * the binder methods under the same lock.
	 */
	class MozzoIssue extends Thread {
		public int nbPages = 0;
		public long mzFileLength = 0, currentMZLength = 0;
		public String contentId;
		public long iaFileLength = 0, currentIALength = 0;
		public long totalLength = 0, currentTotalLength = 0;
		public String domain;
		public Context context;
		boolean dlMZFile = false, dlIAFile = false;
		/**
		 * Volatile so that a cancel() from a binder thread is seen by the download loop.
		 */
		public volatile boolean cancel;
		public boolean isMozzoReader;
		
		MozzoIssue(String contentID, String domain, boolean isMozzoReader, Context context) {
			this.contentId = contentID;
			this.domain = domain;
			this.context = context;
			this.isMozzoReader = isMozzoReader;
			this.cancel = false;			
		}
		
		// Doubles single quotes so the value can sit inside an SQL string literal
		private String escapeSql(String value) {
			return value == null ? null : value.replace("'", "''");
		}
		
		/**
		 * Resets all counters, then sets dlMZFile and dlIAFile for each part whose server date is
		 * non-empty and differs from the stored date. The returned map holds MZDATE and IADATE
		 * only for those parts. A non-200 response, or an exception thrown before a flag is set,
		 * leaves both flags false, so run downloads nothing.
		 */
		private HashMap<String, String>getFileInfo() {
			dlMZFile = false;
			dlIAFile = false;
			mzFileLength = 0;
			iaFileLength = 0;
			totalLength = 0;
			currentMZLength = 0;
			currentIALength = 0;
			currentTotalLength = 0;
			
			HashMap<String, String>ret = new HashMap<String, String>();
			
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response;
				// Reader mode adds AdHoc=1 to the query.
				if(isMozzoReader) {
					response = httpClient.execute(new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + contentId + "&AdHoc=1"));
				} else {
					response = httpClient.execute(new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + contentId));
				}
				if(response.getStatusLine().getStatusCode() == 200) {
					HttpEntity respEntity = response.getEntity();
					InputStream respStream = respEntity.getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(respStream));
					StringBuilder sb = new StringBuilder();
					String line;
					while((line = br.readLine()) != null) {
						sb.append(line);
					}
					respStream.close();
					JSONObject root = new JSONObject(sb.toString());
					// getString throws JSONException when a key is missing; the catch below
					// handles it.
					String MZDate = root.getString("ModificationDate");
					String IADate = root.getString("ModificationDate_1");
					
					// Empty defaults stand for "no stored row", so any non-empty server date then
					// counts as changed.
					String oldMZDate = "", oldIADate = "";
					
					MozzoDatabase.init(getApplicationContext());
					Cursor c = MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[]{"MZDate", "IADate"}, "ContentID = '" + escapeSql(contentId) + "'", null, null, null, null, true);
					
					if(c != null) {
						if(c.moveToFirst()) {
							oldMZDate = c.getString(c.getColumnIndex("MZDate"));
							oldIADate = c.getString(c.getColumnIndex("IADate"));
						}
						c.close();
					}						
					
					// For example, a stored "" and a server date "X" trigger the download; a
					// stored "X" skips it.
					if(MZDate != null && MZDate.length() > 0 && (oldMZDate == null || !oldMZDate.equals(MZDate))) {
						dlMZFile = true;
						mzFileLength = Long.parseLong(root.getString("Length"));
						ret.put("MZDATE", MZDate);
					}
					
					if(IADate != null && IADate.length() > 0 && (oldIADate == null || !oldIADate.equals(IADate))) {
						dlIAFile = true;
						iaFileLength = Long.parseLong(root.getString("Length_1"));
						ret.put("IADATE", IADate);
					}
				}
			} catch(ClientProtocolException e) {
				Log.e("MOZZO", "ClientProtocolException caught while getting file info", e);
			} catch(JSONException e) {
				Log.e("MOZZO", "JSONException caught while getting file info", e);
			} catch(NumberFormatException e) {
				Log.e("MOZZO", "NumberFormatException caught while getting file info", e);
			} catch(IOException e) {
				Log.e("MOZZO", "IOException caught while getting file info", e);
			}
			// Computed after the catch blocks, so it always holds the sum of the two lengths,
			// which is 0 when the request failed.
			totalLength = iaFileLength + mzFileLength;
			return ret;
		}
		
		/**
		 * A non-null cursor is taken to mean the row exists, and only one date column is updated.
		 * Otherwise a row is inserted with the other date empty, so the next check still treats
		 * that other part as changed.
		 */
		private void saveFileInfo(String fileToSave, HashMap<String, String>fileInfo) {
			MozzoDatabase.init(getApplicationContext());
			Cursor c = MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[]{"MZDate", "IADate"}, "ContentID = '" + escapeSql(contentId) + "'", null, null, null, null, true);
			if(c != null) {
				if(fileToSave.equals("MZ")) {
					MozzoDatabase.update("UPDATE FCCS_FileInfos SET MZDate = '" + escapeSql(fileInfo.get("MZDATE")) + "' WHERE ContentID = '" + escapeSql(contentId) + "'");
				} else {
					MozzoDatabase.update("UPDATE FCCS_FileInfos SET IADate = '" + escapeSql(fileInfo.get("IADATE")) + "' WHERE ContentID = '" + escapeSql(contentId) + "'");
				}
				c.close();
			} else {
				if(fileToSave.equals("MZ")) {
					MozzoDatabase.insert("INSERT INTO FCCS_FileInfos (ContentID, MZDate, IADate) VALUES ('" + escapeSql(contentId) + "', '" + escapeSql(fileInfo.get("MZDATE")) + "', '')");
				} else {
					MozzoDatabase.insert("INSERT INTO FCCS_FileInfos (ContentID, MZDate, IADate) VALUES ('" + escapeSql(contentId) + "', '', '" + escapeSql(fileInfo.get("IADATE")) + "')");
				}
			}
		}

		/**
		 * Streams the .mz body to a .tmp file and renames it to .mz only if it was not cancelled,
		 * then stores its date. A non-200 response stores no date, so the next run tries again.
		 */
		private void downloadMZ(HashMap<String, String>fileInfo) throws ClientProtocolException, IOException {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(new HttpGet(domain + contentId + ".mz"));
			
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity respEntity = response.getEntity();
				final DataInputStream dis = new DataInputStream(respEntity.getContent());
				FileOutputStream fos = null;
				File f = null;
				if(paths.get(contentId) != null) {
					f = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + ".tmp");
					fos = new FileOutputStream(f);
				} else {
					f = MozzoFileProxy.getFile(contentId + ".tmp");
					fos = new FileOutputStream(f);
				}
				DataOutputStream dos = new DataOutputStream(fos);
				byte[]buf = new byte[4096];
				int len;
				
				// The stream starts with the page count
				int pages = dis.readInt();
				// Published under LOCK so getNbPages reads a consistent value.
				synchronized(LOCK) {
					nbPages = pages;
				}
				// The page count is written back at the head of the local file, so the file keeps
				// the layout in which it was received.
				dos.writeInt(pages);
				
				// read returns -1 at end of stream; the progress counters grow by each chunk under
				// LOCK.
				while((len = dis.read(buf, 0, buf.length)) >= 0) {
					fos.write(buf, 0, len);
					Thread.yield();
					
					synchronized(LOCK) {
						currentMZLength += len;
						currentTotalLength += len;
					}
					if(cancel) {
						break;
					}
				}
				
				dos.close();
				fos.close();
				
				// Close the network stream on a separate thread
				Thread t = new Thread() {
					public void run() {
						try {
							dis.close();
						} catch(Exception e) {
						}
					}
				};
				t.start();
				
				// A cancelled download deletes its partial file and stores no date, so a later
				// request starts over.
				if(cancel) {
					f.delete();
					return;
				} else {
					if(paths.get(contentId) != null) {
						f = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + ".tmp");
						f.renameTo(MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + ".mz"));
					} else {
						f = MozzoFileProxy.getFile(contentId + ".tmp");
						f.renameTo(MozzoFileProxy.getFile(contentId + ".mz"));
					}
					saveFileInfo("MZ", fileInfo);
				}
			} else {
				Log.e("MOZZO", "In download service, server did not return code 200 on mz request");
			}
		}
		
		/**
		 * Works like downloadMZ but the stream has no page count header, and the date is not
		 * stored here; unzipIA stores it after extracting.
		 */
		private void downloadIA() throws ClientProtocolException, IOException {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(new HttpGet(domain + contentId + "_1.zip"));
			
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity respEntity = response.getEntity();
				final DataInputStream dis = new DataInputStream(respEntity.getContent());
				FileOutputStream fos = null;
				File f = null;
				if(paths.get(contentId) != null) {
					f = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.tmp");
					fos = new FileOutputStream(f);
				} else {
					f = MozzoFileProxy.getFile(contentId + "_1.tmp");
					fos = new FileOutputStream(f);
				}
				DataOutputStream dos = new DataOutputStream(fos);
				byte[]buf = new byte[4096];
				int len;
				while((len = dis.read(buf, 0, buf.length)) >= 0) {
					fos.write(buf, 0, len);
					Thread.yield();
					
					synchronized(LOCK) {
						currentIALength += len;
						currentTotalLength += len;
					}
					
					if(cancel) {
						break;
					}
				}
				dos.close();
				fos.close();
				
				// Close the network stream on a separate thread
				Thread t = new Thread() {
					public void run() {
						try {
							dis.close();
						} catch(Exception e) {
						}
					}
				};
				t.start();
				
				if(cancel) {
					f.delete();
					return;
				} else {
					if(paths.get(contentId) != null) {
						f = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.tmp");
						f.renameTo(MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.zip"));
					} else {
						f = MozzoFileProxy.getFile(contentId + "_1.tmp");
						f.renameTo(MozzoFileProxy.getFile(contentId + "_1.zip"));
					}
				}
			} else {
				Log.e("MOZZO", "In download service, server did not return code 200 on ia request");
			}
		}
		
		/**
		 * Extracts the archive into a directory named after the content ID, calls unzipRecursive
		 * on that directory, deletes the archive and only then stores the IA date. Any exception
		 * is logged and the date is not stored, so the archive counts as changed on the next
		 * check.
		 */
		private void unzipIA(HashMap<String, String>fileInfo) {
			try {
				File outputDir = null;
				if(paths.get(contentId) != null) {
					outputDir = MozzoFileProxy.getDirWithDir(paths.get(contentId), contentId);
				} else {
					outputDir = MozzoFileProxy.getDir(contentId);
				}
				
				File inputFile = null;
				if(paths.get(contentId) != null) {
					inputFile = MozzoFileProxy.getFileWithDir(paths.get(contentId), contentId + "_1.zip");
				} else {
					inputFile = MozzoFileProxy.getFile(contentId + "_1.zip");
				}
				ZipFile inputZip = new ZipFile(inputFile);
				try {
					MozzoFileProxy.unzipInDir(outputDir, inputZip);
					MozzoFileProxy.unzipRecursive(outputDir);
				} finally {
					inputZip.close();
				}
				// Runs after the ZipFile is closed in the finally block above.
				inputFile.delete();
				
				saveFileInfo("IA", fileInfo);
			} catch(Exception e) {
				Log.e("MOZZO", "Exception caught while unzipping IA file", e);
			}
		}
		
		/**
		 * getFileInfo must run first, because it sets the flags and totals that the later steps
		 * and status queries use. The cancel flag is checked between the steps, and the archive is
		 * extracted only after its download. The finally block unregisters the thread whatever the
		 * outcome.
		 */
		public void run() {
			HashMap<String, String>fileInfo = getFileInfo();
			try {
				if(dlMZFile) {
					downloadMZ(fileInfo);
				}
				if(dlIAFile) {
					if(!cancel) {
						downloadIA();
					}
					if(!cancel) {
						unzipIA(fileInfo);
					}
				}
			} catch(ClientProtocolException cpe) {
				Log.e("MOZZO", "Client protocol exception caught in download service", cpe);
			} catch(IOException e) {
				Log.e("MOZZO", "IOException caught in download service", e);
			} finally {
				synchronized(LOCK) {
					// The thread is removed before checkIfCanClose runs, so the check sees the
					// list without this thread.
					issues.remove(this);
				}
				checkIfCanClose();
			}
		}
	}
}
