/*
 * Unit tests of AppParametersLoader that call onPostExecute directly with a JSON string, or with
 * null, and no download. A key present sets its constant, while a missing or unusable key resets
 * only its own constant. The callback then reports either the JSON or one error. loaded and errors
 * record what the callback received.
 */
package com.melvarex.mozzo.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.mozzo.MozzoConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppParametersLoaderTest {
	private String loaded;
	private int errors;

	/** Held here, as the loader keeps its callback only weakly, like an activity keeps its own. */
	private AppParametersLoader.AppParametersLoaderCallback callback;

	private AppParametersLoader loader() {
		AppParametersLoader loader = new AppParametersLoader(RuntimeEnvironment.getApplication());
		loader.setAppParametersLoaderCallback(callback = new AppParametersLoader.AppParametersLoaderCallback() {
			public void onAppParametersLoaded(String json) {
				loaded = json;
			}

			public void onAppParametersError() {
				errors++;
			}
		});
		return loader;
	}

	@Test
	public void aMissingKeyResetsOnlyItsValue() {
		// Non-default values are set first, so a reset to the defaults shows in the assertions.
		GenericConsts.DOMAIN = "http://old/";
		MozzoConsts.FLURRY_APP_KEY = "old";
		GenericConsts.URL_SUBSCRIPTION_TYPE = "old";
		GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN = 1;
		loader().onPostExecute("{\"FlurryKeyAndroid\":\"key\",\"URL_SubscriptionType\":\"http://form\",\"LAUNCH_KIOSQUE_AT_START\":\"1\","
				+ "\"leftButtonName\":\"occasionalsButton\",\"rightButtonName\":\"\",\"HomeButtonDisplay\":\"yes\"}");
		assertEquals("key", MozzoConsts.FLURRY_APP_KEY);
		// No DOMAIN key is in the JSON, so the old value is replaced by an empty string.
		assertEquals("", GenericConsts.DOMAIN);
		assertEquals("", GenericConsts.DOMAINIA);
		// SubscriptionType is missing: both subscription values are reset
		assertEquals("", GenericConsts.URL_SUBSCRIPTION_TYPE);
		assertTrue(GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP);
		// The anonymous-login key is absent, so the setting is false.
		assertFalse(GenericConsts.ANONYMOUS_LOGIN_FOR_KIOSQUE);
		// leftButtonName occasionalsButton makes both tab names Specials.
		assertEquals("Specials", GenericConsts.PERIODICS);
		assertEquals("Specials", GenericConsts.SPECIALS);
		// A non-numeric value resets only its own setting too
		assertEquals(0, GenericConsts.KIOSQUE_HOME_BUTTON_IS_HIDDEN);
		assertTrue(loaded != null);
		assertEquals(0, errors);
	}

	@Test
	public void noDownloadAndNoCacheIsAnError() {
		// Null stands for no download and no cache: exactly one error call and no loaded JSON.
		loader().onPostExecute(null);
		assertEquals(1, errors);
		assertEquals(null, loaded);
	}
}
