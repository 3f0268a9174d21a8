// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): subscription states, numbered as pjsip does.
package org.pjsip.pjsua2;

public enum pjsip_evsub_state {
	PJSIP_EVSUB_STATE_NULL, PJSIP_EVSUB_STATE_SENT, PJSIP_EVSUB_STATE_ACCEPTED, PJSIP_EVSUB_STATE_PENDING,
	PJSIP_EVSUB_STATE_ACTIVE, PJSIP_EVSUB_STATE_TERMINATED, PJSIP_EVSUB_STATE_UNKNOWN;

	public int swigValue() { return ordinal(); }
}
