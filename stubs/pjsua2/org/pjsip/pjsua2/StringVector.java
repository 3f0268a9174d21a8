// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a list of strings.
package org.pjsip.pjsua2;

public class StringVector extends java.util.ArrayList<String> {
}
