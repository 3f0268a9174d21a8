// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): INVITE session states, numbered as pjsip does.
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
	PJSIP_INV_STATE_NULL, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_INCOMING, PJSIP_INV_STATE_EARLY,
	PJSIP_INV_STATE_CONNECTING, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_DISCONNECTED;

	public int swigValue() { return ordinal(); }
}
