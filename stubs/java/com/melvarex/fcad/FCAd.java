/* Stand-in for the FCAd interstitial SDK, which can't be had here: it shows the ad of the ADJSON
 * extra (its title over its colour), hands the ad's delivery period to deliverContentInPeriod,
 * and starts getNextActivityClass() when the ad is tapped or its duration is over. */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public abstract class FCAd extends Activity {

	private boolean done = false;

	public abstract Class<?> getNextActivityClass();

	public void deliverContentInPeriod(String startDate, String endDate) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject ad;
		try {
			ad = new JSONObject(getIntent().getStringExtra("ADJSON"));
		} catch (Exception e) {
			ad = new JSONObject();
		}
		deliverContentInPeriod(ad.optString("deliverStartDate", null), ad.optString("deliverEndDate", null));

		TextView view = new TextView(this);
		view.setText(ad.optString("title", ""));
		view.setGravity(Gravity.CENTER);
		view.setTextSize(28);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.parseColor(ad.optString("color", "#303F9F")));
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
		setContentView(view);
		view.postDelayed(new Runnable() {
			public void run() {
				next();
			}
		}, ad.optLong("duration", 5) * 1000);
	}

	private void next() {
		if (done)
			return;
		done = true;
		startActivity(new Intent(this, getNextActivityClass()));
		finish();
	}
}
