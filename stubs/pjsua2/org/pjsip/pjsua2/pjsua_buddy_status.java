// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): buddy presence states, numbered as pjsip does.
package org.pjsip.pjsua2;

public enum pjsua_buddy_status {
	PJSUA_BUDDY_STATUS_UNKNOWN, PJSUA_BUDDY_STATUS_ONLINE, PJSUA_BUDDY_STATUS_OFFLINE;

	public int swigValue() { return ordinal(); }
}
