/*
 * Stand-in for the Play licensing library (not served by any registry): the members this app
 * calls, nothing more. See the README.
 */
package com.google.android.vending.licensing;

/**
 * Would obfuscate the policy's stored answers. The stand-in policy keeps its answer in memory
 * only, so the values are taken and none is used.
 */
public class AESObfuscator {
	public AESObfuscator(final byte[] salt, final String applicationId, final String deviceId) {
	}
}
