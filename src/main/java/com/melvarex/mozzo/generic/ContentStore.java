/*
 * Keeps the app's catalogue of issues: the downloaded library rebuilt from .mz files and saved
 * preferences, the store lists fetched from the content server, supplements grouped under regular
 * issues, and the purchase and subscription state of each issue. initialize starts a chain of
 * asynchronous requests (app infos, then associated applications, then initializeContents), whose
 * last answer is parsed on a worker thread by initFromHttpResponse; that thread fills the store
 * lists, sets ready and calls the controller. When a request fails, postInitialize builds the
 * store from the library instead. The shared comparator sorts by publication date in the direction
 * held in comparatorDesc, so each sort sets that flag first. Purchases are reported to the server
 * and then confirmed by checkPayment or validatePurchase, and missing covers are downloaded one at
 * a time through the coverLoaded callback.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;
import com.melvarex.mozzo.data.MozzoCoverLoadedListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.utils.MD5;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoResponseListener;
import com.melvarex.mozzo.utils.MozzoUID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentStore implements MozzoCoverLoadedListener {
	/**
	 * Pause in milliseconds, so ten seconds because Handler.postDelayed counts in milliseconds,
	 * before networkError runs initialize again.
	 */
	private static final long RETRY_DELAY = 10000;
	/**
	 * Issues whose cover is absent or stale. It stays null until the first initFromHttpResponse
	 * run builds it, and coverLoaded removes each entry as its cover arrives.
	 */
	public ArrayList<MozzoIssue> coverToDownload = null;	
	/**
	 * Regular store issues, meaning every periodicity other than HS, FREE-HS and SUP.
	 * initFromHttpResponse or postInitialize refills this list from scratch.
	 */
	public ArrayList<MozzoIssue> storeIssues = new ArrayList<MozzoIssue>(); 
	/**
	 * Store issues whose periodicity is HS or FREE-HS.
	 */
	public ArrayList<MozzoIssue> storeIssuesSpecial = new ArrayList<MozzoIssue>();   
	public ArrayList<MozzoIssue> libraryIssues = new ArrayList<MozzoIssue>(); 
	/**
	 * Maps the contentId of a regular store issue to the SUP issues that share its publication
	 * date, as filled by initSupplements.
	 */
	public HashMap<String, ArrayList<MozzoIssue>> supplements = new HashMap<String, ArrayList<MozzoIssue>>(); 
	private Context context;	
    /**
     * Monitor held while libraryIssues is rebuilt, sorted or edited in initialize, addToLibrary
     * and removeFromLibrary, and for the whole of postInitialize.
     */
    public final Object LOCK_LIBRARY = new Object();
    /**
     * Set true once the store lists are built, by initFromHttpResponse or postInitialize. Nothing
     * in this class sets it back to false.
     */
    public volatile boolean ready = false;
	/**
	 * validation carries the result, and waitValidation the pending flag, between the request
	 * callback of validatePurchase and its polling loop.
	 */
	private volatile boolean validation;
	private volatile boolean waitValidation;
	/**
	 * Sort direction read by comparator: true gives newest first and false gives oldest first.
	 * Every caller sets it just before Collections.sort.
	 */
	private volatile boolean comparatorDesc = true;
	private ContentStoreController controller;
	/**
	 * Cleared after the first error dialog in networkError and never set again in this class, so
	 * one ContentStore shows at most one such dialog.
	 */
	private boolean showError = true;	
	/**
	 * hasFree and notFree accumulate over every initFromHttpResponse run; nothing in this class
	 * resets them.
	 */
	public boolean hasFree = false;
	public boolean notFree = false;
	public boolean hasEditorSubscription = false;
	public String editorURL = "";
	public boolean hasAndroidSubscription = false;
	/**
	 * The first price-zero issue of storeIssues in sorted order, chosen only when hasFree is set.
	 */
	public MozzoIssue firstFree = null;
	/**
	 * The parsed associated-applications list. It is kept from an earlier run when a later request
	 * fails, and is otherwise loaded from the cached JSON file.
	 */
	public JSONArray associatedApplications = null;
	public String appId = null;
	public boolean kiosqueMaster;
	public boolean isFreeDevice;
	public boolean isMozzoReaderDevice;
	/**
	 * Parses the cover-time strings stored for each issue, written as day-month-year with a
	 * 24-hour time.
	 */
	private SimpleDateFormat dateFormat;
	
	/**
	 * When true, initFromHttpResponse sorts the store lists newest first and starts cover
	 * downloads at the head of the list instead of its tail.
	 */
	private boolean initialisedFromKiosque = false;
	
	public void setInitialisedFromKiosque(boolean b) {
		initialisedFromKiosque = b;	}

	/**
	 * appId serves both as the SharedPreferences file name for per-issue data and as the AppID
	 * sent to the server. kiosque becomes the Transformer flag of initializeContents.
	 */
	public ContentStore(ContentStoreController contentStoreController, String bundleIdentifierAndroid, boolean kiosque) {
		controller = contentStoreController;
		appId = bundleIdentifierAndroid;
		kiosqueMaster = kiosque;
        this.dateFormat  = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	}

	/**
	 * Orders issues by the calendar date taken from publicationDate and ignores the time of day.
	 * Issues published on the same day compare equal, and Collections.sort is stable, so they keep
	 * their relative order.
	 */
	private Comparator<MozzoIssue> comparator = new Comparator<MozzoIssue>() {
		@Override
		public int compare(MozzoIssue object1, MozzoIssue object2) {
			// The fixed positions need a YYYY-MM-DD prefix of at least ten characters; anything
			// shorter or not numeric throws from substring or parseInt.
			int year = Integer.parseInt(object1.publicationDate.substring(0, 4));
			int month = Integer.parseInt(object1.publicationDate.substring(5, 7));
			int day = Integer.parseInt(object1.publicationDate.substring(8, 10));
			
			// For a month field of 05, month - 1 gives 4, because GregorianCalendar counts months
			// from 0.
			GregorianCalendar date1 = new GregorianCalendar(year, month - 1,
					day);

			year = Integer.parseInt(object2.publicationDate.substring(0, 4));
			month = Integer.parseInt(object2.publicationDate.substring(5, 7));
			day = Integer.parseInt(object2.publicationDate.substring(8, 10));
			GregorianCalendar date2 = new GregorianCalendar(year, month - 1,
					day);

			if (comparatorDesc)
				return date2.compareTo(date1);
			else
				return date1.compareTo(date2);
		}
	};
	
	/**
	 * Reports a failed request on the UI thread, so finalContext must be an Activity. When error
	 * is false, the status chooses the dialog: 403 and 404 each have their own, and any other
	 * status falls back to the no-network dialog. When doInit is set and a listener is given,
	 * initialize runs again after RETRY_DELAY unless the Activity is finishing. Failures of the
	 * app-info or contents request call back here with doInit set, so this repeats until a request
	 * succeeds or the screen closes.
	 */
	public void networkError(final ContentStoreListener listener, final boolean error, final HttpResponse response, final Context finalContext, final boolean doInit) {
		((Activity)finalContext).runOnUiThread(new Runnable() {
			public void run() 
			{		
				if(showError) {					
					showError = false; // n'affiche qu'un message
					// When error is true the response is not inspected and this default stays.
					int nDialogId = GenericConsts.DIAG_NO_NETWORK;
					if(error)
						nDialogId = GenericConsts.DIAG_NO_NETWORK;
					else if((response.getStatusLine().getStatusCode() == 403))
						nDialogId = GenericConsts.DIAG_SERVER_403;
					else if((response.getStatusLine().getStatusCode() == 404))
						nDialogId = GenericConsts.DIAG_SERVER_404;
					((Activity)finalContext).showDialog(nDialogId);		
				}
	
				// The store is asked again after a pause, while its screen stays
				if(doInit & listener != null)
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if(!((Activity)finalContext).isFinishing())
								initialize(listener, finalContext);
						}
					}, RETRY_DELAY);
			}
		});
	}

	/**
	 * Stores the context used by every later request, rebuilds libraryIssues from the .mz files on
	 * disk, then starts the asynchronous chain of fetchAppInfos, initAssociatedApplications and
	 * initializeContents. The library is filled synchronously, so it is in place before this
	 * method returns even if every request later fails.
	 */
	public void initialize(final ContentStoreListener listener, final Context context) {
		this.context = context;
		final SharedPreferences pref = context.getSharedPreferences(appId, 0);
		// Each .mz file stands for one downloaded issue. listFiles returns null when the directory
		// cannot be read, hence the fallback to an empty array.
		File[] files = MozzoFileProxy.getDir().listFiles( 
			new FilenameFilter() {
				public boolean accept(File dir, String filename) { return filename.endsWith(".mz"); } }
		);
		
		if(files == null) files = new File[0];

		// A fire-and-forget hit on a configured URL: the connection is opened and closed without
		// reading a response. It runs on its own thread so it never delays initialization.
		if (!TextUtils.equals(GenericConsts.urlMediametrie_Android, "")) {
			Thread oThreadMedia = new Thread(new Runnable() {
				@Override public void run() {
					 HttpURLConnection conn = null;
				        try {
				            URL serverAddress = new URL(GenericConsts.urlMediametrie_Android);
				            conn = (HttpURLConnection) serverAddress.openConnection();
				            conn.setRequestMethod("GET");
				            conn.connect();
				        }
						catch (MalformedURLException e) { e.printStackTrace(); return;}
						catch (ClientProtocolException e) { e.printStackTrace(); return;}
						catch (IOException e) { e.printStackTrace();return;}
						finally {
							if (conn != null) conn.disconnect();
							conn = null;
						}
				}
			});
			oThreadMedia.start();
		}
		
		synchronized (LOCK_LIBRARY)	{
            libraryIssues.clear();
			for (int i = 0; i < files.length; i++) {
				// Strips the extension, so a file named abc.mz gives the contentId abc, which keys
				// the preferences written by initFromHttpResponse.
				String contentId = files[i].getName().substring(0, files[i].getName().lastIndexOf("."));
				String publicationDate = pref.getString(contentId,"");
				String periodicity = pref.getString(contentId + "_periodicity","");
				int mediaBoxVer = pref.getInt(contentId+ "_mediaBoxVer",0);
				String description = pref.getString(contentId + "_description","");

				String onePageMode = pref.getString(contentId+ "_onePageMode","");
				String flipPageMode = pref.getString(contentId+ "_flipPageMode","");
				String coverTime = pref.getString(contentId+ "_coverTime","");

				// A missing or badly formed cover time leaves convertedDate null instead of
				// stopping the scan.
				Date convertedDate = null;
				try {
					convertedDate = dateFormat.parse(coverTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				MozzoIssue issue = new MozzoIssue("", publicationDate, contentId, periodicity, description, "1", false, 0.0f, "", "", mediaBoxVer, onePageMode, flipPageMode, GenericConsts.DOMAIN,convertedDate);
				// Only files whose publication date and periodicity were saved become library
				// issues, since both the comparator and postInitialize need those two values.
				if (!publicationDate.equals("") &&
						!periodicity.equals(""))
				{
					libraryIssues.add(issue);
				} 
				else 
				{
					MozzoFileProxy.getFile(issue.contentId + ".mz");
					MozzoFileProxy.getFile(issue.contentId + "_1.zip");
				}
			}
			// The library is kept newest first.
			comparatorDesc = true;
			Collections.sort(libraryIssues, comparator);
		}
		// The app-info request carries the five device identifiers returned by MozzoUID for
		// indexes 0 to 4.
		HttpPost httppost = new HttpPost(GenericConsts.FCCONTENTSTORE + "fetchAppInfos.php");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("AppID", appId));
		nameValuePairs.add(new BasicNameValuePair("AndroidID", MozzoUID.get(context, 0)));
		nameValuePairs.add(new BasicNameValuePair("TelephonyID", MozzoUID.get(context, 1)));
		nameValuePairs.add(new BasicNameValuePair("WifiMAC", MozzoUID.get(context, 2)));
		nameValuePairs.add(new BasicNameValuePair("HiddenSerialNo", MozzoUID.get(context, 3)));
		nameValuePairs.add(new BasicNameValuePair("SerialNo", MozzoUID.get(context, 4)));

		final Context finalContext = context;

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
			return;
		}
		
		MozzoHttpClient.sendRequest(httppost, new MozzoResponseListener() {
			public void onResponseReceived(HttpResponse response, boolean error) {
				// Only a 200 answer is parsed. Any other answer reports the error with a retry and
				// tries to serve the store from the local library.
				if(!error && response.getStatusLine().getStatusCode() == 200 ) {
					HttpEntity entity = response.getEntity();
					InputStream is = null;
					JSONObject jObject = null;
					String str = null;				
					if (entity != null) {
						try {			
							is = entity.getContent();
						    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						    StringBuilder sb = new StringBuilder();
						    String line = null;
						    while ((line = reader.readLine()) != null) {
						      sb.append(line);
						    }
						    is.close();
						    // If the body is not valid JSON, jObject and str stay null, and each
						    // lookup below throws a NullPointerException that its own catch turns
						    // into the default value.
						    try{
								jObject = new JSONObject(sb.toString());
								str = jObject.getString("EditorSubscription");
						    }catch(Exception e){} // each value below falls back to its default

						    try {
						    	hasEditorSubscription = str.equals("1");
							} catch (Exception e) { 
								hasEditorSubscription = false ;
						    }
						    					    
						    try {
						    	editorURL = jObject.getString("EditorURL");
						    	// The literal string NULL sent by the server counts as no editor
						    	// URL.
						    	if(TextUtils.equals(editorURL,"NULL"))
						    		editorURL = "";
							} catch (Exception e) {
								editorURL = "";
						    }
						    
						    try {
						    	isFreeDevice = jObject.getString("FreeDevice").equals("1");
							} catch (Exception e) { 
								isFreeDevice = false;
							}
						    
						    try {
						    	isMozzoReaderDevice = jObject.getString("MozzoReaderDevice").equals("1");
							} catch (Exception e) { 
								isMozzoReaderDevice = false;
							}					    
						} catch (Exception e) {
							Log.e("MOZZO", "Exception caught while retrieving content list", e);
							e.printStackTrace();
							return;
						}											
					}
					
					// A 200 answer with no entity still continues the chain and leaves the flags
					// unchanged.
					if(listener != null)
						//initialiser les boutiques associees
						initAssociatedApplications(listener);
				} else {
					// postInitialize runs right after the retry is scheduled, so the cached
					// library is shown while the retry waits.
					if (listener != null)
						networkError(listener, error, response, finalContext, true);
					
					// Tente l'initialisation avec les données déjà en cache
					postInitialize();
				}
			}
		}, true);
	}	
	
	/**
	 * Fetches the list of applications tied to this bundle. On success it caches the raw JSON to
	 * associatedApplications.json, and it reads that file back when nothing could be parsed. Every
	 * path, failures included, ends in initializeContents, so this step never stops the chain.
	 */
	private void initAssociatedApplications(final ContentStoreListener listener) {
		
		HttpPost httppost = new HttpPost(GenericConsts.ASSOCIATED_APP_SERVICE);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("bundleID", appId));	
		nameValuePairs.add(new BasicNameValuePair("deviceVersion", "android"));
		nameValuePairs.add(new BasicNameValuePair("osVersion", Integer.toString(Build.VERSION.SDK_INT)));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
			initializeContents(listener);
			return;
		}
		
		MozzoHttpClient.sendRequest(httppost, new MozzoResponseListener() {
			public void onResponseReceived(HttpResponse response, boolean error) {
				if(!error && response.getStatusLine().getStatusCode() == 200 ) {
					HttpEntity entity = response.getEntity();
					InputStream is = null;
					if (entity != null) {
						try {			
							is = entity.getContent();
						    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						    StringBuilder sb = new StringBuilder();
						    String line = null;
						    while ((line = reader.readLine()) != null) {
						      sb.append(line);
						    }
						    is.close();
						    // The JSONArray constructor throws on bad text before the assignment,
						    // so a malformed body leaves associatedApplications unchanged and
						    // skips the cache write.
						    associatedApplications = new JSONArray(sb.toString());
						    
						    if(associatedApplications != null) {
						    	File savedJSON = MozzoFileProxy.getFile("associatedApplications.json");
						    	FileOutputStream stream = new FileOutputStream(savedJSON); 
				                stream.write(sb.toString().getBytes());
				                stream.close();
						    }
						} catch (Exception e) {
							Log.e("MOZZO", "Exception caught while retrieving associated applications", e);
						}											
					}
				} 
				
				// Skipped when a value is already present, whether it came from this response or
				// from an earlier run.
				if(associatedApplications == null) {   // en cas d'erreur servi à partir du cache
					try {
	                    File savedJSON = MozzoFileProxy.getFile("associatedApplications.json");
	                    if(savedJSON.exists()) {
	                    	FileInputStream inStream = new FileInputStream(savedJSON);
	                		// Reads the cache in 4096-byte chunks and decodes each chunk
	                		// separately.
	                		byte[] buffer = new byte[4096];
	                		int length = 0;
	                		StringBuilder sBuilder = new StringBuilder();
	                		while((length = inStream.read(buffer)) > 0)
	                			sBuilder.append(new String(buffer,0,length));		                		
	                		inStream.close();
	                    	associatedApplications = new JSONArray(sBuilder.toString());
	                    }
					} catch (Exception e) {
						Log.e("MOZZO", "Exception caught while retrieving (locally) associated applications", e);
					}
				}
				
				// poursuivre l'initialisation sur le serveur central	
				initializeContents(listener);
			}
		}, false);	
	}

	/**
	 * Asks the content server for this app's issues. Besides AppID and the device identifiers, it
	 * sends Transformer as 1 for a kiosque master and 0 otherwise. It also sends Subscription and
	 * Group from the InitializeContents preferences, but only when both are non-empty.
	 */
	public void initializeContents(final ContentStoreListener listener) {
		HttpPost httppost = new HttpPost(GenericConsts.FCCONTENTSTORE + "fetchAppContents.php");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		
		// While this flag is on, the call blocks its thread, polling every 50 ms, until another
		// part of the program sets the current-user constant to a non-empty value.
		if (GenericConsts.ACTIVATE_AMAZON)
		{
			while(TextUtils.equals(GenericConsts.AMAZON_CURRENT_USER, ""))
			{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) { e.printStackTrace(); }
			}
			nameValuePairs.add(new BasicNameValuePair("AmazonUser", GenericConsts.AMAZON_CURRENT_USER));
		}
		
		nameValuePairs.add(new BasicNameValuePair("AppID", appId));	
		if(kiosqueMaster) nameValuePairs.add(new BasicNameValuePair("Transformer", "1"));
		else nameValuePairs.add(new BasicNameValuePair("Transformer", "0"));
		
		nameValuePairs.add(new BasicNameValuePair("AndroidID", MozzoUID.get(context, 0)));
		nameValuePairs.add(new BasicNameValuePair("TelephonyID", MozzoUID.get(context, 1)));
		nameValuePairs.add(new BasicNameValuePair("WifiMAC", MozzoUID.get(context, 2)));
		nameValuePairs.add(new BasicNameValuePair("HiddenSerialNo", MozzoUID.get(context, 3)));
		nameValuePairs.add(new BasicNameValuePair("SerialNo", MozzoUID.get(context, 4)));

		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("InitializeContents", Context.MODE_PRIVATE);
		String subscription = prefs.getString("Subscription", "");
		String group = prefs.getString("Group", "");
		if(!(TextUtils.equals(subscription, "")) && !(TextUtils.equals(group, ""))) {
			nameValuePairs.add(new BasicNameValuePair("Subscription", subscription));	
			nameValuePairs.add(new BasicNameValuePair("Group", group));
		}

		final Context finalContext = context;

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			Log.e("MOZZO", "UnsupportedEncodingException caught while initializing the content store", e);
			return;
		}
		
		MozzoHttpClient.sendRequest(httppost, new MozzoResponseListener() {
			public void onResponseReceived(HttpResponse response, boolean error) {
				if(!error && response.getStatusLine().getStatusCode() == 200 ) {
					// initFromHttpResponse returns as soon as its worker thread starts, so
					// contentStoreInitialized runs before the store lists are filled. ready and
					// controller.initializeStore mark when the lists are actually complete.
					initFromHttpResponse(response.getEntity());
					if(listener != null)
						listener.contentStoreInitialized();
				} else {
					if(listener != null)
						networkError(listener, error, response, finalContext, true);
					
					// Tente l'initialisation avec les données déjà en cache
					postInitialize();
				}
			}
		}, false);
	}
	
    /**
     * Builds a fallback store from the downloaded library when the server cannot be reached. It
     * does nothing if any store collection already holds data, so a successful earlier load is
     * never overwritten. It also does nothing when the library is empty. Issues are split by
     * periodicity as in initFromHttpResponse and sorted oldest first.
     */
    private void postInitialize() {
        synchronized (LOCK_LIBRARY) {
            if (!storeIssues.isEmpty() || !storeIssuesSpecial.isEmpty() || !supplements.isEmpty())
                return;

            if (!libraryIssues.isEmpty()) {
                storeIssuesSpecial.clear();
                storeIssues.clear();
                supplements.clear();

                Iterator<MozzoIssue> i = libraryIssues.iterator();
                ArrayList<MozzoIssue> localSupplements = new ArrayList<MozzoIssue>();
                while (i.hasNext()) {
                    MozzoIssue current = i.next();
                    // HS and FREE-HS go to the special list, SUP issues become supplement
                    // candidates, and every other periodicity is a regular issue.
                    if (current.periodicity.equals("HS") || current.periodicity.equals("FREE-HS"))
                        storeIssuesSpecial.add(current);
                    else if (current.periodicity.equals("SUP"))
                        localSupplements.add(current);
                    else
                        storeIssues.add(current);
                }
                comparatorDesc = false;
                Collections.sort(storeIssues, comparator);
                Collections.sort(storeIssuesSpecial, comparator);
                
                // Supplements can only be matched after storeIssues is filled, because
                // initSupplements searches that list.
                initSupplements(localSupplements);

                ready = true;
                controller.initializeStore();
            }
        }
    }

	/**
	 * Adds an issue unless one with the same contentId is already in the library, then restores
	 * newest-first order, so adding the same issue twice has no further effect.
	 */
	public void addToLibrary(MozzoIssue issue) {
        synchronized (LOCK_LIBRARY) {
            Iterator<MozzoIssue> i = libraryIssues.iterator();
            while (i.hasNext()) {
                MozzoIssue current = i.next();
                if (current.contentId.equals(issue.contentId))
                    return;
            }

            libraryIssues.add(issue);
            comparatorDesc = true;
            Collections.sort(libraryIssues, comparator);
        }
	}
	
	/**
	 * Attaches each supplement to the first regular store issue, in the current order of
	 * storeIssues, whose publicationDate string equals its own. For example, a SUP issue with the
	 * same date as regular issue X is appended to supplements under X's contentId. A supplement
	 * whose date matches no regular issue is dropped.
	 */
	private void initSupplements(ArrayList<MozzoIssue> localSupplements) {	
		Iterator<MozzoIssue> i = localSupplements.iterator();
		while (i.hasNext()) {
			MozzoIssue current = i.next();
			Iterator<MozzoIssue> j = storeIssues.iterator();
			while(j.hasNext()) {
				MozzoIssue toCompare = j.next();
				if(current.publicationDate.equals(toCompare.publicationDate)) {
					// The list for a key is created on first use.
					ArrayList<MozzoIssue> sup = supplements.get(toCompare.contentId); 
					if(sup == null) {
						sup = new ArrayList<MozzoIssue>();
						supplements.put(toCompare.contentId, sup);
					}
					sup.add(current);
					break;
				}
			}
		}
	}

	/**
	 * Drops the first library issue with the same contentId and deletes its rows from
	 * FCCS_FileInfos, then re-sorts newest first. When no issue matches, the database is left
	 * alone.
	 */
	public void removeFromLibrary(MozzoIssue issue) {
        synchronized (LOCK_LIBRARY) {
            Iterator<MozzoIssue> i = libraryIssues.iterator();
            while (i.hasNext()) {
                MozzoIssue current = i.next();
    			if (current.contentId.equals(issue.contentId)) {
    				libraryIssues.remove(current);
    				MozzoDatabase.init(context.getApplicationContext());
    				// Single quotes in the id are doubled so the value stays a single SQL string
    				// literal.
    				MozzoDatabase.delete("DELETE FROM FCCS_FileInfos WHERE ContentID = '" + issue.contentId.replace("'", "''") + "'");
                    // Leaving the loop right after ArrayList.remove keeps the iterator from
                    // advancing again, which would throw ConcurrentModificationException.
                    break;
                }
            }

            comparatorDesc = true;
            Collections.sort(libraryIssues, comparator);
        }
	}

	/**
	 * Reports a completed purchase to the server: platform 0 is sent as PPL, 1 as GGL and any
	 * other value as an empty name. Once a response arrives, whatever its status, the issue is
	 * marked owned with payment in progress. On success the controller's wait dialog is replaced
	 * by a progress dialog, and a worker thread downloads the controller's purchasedIssue, clears
	 * it, then calls checkPayment to confirm.
	 */
	public void purchasedIssue(MozzoIssue issue, String paymentId, int platform, LibraryController controller) {
		final Context finalContext = context;
		final MozzoIssue issueFinal = issue;
		final LibraryController controllerFinal = controller;
		String platformName = "";
		if(platform == 0)
			platformName = "PPL";
		else if(platform == 1)
			platformName = "GGL";
		HttpGet httpget = new HttpGet(GenericConsts.FCCONTENTSTORE + "purchased.php?"
				+ "androidid=" + MozzoUID.get(context, 0)
				+ "&telephonyid=" + MozzoUID.get(context, 1)
				+ "&wifimac=" + MozzoUID.get(context, 2)
				+ "&hiddenserial=" + MozzoUID.get(context, 3)
				+ "&serial=" + MozzoUID.get(context, 4)
				+ "&platform=" + platformName
				+ "&paymentid=" + paymentId
				+ "&contentid=" + issue.contentId
				+ "&appid=" + appId);
		
		 MozzoHttpClient.sendRequest(httpget, new MozzoResponseListener() {
				public void onResponseReceived(HttpResponse response, boolean error) {
					// Set before the status check, so even a failed report leaves the issue owned
					// and pending.
					issueFinal.owned = true;
					issueFinal.paymentInProgress = true;
					if(error || response.getStatusLine().getStatusCode() != 200 )
						networkError(null, error, response, finalContext, false);
					else {
						if(controllerFinal.waitDialog != null)
							controllerFinal.waitDialog.dismiss();

						final Context finalContext = controllerFinal.getContext();

						controllerFinal.waitDialog = ProgressDialog.show(
								finalContext,
								"",
								"Waiting for payment confirmation ...",
								true);
						
						// Télécharger le contenu acheté
						Thread oDownloadIssueThread = new Thread() {
							public void run() {
								// The order matters here: checkPayment starts only after
								// downloadIssue returns.
								controllerFinal.downloadIssue(controllerFinal.purchasedIssue);
								controllerFinal.purchasedIssue = null;
								checkPayment(issueFinal);
							}
						};
						oDownloadIssueThread.start();
					}
				}
		}, true );
	}
	
	/**
	 * Sends the same report as purchasedIssue but leaves the issue and the UI alone and shows only
	 * a failure. Here any platform other than 0 is named GGL, so 2 is sent as GGL, whereas
	 * purchasedIssue sends an empty name for it.
	 */
	public void purchasedIssueGGL(MozzoIssue issue, String paymentId, int platform, LibraryController controller) {
		final Context finalContext = context;

		String url = GenericConsts.FCCONTENTSTORE + "purchased.php?"
		+ "androidid=" + MozzoUID.get(context, 0)
		+ "&telephonyid=" + MozzoUID.get(context, 1)
		+ "&wifimac=" + MozzoUID.get(context, 2)
		+ "&hiddenserial=" + MozzoUID.get(context, 3)
		+ "&serial=" + MozzoUID.get(context, 4)
		+ "&platform=" + (platform == 0 ? "PPL" : "GGL")
		+ "&paymentid=" + paymentId
		+ "&contentid=" + issue.contentId
		+ "&appid=" + appId;

		HttpGet httpget = new HttpGet(url);
		MozzoHttpClient.sendRequest(httpget, new MozzoResponseListener() {
			public void onResponseReceived(HttpResponse response, boolean error) {
				if(error || response.getStatusLine().getStatusCode() != 200 )
					networkError(null, error, response, finalContext, false);
			}
		}, false);
	}	

	/**
	 * Asks paymentValid.php whether the issue's payment is confirmed. Only a first byte whose
	 * value is 1 clears paymentInProgress, because it is compared as a raw byte and not as a
	 * character. Read errors show dialog 1019 through the controller's view. Whatever the outcome,
	 * the controller's paymentNotValidated is called, which needs controller to be a
	 * LibraryController or the cast throws ClassCastException.
	 */
	public synchronized void checkPayment(final MozzoIssue issue) {
		final Context finalContext = context;
		HttpGet httpget = new HttpGet(GenericConsts.FCCONTENTSTORE + "paymentValid.php?"
				+ "androidid=" + MozzoUID.get(context, 0)
				+ "&telephonyid=" + MozzoUID.get(context, 1)
				+ "&wifimac=" + MozzoUID.get(context, 2)
				+ "&hiddenserial=" + MozzoUID.get(context, 3)
				+ "&serial=" + MozzoUID.get(context, 4)
				+ "&contentid=" + issue.contentId
				+ "&appid=" + appId);

		MozzoHttpClient.sendRequest(httpget, new MozzoResponseListener() {
			public void onResponseReceived(HttpResponse response, boolean error) {
				if(!error && response.getStatusLine().getStatusCode() == 200 ) {
					try {
						InputStream stream = response.getEntity().getContent();

						// read returns -1 for an empty body, which leaves the flag set.
						int c = stream.read();
						if(c == 1)
							issue.paymentInProgress = false;
					} catch (IllegalStateException e) {
						Log.e("MOZZO", "IllegalStateException caught while getting 'checkPayment' response from server", e);
						
						controller.getView().post(new Runnable() {
							@Override public void run() { ((Activity)finalContext).showDialog(1019); }
						});
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while getting 'checkPayment' response from server", e);
						controller.getView().post(new Runnable() {
							@Override public void run() { ((Activity)finalContext).showDialog(1019); }
						});
					}
				} else
					networkError(null, error, response, finalContext, false);
				// The wait for the confirmation ends with the answer
				((LibraryController) controller).paymentNotValidated(issue);
			}
		}, false);
	}

	/**
	 * Parses the fetchAppContents answer on a new thread and returns at once. The thread empties
	 * the store lists, turns each JSON object into a MozzoIssue, files it by periodicity and saves
	 * its metadata to the appId preferences for the next initialize. It then sorts, picks
	 * firstFree, matches supplements, sets ready and calls controller.initializeStore. Finally it
	 * starts cover downloads on yet another thread.
	 */
	public void initFromHttpResponse(final HttpEntity entity) {
		Thread oThread = new Thread() {
			public void run() {	
		
				// Table pour le stockage des informations du contenu Google Billing
				MozzoDatabase.init(context.getApplicationContext());
				
				ArrayList<MozzoIssue> localSupplements = new ArrayList<MozzoIssue>();
	
				// Vide les listes de Store si rechargées
				if(!storeIssuesSpecial.isEmpty()) storeIssuesSpecial.clear();
				if(!storeIssues.isEmpty()) storeIssues.clear();
				if(!supplements.isEmpty()) supplements.clear();
	
				if (entity != null) {
					try {
						InputStream is = entity.getContent();
				    	
					    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					    StringBuilder sb = new StringBuilder();
					    String line = null;
	
					    SharedPreferences pref = context.getSharedPreferences(appId, 0);
					    SharedPreferences.Editor editor = pref.edit();
	
					    while ((line = reader.readLine()) != null) {
					      sb.append(line);
					    }
	
					    is.close();
					    try 
					    {
					    // A JSONException from any item, such as a missing key, ends the loop
					    // there; items already added and committed stay.
					    JSONArray jObject = new JSONArray(sb.toString());
					    for(int i = 0; i < jObject.length(); i++) {
					    	JSONObject issue = jObject.getJSONObject(i);
	
					    	String contentId = issue.getString("ContentID");
					        String publicationDate = issue.getString("PublicationDate");
					        String periodicity = issue.getString("Periodicity");
					        String name = issue.getString("Name");
					        String owned = issue.getString("Owned");
					        String validated = issue.getString("Validated");
					        String price = issue.getString("Price");
							// Inside the configured interstitial window, an issue whose
							// publicationDate string sorts strictly after the start and strictly
							// before the end is offered at price 0; both bounds are excluded.
							if (GenericAd.IS_CONTENT_DELIVRED_BY_INTERSTITIAL
									&& (publicationDate.compareTo(GenericAd.CONTENT_DELIVRED_BY_INTERSTITIAL_START_DATE) > 0)
									&& (GenericAd.CONTENT_DELIVRED_BY_INTERSTITIAL_END_DATE.compareTo(publicationDate) > 0))
								price = "0";
	
					        String ccy = issue.getString("Ccy");
	
					        String productId = issue.getString("ProductId");
					        String mediaBoxVer = issue.getString("MediaBoxVer");
	
					        String description = issue.getString("Description");
	
					        String onePageMode = issue.getString("OnePageMode");
					        String flipPageMode = issue.getString("FlipPageMode");
					        String coverDateTime = issue.getString("CoverTime");
					        Date convertedDateFromWebService = null;
				
					        try {
					        	convertedDateFromWebService = dateFormat.parse(coverDateTime);
							} catch (ParseException e) {
								e.printStackTrace();
							}
					        
					        JSONArray prices = null;
					        if(issue.has("Prices"))
					        	prices = issue.getJSONArray("Prices");
	
							// notFree turns on at the first paid issue. After that, or for any
							// free issue, the else branch runs: FREE-HS sets hasFree whatever its
							// price, and a price of 0 sets it for periodicities other than SUP and
							// HS. For example, once notFree is true, a paid FREE-HS issue sets
							// hasFree while a paid regular issue changes nothing.
							if(!(notFree) && Double.parseDouble(price) != 0)
								notFree = true;
							else {
								if(periodicity.equals("FREE-HS"))
									hasFree = true;
								else if (Double.parseDouble(price) == 0 && !(periodicity.equals("SUP")) && !(periodicity.equals("HS")))
									hasFree = true;
							}
	
							MozzoIssue newIssue = new MozzoIssue(name, publicationDate, contentId, periodicity, description, owned, validated.equals("0"), Float.parseFloat(price), ccy, productId, Integer.parseInt(mediaBoxVer), onePageMode, flipPageMode, GenericConsts.DOMAIN,convertedDateFromWebService);
							// Prices is optional; each of its entries adds one price and currency
							// pair.
							if(prices != null) 
								for(int j = 0; j < prices.length(); j++) {
									JSONObject currentPrice = prices.getJSONObject(j);
									newIssue.addPrice(currentPrice.getString("price"), currentPrice.getString("ccy"));
							}
	
					        // Vérifie si contenu Google Billing
							if(!newIssue.owned) {
								// An issue the server reports as not owned still counts as owned
								// when its contentId has a row in MozzoGGLContent.
								// validatePurchase deletes that row once the server validates the
								// purchase.
								String tablename = "MozzoGGLContent";
								String[] tablecolumns = new String[] {"ContentID"};
								String where = "ContentID = '"+ newIssue.contentId.replace("'", "''") + "'";
								String whereArgs[] = null;
								String groupBy = null;
								String having = null;
								String orderBy = null;
								Cursor cursor = null;
								if((cursor = MozzoDatabase.selectIfExists(tablename, tablecolumns, where, whereArgs, groupBy, having, orderBy, true)) != null) {
									cursor.close();
									newIssue.owned = true;
								}
							}
	
							if (periodicity.equals("HS") || periodicity.equals("FREE-HS")) {
								storeIssuesSpecial.add(newIssue);
							} else if (periodicity.equals("SUP")) {
								localSupplements.add(newIssue);
							} else { 
							    storeIssues.add(newIssue); 
							}
	
					    	// The page modes are written only when non-empty, so a previously
					    	// saved value survives an empty field; the other keys always
					    	// overwrite.
					    	if(onePageMode != null && onePageMode.length() > 0)	editor.putString(contentId + "_onePageMode", onePageMode);
						    if(flipPageMode != null && flipPageMode.length() > 0) editor.putString(contentId + "_flipPageMode", flipPageMode);
						    editor.putString(contentId + "_coverTime", coverDateTime);
					    	editor.putString(contentId + "_description", description);
						    editor.putString(contentId + "_periodicity", periodicity);
	
						    // The bare contentId key holds the publication date, and initialize
						    // reads these same keys to rebuild libraryIssues.
						    editor.putString(contentId, publicationDate);
						    editor.putInt(contentId + "_mediaBoxVer", Integer.parseInt(mediaBoxVer));
					        // Committed per issue, so the entries saved before a JSON error are
					        // kept.
					        editor.commit();
					    }
	
					    } catch (JSONException e) {
					    	Log.e("MOZZO", "JSONException caught while initializing content store", e);
					    }
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while initializing content store", e);
					}
				}

				// Coming from the kiosque, the lists are sorted newest first; otherwise they are
				// sorted oldest first.
				if(initialisedFromKiosque)
					comparatorDesc=true;
				else
					comparatorDesc=false;

				Collections.sort(storeIssues, comparator);
				Collections.sort(storeIssuesSpecial, comparator);
				
				// Free
				if(hasFree) {
					// firstFree is the first price-zero regular issue in the order just set, so it
					// is the newest free issue from the kiosque and the oldest otherwise. If no
					// issue matches, firstFree keeps its previous value.
					Iterator<MozzoIssue> i = storeIssues.iterator();
					while (i.hasNext()) {
						MozzoIssue current = (MozzoIssue) i.next();
						if(current.price == (float)0) {
							firstFree = current;
							break;
						}
					}
				}				

				initSupplements(localSupplements);
	
				ready = true;

				controller.initializeStore();
					
				// A fresh list replaces any earlier one, and covers are checked in regular,
				// special, then supplement order.
				coverToDownload = new ArrayList<MozzoIssue>();
				buildCoverList(storeIssues);
				buildCoverList(storeIssuesSpecial);
				Iterator<ArrayList<MozzoIssue>> j = supplements.values().iterator();
				while(j.hasNext()) {
					ArrayList<MozzoIssue> current = j.next();
					buildCoverList(current);
				}
					
		        // Only one cover is requested here; coverLoaded continues with the rest. From the
		        // kiosque the first entry is taken, otherwise the last. If downloadCover throws,
		        // the exception is only logged.
		        Thread thread = new Thread() {
					public void run() {
						if (coverToDownload != null && !coverToDownload.isEmpty()) {
							try {
								if(initialisedFromKiosque)
									coverToDownload.get(0).downloadCover(controller.getView().getContext(), ContentStore.this);
								else
									coverToDownload.get(coverToDownload.size() - 1).downloadCover(controller.getView().getContext(), ContentStore.this);
							} catch (ClientProtocolException e) {
								Log.e("MOZZO", "Exception caught while downloading cover", e);
							} catch (MozzoNotEnoughSpaceException e) {
								Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading cover", e);
							} catch (IOException e) {
								Log.e("MOZZO", "IOException caught while downloading cover", e);
							}
						}
					}
				};
					
				thread.start();
			}
		};
		
		oThread.start();
	}
	
	/**
	 * Appends to coverToDownload each issue whose cover is missing or out of date according to
	 * checkCoverPresentAndUpToDate. coverToDownload must already exist when this is called.
	 */
	private void buildCoverList(ArrayList<MozzoIssue> issues) {
		Iterator<MozzoIssue> i = issues.iterator();
		while(i.hasNext()) {
			MozzoIssue currentIssue = i.next();
			if (!currentIssue.checkCoverPresentAndUpToDate(controller.getView().getContext()))
				coverToDownload.add(currentIssue);
		}
	}

	@Override
	public void coverLoaded(MozzoIssue issue) {
		coverToDownload.remove(issue);
		
        Thread thread = new Thread() {
			public void run() {
				if (!coverToDownload.isEmpty()) {
					try {
						coverToDownload.get(coverToDownload.size() - 1).downloadCover(controller.getView().getContext(), ContentStore.this);
					} catch (ClientProtocolException e) {
						Log.e("MOZZO", "ClientProtocolException caught while downloading cover", e);
					} catch (MozzoNotEnoughSpaceException e) {
						Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading cover", e);
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while downloading cover", e);
					}
				}
			}
		};

		thread.start();
        controller.getView().postInvalidate();
	}
	
	private boolean validateSubscription(String productId, String orderId, String purchaseToken) {
		return true;
	}

	/**
	 * Product ids ending in _subMonthly or _subYearly are handed to validateSubscription. For any
	 * other product, the matching contentId is looked up by productId in storeIssues, then in
	 * storeIssuesSpecial, and sent to validate.php. The calling thread then blocks, polling every
	 * 50 ms, until the response callback clears waitValidation. The result is true only when a 200
	 * answer arrived.
	 */
	public boolean validatePurchase(String productId, String orderId, String purchaseToken) {
		if(productId.endsWith("_subMonthly") || productId.endsWith("_subYearly")) return validateSubscription(productId, orderId, purchaseToken);

		// Reset before sending, so the result of an earlier call cannot carry into this one.
		this.validation = false;
		this.waitValidation = true;	
		boolean found = false;
		Iterator<MozzoIssue> i = storeIssues.iterator();
		String contentIdSearch = null;
		while(i.hasNext()) {
			MozzoIssue current = (MozzoIssue) i.next();
			if(current.productId.equals(productId)) {
				found = true;
				contentIdSearch = current.contentId;
				break;
			}
		}
		if(!found) {
			i = storeIssuesSpecial.iterator();
			while(i.hasNext()) {
				MozzoIssue current = (MozzoIssue) i.next();
				if(current.productId.equals(productId)) {
					contentIdSearch = current.contentId;
					break;
				}
			}
		}
		
		final String contentId = contentIdSearch;
		final Context finalContext = context;

		String url = GenericConsts.FCCONTENTSTORE + "validate.php?"
		+ "androidid=" + MozzoUID.get(context, 0)
		+ "&telephonyid=" + MozzoUID.get(context, 1)
		+ "&wifimac=" + MozzoUID.get(context, 2)
		+ "&hiddenserial=" + MozzoUID.get(context, 3)
		+ "&serial=" + MozzoUID.get(context, 4)
		+ "&contentid=" + contentId
		+ "&paymentid=" + orderId
		+ "&platform=" + "GGL"
		+ "&appid=" + appId;

		HttpGet httpget = new HttpGet(url);
		MozzoHttpClient.sendRequest(httpget, new MozzoResponseListener() {
		
				public void onResponseReceived(HttpResponse response, boolean error) {
					if(!error && response.getStatusLine().getStatusCode() == 200)
					{
							try {
								// On success, the payment-in-progress flag is cleared on the first
								// matching issue in each list. The MozzoGGLContent row that made
								// initFromHttpResponse treat the issue as owned is removed.
								Iterator<MozzoIssue> i = storeIssues.iterator();
								while (i.hasNext()) {
									MozzoIssue current = (MozzoIssue) i.next();
									if (current.contentId.equals(contentId)) {
										current.paymentInProgress = false;
										break;
									}
								}
								
								i = storeIssuesSpecial.iterator();
								while(i.hasNext()) {
									MozzoIssue current = (MozzoIssue) i.next();
									if(current.contentId.equals(contentId)) {
										current.paymentInProgress = false;
										break;
									}
								}
								MozzoDatabase.init(context.getApplicationContext());
								String tablename = "MozzoGGLContent";
								String where = "ContentID = '"+ String.valueOf(contentId).replace("'", "''") + "'";
								MozzoDatabase.delete("DELETE FROM " + tablename + " WHERE " + where);

								validation = true;									
							} catch (IllegalStateException e) {
								Log.e("MOZZO", "IllegalStateException caught while validating payment", e);
							}
					}
					else 
						networkError(null, error, response, finalContext, false);
					
					// Cleared on every path, success or not, which ends the wait loop below.
					waitValidation = false;
				}
		}, false );
		
		while(waitValidation) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e("MOZZO", "Interrupted Exception caught while waiting for payment validation", e);
			}
		}
		return validation;
	}

	/**
	 * Marks as subscribed each issue whose publicationDate lies between startDate and endDate,
	 * both included. The test compares strings, so it follows date order only when all values
	 * share a zero-padded year-month-day layout. It returns without change when either bound is
	 * null, and issues already subscribed are left as they are.
	 */
	public void unlockForPeriod(ArrayList<MozzoIssue> issues, String startDate, String endDate) {
		Iterator<MozzoIssue> i = issues.iterator();
		if(startDate == null || endDate == null) return;
		while (i.hasNext()) {
			MozzoIssue current = (MozzoIssue) i.next();
			if(current.publicationDate.compareTo(startDate) >= 0 && current.publicationDate.compareTo(endDate) <= 0 && !current.subscribed)
				current.subscribed = true;
		}
	}
	
	/**
	 * Marks as subscribed every issue whose contentId appears in issues; a null or empty list
	 * changes nothing.
	 */
	public void unlockContentIds(ArrayList<MozzoIssue> localIssues, ArrayList<String> issues) {
		if(issues == null || issues.size() <= 0) return;
		Iterator<MozzoIssue> i = localIssues.iterator();
		while (i.hasNext()) {
			MozzoIssue current = (MozzoIssue) i.next();
			Iterator<String> j = issues.iterator();
			while(j.hasNext()) {
				String contentId = (String) j.next();
				if(contentId.equals(current.contentId)) {
					current.subscribed = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Each inner list gives a start at index 0 and an end at index 1, so it needs at least two
	 * elements.
	 */
	public void unlockPeriods(ArrayList<MozzoIssue> localIssues, ArrayList<ArrayList<String>> periods) {
		if(periods == null || periods.size() <= 0) return;
		Iterator<ArrayList<String>> i = periods.iterator();
		while(i.hasNext()) {
			ArrayList<String> period = (ArrayList<String>) i.next();
			unlockForPeriod(localIssues, period.get(0), period.get(1));
		}
	}
	
	/**
	 * Unlocks regular issues by the main period, the id list and the extra periods. Special issues
	 * get the same treatment only when specialIssues is the string 1. Unlocking only ever sets
	 * subscribed, so it adds to earlier unlocks until lockSubscription clears them.
	 */
	public void unlockSubscription(String startDate, String endDate, String specialIssues, ArrayList<String> issues, ArrayList<ArrayList<String>> periods)
	{
		unlockForPeriod(storeIssues, startDate, endDate);
		unlockContentIds(storeIssues, issues);
		unlockPeriods(storeIssues, periods);
		if(specialIssues != null && specialIssues.equals("1"))
		{
		unlockForPeriod(storeIssuesSpecial, startDate, endDate);
		unlockContentIds(storeIssuesSpecial, issues);
		unlockPeriods(storeIssuesSpecial, periods);
		}
	}
	
	/**
	 * Clears the subscribed flag on every regular and special store issue, undoing all earlier
	 * unlocks.
	 */
	public void lockSubscription()
	{
		Iterator<MozzoIssue> i = storeIssues.iterator();
		while(i.hasNext())
		{
			MozzoIssue current = (MozzoIssue) i.next();
			current.subscribed = false;
		}
		i = storeIssuesSpecial.iterator();
		while(i.hasNext())
		{
			MozzoIssue current = (MozzoIssue) i.next();
			current.subscribed = false;
		}
	}

	/**
	 * Claims an issue through the subscription via subscribed.php. A SecureRandom int is sent as
	 * secret. key is the MD5 of today's date in yyyy-MM-dd form, the lower-cased appId and the
	 * decimal secret, joined in that order. For example, a secret of -42 contributes the text -42,
	 * minus sign included. Only a failure is reported back.
	 */
	public void getBySubscription(final MozzoIssue issue) {
		final Context finalContext = context;
		Random r = new SecureRandom();
		int secret = r.nextInt();
		String date = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
		String key = MD5.md5(date + appId.toLowerCase() + Integer.toString(secret));

		HttpGet httpget = new HttpGet(GenericConsts.FCCONTENTSTORE + "subscribed.php?"
				+ "androidid=" + MozzoUID.get(context, 0)
				+ "&telephonyid=" + MozzoUID.get(context, 1)
				+ "&wifimac=" + MozzoUID.get(context, 2)
				+ "&hiddenserial=" + MozzoUID.get(context, 3)
				+ "&serial=" + MozzoUID.get(context, 4)
				+ "&platform=" + "SUB"
				+ "&paymentid=" + "subscription"
				+ "&contentid=" + issue.contentId
				+ "&appid=" + appId
				+ "&key=" + key
				+ "&secret=" + secret);

		MozzoHttpClient.sendRequest(httpget, new MozzoResponseListener() {
				public void onResponseReceived(HttpResponse response, boolean error) {
					if(error || response.getStatusLine().getStatusCode() != 200 )
						networkError(null, error, response, finalContext, false);
				}
		}, false );
	}
}
