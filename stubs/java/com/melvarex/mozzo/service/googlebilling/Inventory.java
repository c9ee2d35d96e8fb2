/* Stand-in for Google Play in-app billing, which can't be had here (see IabHelper): what the user
 * owns. */
package com.melvarex.mozzo.service.googlebilling;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	final List<String> ownedSkus = new ArrayList<String>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(ownedSkus);
	}
}
