/*
 * Fetches metadata for one content id over HTTP on a background thread and leaves it in the public
 * result map. Callers set contentId, and adhoc if needed, before start(). run() builds the GET URL
 * from GenericConsts.FILEINFOURL, parses the JSON body and copies the dates and length into
 * result. A non-200 status leaves result empty, while a protocol, I/O or JSON error sets it to
 * null.
 */
package com.melvarex.mozzo.generic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFileInfoThread extends Thread {

	public boolean adhoc = false;
	public String contentId;
	public HashMap<String, String> result;

	@Override
	public void run() {
		// Created fresh on each run, so entries from an earlier run never remain.
		result = new HashMap<String, String>();
		DefaultHttpClient httpclient = null;
		HttpResponse response;
		HttpEntity entity;

		try{
			httpclient = new DefaultHttpClient();
			if(adhoc){
				response = httpclient.execute(new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + contentId + "&AdHoc=1"));
			}else{
				response = httpclient.execute(new HttpGet(GenericConsts.FILEINFOURL + "?ContentID=" + contentId));
			}

			if (response.getStatusLine().getStatusCode() == 200) {
				entity = response.getEntity();
				InputStream is = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
					sb.append(line);

				is.close();

				JSONObject json_data = new JSONObject(sb.toString());

				// getString throws JSONException when a key is missing, so a body without either
				// date key makes result null rather than partly filled.
				String mzdate = json_data.getString("ModificationDate");
				String iadate = json_data.getString("ModificationDate_1");

				if (mzdate != null && mzdate.length() > 0) {
					result.put("MZDATE", mzdate);
					// Length is stored only alongside a non-empty ModificationDate.
					result.put("MZLENGTH", json_data.getString("Length"));
				}
				if (iadate != null && iadate.length() > 0) {
					result.put("IADATE", iadate);
				}
			}
		}catch(ClientProtocolException e){
			result = null;
		}catch(JSONException e){
			result = null;
		}catch(IOException e){
			result = null;
		}finally{
			// Releases the connection whatever the answer
			if(httpclient != null) httpclient.getConnectionManager().shutdown();
		}
	}
}
