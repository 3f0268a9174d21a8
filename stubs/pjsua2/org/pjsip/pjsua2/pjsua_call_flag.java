// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): call operation flags, with pjsip's bit values.
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
	PJSUA_CALL_UNHOLD(1);

	private final int value;

	pjsua_call_flag(int value) { this.value = value; }

	public int swigValue() { return value; }
}
