package com.tencent.qqlivetv.sonic;

/**
 * Stand-in for the Sonic engine's configuration (part of the small page prefetcher in this
 * folder); it holds no settings.
 */
public class SonicConfig {

	public static class Builder {
		public SonicConfig build() {
			return new SonicConfig();
		}
	}
}
