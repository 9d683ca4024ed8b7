/*
 * Stand-in for the ads library's request: carries nothing, since the stand-in loads no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
