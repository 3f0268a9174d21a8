// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the library version.
package org.pjsip.pjsua2;

public class Version {
	public String getFull() { return "2-stand-in"; }
}
