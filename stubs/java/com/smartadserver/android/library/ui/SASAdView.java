/* Stand-in for the Smart AdServer SDK, which can't be had here: an ad view that tells its
 * listeners of its state changes. */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;

public class SASAdView extends FrameLayout {

	public interface AdResponseHandler {
		public void adLoadingCompleted(SASAdElement adElement);
		public void adLoadingFailed(Exception e);
	}

	public interface OnStateChangeListener {
		public void onStateChanged(StateChangeEvent stateChangeEvent);
	}

	public static class StateChangeEvent {
		public static final int VIEW_HIDDEN = 2;
		private final int type;

		public StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	protected final ArrayList<OnStateChangeListener> stateListeners = new ArrayList<OnStateChangeListener>();

	public SASAdView(Context context) {
		super(context);
	}

	public void addStateChangeListener(OnStateChangeListener listener) {
		stateListeners.add(listener);
	}

	protected void fireStateChange(int type) {
		StateChangeEvent event = new StateChangeEvent(type);
		for (OnStateChangeListener l : new ArrayList<OnStateChangeListener>(stateListeners))
			l.onStateChanged(event);
	}
}
