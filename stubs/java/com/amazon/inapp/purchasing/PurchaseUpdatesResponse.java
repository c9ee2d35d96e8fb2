/* Stand-in for the Amazon in-app purchasing SDK, which can't be had here: never sent. */
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
}
