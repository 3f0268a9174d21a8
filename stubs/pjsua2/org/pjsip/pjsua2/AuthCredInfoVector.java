// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a list of credentials.
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {
}
