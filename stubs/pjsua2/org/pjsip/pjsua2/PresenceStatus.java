// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a buddy's presence.
package org.pjsip.pjsua2;

public class PresenceStatus {
	public pjsua_buddy_status getStatus() { return pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN; }

	public String getStatusText() { return ""; }
}
