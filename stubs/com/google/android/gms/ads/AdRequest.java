/*
 * Stand-in for Google's ad service (com.google.android.gms.ads), which is not built here: a
 * request that carries nothing and loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		/**
		 * Ignores the id, unlike the real builder.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
