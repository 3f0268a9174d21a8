// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a buddy's info; no presence subscription is made, so none is active.
package org.pjsip.pjsua2;

public class BuddyInfo {
	public pjsip_evsub_state getSubState() { return pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL; }

	public PresenceStatus getPresStatus() { return new PresenceStatus(); }
}
