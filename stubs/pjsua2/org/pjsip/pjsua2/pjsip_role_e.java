// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the call role, numbered as pjsip does.
package org.pjsip.pjsua2;

public enum pjsip_role_e {
	PJSIP_ROLE_UAC, PJSIP_ROLE_UAS;

	public int swigValue() { return ordinal(); }
}
