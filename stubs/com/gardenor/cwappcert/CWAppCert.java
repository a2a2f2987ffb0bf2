package com.gardenor.cwappcert;

/**
 * Stand-in for the device maker's certification library, a licence check that this machine
 * cannot pass: it always answers that the device is not certified.
 */
public final class CWAppCert {
	private CWAppCert() {
	}

	public static boolean isCertifiedDevice() {
		return false;
	}
}
