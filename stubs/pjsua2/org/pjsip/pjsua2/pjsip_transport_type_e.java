// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): transport types, numbered as pjsip does.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
	PJSIP_TRANSPORT_UNSPECIFIED, PJSIP_TRANSPORT_UDP;

	public int swigValue() { return ordinal(); }
}
