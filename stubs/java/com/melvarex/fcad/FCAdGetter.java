/* Stand-in for the FCAd interstitial SDK, which can't be had here: it fetches the ad's JSON from
 * the ad URL with the ad id, and tells its listener what came back. */
package com.melvarex.fcad;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FCAdGetter extends Thread {
	public boolean m_bError;

	private final String adId;
	private final String adUrl;
	private final FCAdGetterListener listener;

	public FCAdGetter(String adId, String adUrl, FCAdGetterListener listener) {
		this.adId = adId;
		this.adUrl = adUrl;
		this.listener = listener;
	}

	@Override
	public void run() {
		String json = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(adUrl + "?AdID=" + URLEncoder.encode(String.valueOf(adId), "UTF-8")).openConnection();
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() == 200) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				json = out.toString("UTF-8");
				new JSONObject(json);
			}
			conn.disconnect();
		} catch (Exception e) {
			json = null;
		}
		m_bError = json == null;
		if (m_bError)
			listener.onError();
		else
			listener.onJSONReceived(json);
	}
}
