// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the NAT part of an account config.
package org.pjsip.pjsua2;

public class AccountNatConfig {
	boolean iceEnabled;

	public void setIceEnabled(boolean on) { iceEnabled = on; }
}
