// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the SIP part of an account config: credentials and proxies.
package org.pjsip.pjsua2;

public class AccountSipConfig {
	final AuthCredInfoVector authCreds = new AuthCredInfoVector();
	final StringVector proxies = new StringVector();

	public AuthCredInfoVector getAuthCreds() { return authCreds; }

	public StringVector getProxies() { return proxies; }
}
