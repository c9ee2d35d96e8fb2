package com.melvarex.mozzo.data;

import android.content.Context;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An issue of the catalogue: its description, its prices per currency, what the user holds of
 * it and the figures of its download.
 */
public class MozzoIssue {
	public String name;
	public String publicationDate;
	public String contentId;
	public String periodicity;
	public String description;
	public String ccy;
	public String productId;
	public String domain;
	public boolean owned;
	public volatile boolean paymentInProgress;
	public volatile boolean downloading;
	public volatile boolean subscribed;
	public boolean scrollMode;
	public String slideMode;
	public Date coverTime;
	public float price;

	public volatile int nbPages;
	public volatile long mzFileLength, currentMZLength;
	public volatile long iaFileLength, currentIALength;
	public volatile long totalFileLength, currentTotalLength;

	private final HashMap<String, Float> prices = new HashMap<String, Float>();

	public MozzoIssue(String name, String publicationDate, String contentId, String periodicity, String description,
			String owned, boolean paymentInProgress, float price, String ccy, String productId, int mediaBoxVer,
			String onePageMode, String flipPageMode, String domain, Date coverTime) {
		this.name = name;
		this.publicationDate = publicationDate;
		this.contentId = contentId;
		this.periodicity = periodicity;
		this.description = description;
		// Only "1" counts as owned; null or any other value does not.
		this.owned = "1".equals(owned);
		this.paymentInProgress = paymentInProgress;
		this.price = price;
		this.ccy = ccy;
		this.productId = productId;
		// onePageMode "1" or "2" turns scroll mode on; anything else, null included, leaves it
		// off.
		this.scrollMode = "1".equals(onePageMode) || "2".equals(onePageMode);
		this.slideMode = flipPageMode;
		this.domain = domain;
		this.coverTime = coverTime;
	}

	public void addPrice(String price, String ccy) {
		// A second price in the same currency replaces the first. A price that does not parse
		// throws NumberFormatException.
		prices.put(ccy, Float.parseFloat(price));
	}

	/** The price in the currency of that ISO code, or -1 when the issue has none in it. */
	public float getPriceForCcy(String code) {
		Float p = prices.get(code);
		return p == null ? -1 : p;
	}

	/** True when the .mz is in place (it is renamed in only once complete) and no zip is downloading or waits to be unzipped. */
	public boolean isOnHDAndUpToDate(Context context) {
		File mz = MozzoFileProxy.getFile(contentId + ".mz");
		// An empty .mz does not count.
		return mz.exists() && mz.length() > 0 && !MozzoFileProxy.getFile(contentId + "_1.zip").exists()
				&& !MozzoFileProxy.getFile(contentId + "_1.tmp").exists();
	}

	/** True when the cover is on the device and not older than the catalogue's CoverTime. */
	public boolean checkCoverPresentAndUpToDate(Context context) {
		File cover = MozzoFileProxy.getFile(contentId + ".png");
		// With no coverTime, any non-empty cover on the device is up to date.
		return cover.exists() && cover.length() > 0 && (coverTime == null || cover.lastModified() >= coverTime.getTime());
	}

	public void downloadCover(Context context, MozzoCoverLoadedListener listener) throws ClientProtocolException, MozzoNotEnoughSpaceException, IOException {
		// The URL is plain concatenation, so domain must end with its separator.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(domain + contentId + ".png"));
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
			// A cover the server lacks is skipped, and the others are still fetched
			if (entity != null)
				entity.consumeContent();
			listener.coverLoaded(this);
			return;
		}
		File cover = MozzoFileProxy.getFile(contentId + ".png");
		// The cover is written to the .tmp file first, so a half-written file never passes
		// checkCoverPresentAndUpToDate.
		File tmp = MozzoFileProxy.getFile(contentId + ".png.tmp");
		// An unknown length (-1) always passes this check.
		if (entity.getContentLength() > cover.getParentFile().getUsableSpace()) {
			entity.consumeContent();
			throw new MozzoNotEnoughSpaceException("No room for the cover of " + contentId);
		}
		InputStream in = entity.getContent();
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} finally {
			out.close();
			in.close();
		}
		tmp.renameTo(cover);
		listener.coverLoaded(this);
	}

	/** Share of the whole download done, 0 to 1. */
	public float getDownloadedPercent() {
		if (totalFileLength <= 0)
			return 0;
		// Clamped so that a byte count beyond the announced length still gives 1.
		return Math.min(1f, (float) currentTotalLength / totalFileLength);
	}

	/** The page the .mz download has reached, its pages taken as equal shares of the file. */
	public int getDownloadedMZCurrentPage() {
		if (mzFileLength <= 0 || nbPages <= 0)
			return 0;
		// A 10-page, 5,000,000-byte .mz with 1,250,000 bytes done is on page 2. The product is
		// taken in long arithmetic.
		return (int) Math.min(nbPages, currentMZLength * nbPages / mzFileLength);
	}

	/** Share of the page being downloaded that is done, 0 to 1. */
	public float getDownloadedMZCurrentPagePercent() {
		if (mzFileLength <= 0 || nbPages <= 0)
			return 0;
		// In the same example 2.5 pages are done, so this returns 0.5.
		float pages = (float) currentMZLength * nbPages / mzFileLength;
		return Math.min(1f, pages - (int) pages);
	}
}
