/*
 * Stand-in for the Play licensing library (not served by any registry): the members this app
 * calls, nothing more. See the README.
 */
package com.google.android.vending.licensing;

/**
 * Holds what the policy's stored answers would be obfuscated with. The stand-in policy keeps its
 * answer in memory only, so nothing is obfuscated.
 */
public class AESObfuscator {
	final byte[] salt;
	final String applicationId;
	final String deviceId;

	public AESObfuscator(final byte[] salt, final String applicationId, final String deviceId) {
		this.salt = salt;
		this.applicationId = applicationId;
		this.deviceId = deviceId;
	}
}
