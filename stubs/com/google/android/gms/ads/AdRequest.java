/*
 * Stand-in for the ad library's ad request: an empty request, built as the app builds it.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		/**
		 * Always yields an empty request. The library's builder can also add keywords and other
		 * targeting.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
