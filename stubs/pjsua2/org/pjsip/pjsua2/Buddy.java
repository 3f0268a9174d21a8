// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a presence buddy; subclasses override onBuddyState.
package org.pjsip.pjsua2;

public class Buddy {
	public BuddyInfo getInfo() { return new BuddyInfo(); }

	public void onBuddyState() {}
}
