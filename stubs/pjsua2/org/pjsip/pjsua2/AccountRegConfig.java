// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the registration part of an account config.
package org.pjsip.pjsua2;

public class AccountRegConfig {
	String registrarUri = "";

	public void setRegistrarUri(String uri) { registrarUri = uri; }
}
