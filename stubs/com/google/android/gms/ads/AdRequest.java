/*
 * Stand-in for Google's ad request (com.google.android.gms.ads), which no registry reachable here
 * serves. An ad service is not rebuilt: the request carries nothing, as no ad is fetched.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
