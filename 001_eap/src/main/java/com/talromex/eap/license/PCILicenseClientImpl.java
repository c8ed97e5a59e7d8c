package com.talromex.eap.license;

/**
 * Licence client held by EAP.license. No licence check is made here.
 */
public class PCILicenseClientImpl {

	/**
	 * It holds no state, and constructing it has no other effect.
	 */
	public PCILicenseClientImpl() {
	}
}
