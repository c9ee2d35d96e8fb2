/*
 * Keeps ad settings in static fields shared across all instances: getNextActivityClass returns the
 * stored theClass, and deliverContentInPeriod sets the delivery flag and dates.
 */
package com.melvarex.mozzo.generic;

import com.melvarex.fcad.FCAd;

public class GenericAd extends FCAd {

  public static boolean IS_CONTENT_DELIVRED_BY_INTERSTITIAL = false;
  public static String CONTENT_DELIVRED_BY_INTERSTITIAL_START_DATE = null;
  public static String CONTENT_DELIVRED_BY_INTERSTITIAL_END_DATE = null;
  public static Class<?> theClass;

  @Override
  public Class<?> getNextActivityClass() {
    return theClass;
  }

  @SuppressWarnings("static-access")
  public void deliverContentInPeriod(String startDate, String endDate) {
    // Both dates must be non-null to enable delivery; otherwise only the flag is cleared, leaving
    // old dates.
    if((startDate != null) && (endDate != null)) {
      this.IS_CONTENT_DELIVRED_BY_INTERSTITIAL = true;
      this.CONTENT_DELIVRED_BY_INTERSTITIAL_START_DATE = startDate;
      this.CONTENT_DELIVRED_BY_INTERSTITIAL_END_DATE = endDate;
    } else {
      this.IS_CONTENT_DELIVRED_BY_INTERSTITIAL = false;
    }
  }

}
