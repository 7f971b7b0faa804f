package com.tencent.qqlivetv.sonic;

/**
 * Stand-in for the Sonic session configuration (part of the small page prefetcher in this
 * folder); it holds no settings.
 */
public class SonicSessionConfig {

	public static class Builder {
		public SonicSessionConfig build() {
			return new SonicSessionConfig();
		}
	}
}
